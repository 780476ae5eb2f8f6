/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. Callers send intents whose action is the prefix from getActionPrefix
 * plus LOAD, EXPAND, SAVE or CANCEL; onHandleIntent runs them one at a time. onStartCommand
 * handles CANCEL at once on the main thread by flagging the running loader or builder. The loaded
 * or expanded playlist goes into a static field read through getCurrentPlaylist. Each status
 * change is also written to shared preferences, so getStatus and the is... helpers can check
 * progress from any context.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio512690_PlaylistManager extends IntentService {

    /**
     * Created in onCreate, before any intent is handled, so every broadcast below can rely on it
     * being set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These four fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy; volatile makes each write visible across those
     * threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the value stored in preferences by setStatus; broadcastError and the not-loaded
     * broadcast send its name so receivers learn the cause.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current Playlist. It is replaced whenever a playlist is loaded or expanded,
    // so obtain the current playlist again instead of holding on to a reference.
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist is shared by every instance of the service and by any caller in the
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    public Audio512690_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio512690_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Get a LocalBroadcastManager instance...
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save can finish writing; a running builder
        // is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // Cancel it.
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            // Cancel it.
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect even while the worker is busy with an earlier action.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancel is handled immediately instead of being queued behind the action in progress.
                cancelRequested = true;
                if (playlistLoader != null) {
                    // Cancel any load or save in progress.
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistBuilder != null) {
                    // Cancel it.
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // Queues every intent, CANCEL included, for onHandleIntent; that is why a CANCEL branch
        // must exist there as well.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit; createLoadIntent passes 0, which turns the
            // age check in loadPlaylist off.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null filename is sent without a FILENAME extra, because broadcastError adds it
            // only when non-null.
            if (filename == null || "".equals(filename)) {
                // ERROR
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel can arrive through onStartCommand while loading, so any of the three flags
            // discards the result, even a playlist that loaded fine, and leaves currentPlaylist
            // unchanged.
            if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                // Canceled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // Success!
                if (playlist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
                    newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
                return;
            }

            // Playlist was not loaded...
            Intent newIntent = new Intent();
            // Reached when loadPlaylist returned null without a cancel; the status it set, such as
            // STALE, NOT_FOUND or ERROR_LOADING, explains why.
            newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The cause is indicated by the status.
            newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS", status.name());
            newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(newIntent);
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Reads the static field once, so the whole expansion works from one source even if
            // another thread replaces the current playlist meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                // Error: nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four ids default to 0. Resources.getStringArray throws NotFoundException for an
            // id that names no resource, so callers must supply each of them.
            final int filesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
            // An empty filename disables saving here. A null filename passes through, and if
            // saving was asked for, savePlaylist reports ERROR_SAVING.
            final boolean doSave = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            String sourcePlaylistId = null;

            // This check catches a cancel that came before building started; one that arrives
            // while the builder runs is caught by isCancelled below.
            if (cancelRequested) {
                // Canceled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sourcePlaylistId = sourcePlaylist.id;
                broadcastError(null, sourcePlaylistId);
                return;
            } else if (sourcePlaylist != null) {
                sourcePlaylistId = sourcePlaylist.id;
                Resources res = getResources();
                if (res != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it during
                    // addTracks and build. The name, id and metadata come from the source
                    // playlist; only the tracks come from the four resource arrays.
                    playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistBuilder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        playlistBuilder.description = sourcePlaylist.description;
                        playlistBuilder.album = sourcePlaylist.album;
                        playlistBuilder.artist = sourcePlaylist.artist;
                        playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                        playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                // Canceled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            } else if (playlist != null) {
                // Success!
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the expanded playlist before the broadcast goes out and before
                // the static field is replaced.
                AudioService.playlistExpanded(playlist);

                if (playlist != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }

                // Saving runs on the same worker thread right after expanding, so the status moves
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (doSave) {
                    savePlaylist(playlist, filename);
                }
            } else {
                // Error
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current when this intent is reached in the queue; if it
            // is null, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancel actions are handled in onStartCommand, but the action must be allowed,
            // so do nothing here.
        }
    }

    /**
     * Handle action Loading in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL or onDestroy can set its
        // cancelMode while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        // FileNotFoundException is a subclass of IOException, so it is caught first; a missing
        // file then maps to NOT_FOUND rather than ERROR_LOADING.
        try {
            // The time is taken before the load, so the time spent loading does not add to the
            // file's age.
            long currentTimeMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A loader cancelled without an error leaves the status at LOADING; onHandleIntent
            // then sees isCancelled and reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long lastModifiedMillisecs = playlistLoader.timestamp;
            long ageInMillisecs = currentTimeMillisecs - lastModifiedMillisecs;
            // With the default limit of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE. A
            // negative age means the timestamp is later than now, and that is STALE too. A limit
            // of 0 or less skips the check.
            if (maxAgeMillisecs > 0 && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
                // STALE
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent replaces the static playlist and
            // broadcasts PLAYLIST_LOADED.
            AudioService.playlistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            // File not found.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Handles the action Saving in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(Playlist baseListToSave, String filename) {
        // Each failure here broadcasts ERROR with status ERROR_SAVING, and no loader is created.
        if (baseListToSave == null || filename == null || "".equals(filename)) {
            // ERROR
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the field while the status is SAVING, so onDestroy leaves this loader running.
        // A CANCEL intent still sets its cancelMode.
        playlistLoader = new Playlist.PlaylistLoader(baseListToSave);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent newIntent = new Intent();
            newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(newIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Get the current shared preferences.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes at once, so a getStatus call made right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the current playlist manager status.
     * @param contextWrapper interface for interacting with Android OS
     * @return The current playlist manager status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet, for example before the service's
        // first action.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the current shared preferences.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")){
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param contextWrapper interface for interacting with Android OS
     * @return Whether or not we are currently expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it answers the same from any component without a reference
        // to the service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper interface for interacting with Android OS
     * @return Whether we are currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio512690_PlaylistManager.getStatus(contextWrapper);
        // Reads the stored value once, so both comparisons test the same status.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio512690_PlaylistManager.getStatus(contextWrapper);
        // Reads the stored value once, so both comparisons test the same status.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio512690_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns the staleness check off, so a file found by this intent loads
        // whatever its age.
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    private void broadcastError(String fileName, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always sent. The filename and playlist id are added only when
        // non-null, so receivers must allow for either being absent.
        newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            newIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }


    public static String getActionPrefix() {
        // Actions and broadcasts share this prefix; for example, a load request uses this string
        // followed by action.LOAD.
        return "com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.";
    }
}
