/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a status value and a local broadcast. onHandleIntent picks the work by intent action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * string-array resources around the current playlist's metadata, and SAVE writes the current
 * playlist. Loaded or expanded results go into a static current playlist that callers and later
 * intents share. Each status change is also committed to shared preferences so the static helpers
 * can read it from any context, while onStartCommand runs on the main thread and can cancel the
 * loader or builder in flight.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio512831_PlaylistManager extends IntentService {
  /**
   * loader and builder are volatile because the worker thread assigns them in onHandleIntent while
   * onStartCommand and onDestroy read them on the main thread to cancel the work.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistBuilder builder = null;
  /**
   * Set only by a CANCEL intent and not reset here, so it stays true for the rest of this service
   * instance's life.
   */
  private volatile boolean cancelRequested = false;
  /**
   * In-memory copy of the status; setStatus keeps it and the preferences copy in step, and
   * broadcasts read it for their EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
   * EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist = null;
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  public Audio512831_PlaylistManager() {
    super("Audio512831_PlaylistManager");
  }

  @Override
  public void onCreate () {
    super.onCreate();
    // Every result is sent through this local manager, so the broadcasts stay inside the app's
    // process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The service is being destroyed, so cancel any loading or building
    if (status != PlaylistStatus.SAVING && loader != null &&
      (loader.isPending() || loader.isRunning())) {
      // While status is SAVING the loader field holds the saving loader (see savePlaylist), so it
      // is left alone then.
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    }
    if (builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
      // effect at once even while an earlier intent is still being handled.
      if (CANCEL.equals(action)) {
        cancelRequested = true;
        // Cancel any loading or expanding
        if (loader != null) {
          loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (builder != null) {
          builder.cancel();
        }
        // stopSelf with no start id stops the service even if other intents are queued; onDestroy
        // then runs the same cancellation checks.
        stopSelf();
      }
    }
    // Passing to super queues the intent for onHandleIntent, so a CANCEL also arrives there, where
    // no branch acts on it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD.equals(action)) {
        // Set before any work so isLoadingOrExpanding reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means a one-day limit, while createLoadIntent sends 0, which turns the
        // age check off.
        final long maxAgeMillis = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          Playlist loadedPlaylist = loadPlaylistFile(filename,maxAgeMillis);
          // Cancellation is checked after the load returns because it is flagged from the main
          // thread during the load; in that case the error broadcast carries CANCELLED_LOADING
          // even if a playlist was read.
          if (cancelRequested ||
            (loader != null && loader.isCancelled()) ||
            (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename,null);
          } else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              // Tell listeners that a playlist was loaded
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced before sending, so a receiver that calls
              // getCurrentPlaylist sees the new one.
              setCurrentPlaylist(loadedPlaylist);
              loadedIntent.putExtra(EXTRA_FILENAME,filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // Send a PLAYLIST_NOT_LOADED broadcast
            Intent resultIntent = new Intent();
            // Reached when no playlist came back; EXTRA_STATUS tells receivers why, for example
            // STALE for a file older than the limit or NOT_FOUND for a missing file.
            resultIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_STATUS,status.name());
            resultIntent.putExtra(EXTRA_FILENAME,filename);
            broadcastManager.sendBroadcast(resultIntent);
          }
        } else {
          // A null or empty filename is reported as ERROR_LOADING without creating a loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
        }
      } else if (EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String expandedPlaylistId = null;
        Playlist expandedPlaylist = null;
        // EXPAND needs a playlist from an earlier LOAD or EXPAND; without one it falls to the
        // final ERROR_EXPANDING branch.
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist != null) {
          expandedPlaylistId = currentPlaylist.id;
          String[] files = null;
          String[] titles = null;
          String[] descriptions = null;
          String[] trackTypes = null;

          // The resource ids default to 0, and getStringArray throws Resources.NotFoundException
          // for an id that does not exist, so callers must supply all four.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
          final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
          // A null saveAs still passes the empty-string test, and savePlaylist then rejects it
          // with ERROR_SAVING.
          final boolean saveFile = !"".equals(saveAs) && intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING,DEFAULT_SAVE_AFTER_EXPANDING);
          // A cancel requested before this point skips reading the resources and building.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              // Stored in the field so the main thread can cancel it while addTracks and build
              // run.
              builder = new Playlist.PlaylistBuilder(
                currentPlaylist.id,currentPlaylist.name);
              if (builder != null) {
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                builder.description = currentPlaylist.description;
                builder.album = currentPlaylist.album;
                builder.artist = currentPlaylist.artist;
                builder.imageUrl = currentPlaylist.imageUrl;
                // The builder copies the current playlist's id, name and metadata, so the expanded
                // playlist keeps its identity and takes its tracks from the resource arrays.
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled builder wins over any playlist it returned.
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,expandedPlaylistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(expandedPlaylist);
            // Tell listeners that the playlist was expanded
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
            // SAVED or ERROR_SAVING, and listeners get a second broadcast.
            if (saveFile) {
              savePlaylist(expandedPlaylist,saveAs);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,expandedPlaylistId);
          }
        } else {
          // No current playlist: the error broadcast carries neither a filename nor a playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }
      } else if (SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Get the current playlist
        Playlist playlist = Audio512831_PlaylistManager.getCurrentPlaylist();
        final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
        // A null current playlist or an empty or missing filename ends in ERROR_SAVING inside
        // savePlaylist.
        savePlaylist(playlist, saveAs);
      } else if (CANCEL.equals(action)) {
      }
    }
  }

  private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Assigned to the field before load starts, so the main thread can set its cancelMode during
    // the load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The start time is taken before loading, so age is measured from when the request began.
        long loadStart = System.currentTimeMillis();
        loader.load(this,filename);
        if (!loader.isCancelled() && !loader.hasError()) {
          // Check if the playlist should be used based on age
          long ageMillis = loadStart - loader.timestamp;
          // With the one-day default of 86,400,000 ms, a file stamped 25 hours earlier has an age
          // of 90,000,000 ms and is STALE; a timestamp later than loadStart gives a negative age,
          // which also counts as stale; a max age of 0 accepts any file.
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // AudioService is told here, before return; onHandleIntent then sets the current
            // playlist and broadcasts.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
          }
        } else if (loader.hasError()) {
          // A cancelled load without an error leaves status at LOADING, and onHandleIntent then
          // reports CANCELLED_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // A missing file gets its own status, distinct from the ERROR_LOADING used for other I/O
        // failures.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String saveAs) {
    if (playlist != null && saveAs != null && !"".equals(saveAs)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is reused to write the playlist out, which is why onDestroy skips
      // cancelling it during SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        // Only a completed save returns early; a null playlist, an empty or null name, or an
        // IOException all fall through to ERROR_SAVING.
        loader.save(this, saveAs);
        setStatus(PlaylistStatus.SAVED);
        // Tell listeners that the playlist was saved
        Intent intent = new Intent();
        // This literal is the same string as ACTION_PREFIX plus "broadcast.PLAYLIST_SAVED".
        intent.setAction("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,saveAs);
        broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(saveAs,null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously on the worker thread, so a getStatus call made right after this
    // sees the new value.
    SharedPreferences prefs = getSharedPreferences(
      Audio512831_PlaylistManager.PREFS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Audio512831_PlaylistManager.PREF_STATUS,newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads preferences rather than the status field, so it works without a running service
   * instance; a missing key gives UNKNOWN, and valueOf throws if the stored text is not a constant
   * name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(
      com.mivorio.dev794332.app951614.Audio512831_PlaylistManager.PREFS_SHARED_PREFS_NAME,
      Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(Audio512831_PlaylistManager.PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(
        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING ||
      status == com.mivorio.dev794332.app951614.PlaylistStatus.EXPANDING);
  }

  /**
   * Targets this service explicitly and sets a max age of 0, so the loaded file is used however
   * old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LOAD,null,context,
      com.mivorio.dev794332.app951614.Audio512831_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME,filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_IMMEDIATELY_MAX_AGE_MILLISECS);
    return intent;
  }

  /**
   * The broadcast always carries the current status; the filename and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String filename, String expandedPlaylistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS,status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME,filename);
    }
    if (expandedPlaylistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }


  public static String getActionPrefix() { return ACTION_PREFIX; }
  /**
   * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX below.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.";
  // Extras use a prefix without the audio activity part
  private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951614.PlaylistManager.";
  private final static String LOAD = ACTION_PREFIX + "action.LOAD";
  private final static String EXTRA_FILENAME =
    EXTRA_PREFIX + "extra.FILENAME";
  public final static String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private final static String EXTRA_STATUS =
    EXTRA_PREFIX + "extra.STATUS";
  private final static String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  final static String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public final static String EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  private final static String SAVE =
    ACTION_PREFIX + "action.SAVE";
  private final static String CANCEL =
    ACTION_PREFIX + "action.CANCEL";
  private final static String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public final static String PLAYLIST_MANAGER_ERROR_BROADCAST_ACTION =
    ACTION_PREFIX + "broadcast.ERROR";
  public final static String PLAYLIST_LOADED_BROADCAST_ACTION =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public final static String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public final static String PLAYLIST_EXPANDED_BROADCAST_ACTION =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  /**
   * Drops the trailing dot, giving "com.mivorio.dev794332.app951614.Audio512831.PlaylistManager".
   */
  private final static String PREFS_SHARED_PREFS_NAME = ACTION_PREFIX.substring(
    0,ACTION_PREFIX.lastIndexOf("."));
  private final static String PREF_STATUS = "STATUS";
  /**
   * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic before widening to
   * long.
   */
  private final static long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000;
  /**
   * A value of 0 skips the age test in loadPlaylistFile, since it only runs when maxAgeMillis > 0.
   */
  final static long LOAD_IMMEDIATELY_MAX_AGE_MILLISECS = 0;
  /**
   * EXPAND saves only when the intent asks for it explicitly.
   */
  private final static boolean DEFAULT_SAVE_AFTER_EXPANDING = false;
}
