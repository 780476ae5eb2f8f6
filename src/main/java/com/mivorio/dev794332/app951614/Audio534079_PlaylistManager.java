/*
 * Runs playlist work on the IntentService worker thread, one request at a time. A LOAD request
 * reads a playlist file through a loader, checks its age and keeps the result as the shared
 * current playlist. An EXPAND request rebuilds that current playlist from four string-array
 * resources and can then save it, and a SAVE request writes the current playlist to a file. Each
 * step records a status in a volatile field and in shared preferences, which the static queries
 * read, and results go out as local broadcasts. A CANCEL request is acted on in onStartCommand, on
 * the main thread, while the worker may still be busy.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts. A running load or expansion
 * can be cancelled with the CANCEL action.
 */
public class Audio534079_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; its
     * name also travels as the STATUS extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL; the worker checks it after a load returns and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader most recently created by loadPlaylist or savePlaylist, so the main thread
     * can set its cancelMode while the worker is inside load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the latest expansion, so CANCEL and onDestroy can call cancel() on it
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives the service instance that stops once its queue is empty; EXPAND and
     * SAVE only act on what a load, an expansion or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio534079_PlaylistManager() {
        super("Audio534079_PlaylistManager");
    }

    /**
     * @return the prefix string on actions to make them unique to this application
     */
    public static String getActionPrefix() {
        // The trailing dot is stripped to form the shared preferences file name used by setStatus
        // and getStatus.
        return "com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast goes through this local manager, so it
        // reaches only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader doing the save, so its cancelMode is
        // left untouched.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  check for cancel command before it gets to onHandleIntent
        if (intent != null) {
            final String action = intent.getAction();
            // Checked here because onHandleIntent takes requests in order, and a CANCEL queued
            // behind a long load would only be seen after that load had ended.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel on any loader
                // or builder still pending or running.
                this.stopSelf();
                // The intent still reaches the queue, but onHandleIntent does nothing for CANCEL.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before the extras are checked, so observers see LOADING even when the
                // request then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createLoadIntent passes 0, which turns
                // the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAge);
                    // A cancel from any source wins over whatever loadPlaylist returned: the
                    // service flag, the loader's own state or the builder's state.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = loaded;
                                loadIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
                                loadIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                                broadcastManager.sendBroadcast(loadIntent);
                            }
                        } else {
                            // A null result without a cancel carries the status loadPlaylist left,
                            // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell an
                            // old file from a missing one.
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS", status.name());
                            loadIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call from another thread cannot change the
                // playlist partway through this expansion.
                final Playlist currentPlaylist = Audio534079_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalPlaylistId = currentPlaylist.id;
                    // All four ids must be given by the caller: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a non-empty name; a missing name passes here
                    // as null, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    //  expand the playlist from the string array resources (filesResId, titlesResId, descriptionsResId, trackTypesResId)
                    Resources resources = null;
                    Playlist loaded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id and name, and the lines
                            // below copy its description, album, artist and image, so the expanded
                            // playlist replaces it under the same id.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.album = currentPlaylist.album;
                                expander.artist = currentPlaylist.artist;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                // A null result from build() falls through to ERROR_EXPANDING
                                // below.
                                loaded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build wins over a result that was still
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (loaded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before the broadcast goes
                        // out.
                        AudioService.playlistExpanded(loaded);
                        if (loaded != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio534079_PlaylistManager.currentPlaylist = loaded;
                            expandIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread right away, so the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(loaded, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Uses the id captured before expansion, because the static playlist may
                        // have been replaced by then.
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist finds null and reports ERROR_SAVING.
                final Playlist playlist = Audio534079_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                //  cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from a file.  If older than maxAgeMillis, then null is returned.
     *
     * @param filePath  file to load from
     * @param maxAgeMillis maximum age in millisecs
     * @return A {@link Playlist} object or null
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filePath);
                // On cancel the status stays LOADING; the caller then turns it into
                // CANCELLED_LOADING.
                if (loader.isCancelled()) {
                    result = null;
                } else if (loader.hasError()) {
                    result = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    //  stale when the file is older than the maximum age (or dated in the future)
                    final long ageMillis = now - loader.timestamp;
                    // For example, a timestamp of 1000 read at now 5000 gives an age of 4000; with
                    // a 3000 limit the file is STALE. A negative age, from a timestamp later than
                    // now, is also STALE. A limit of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnf) {
                //File is not there!
                result = null;
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass and Java rejects a subclass caught after its parent.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves a playlist to a file
     *
     * @param playlist playlist to save
     * @param filePath file to save to
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        boolean savedOk = false;
        // A null playlist or a null or empty path skips straight to the error path below.
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader; with status SAVING, onDestroy leaves
            // it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    savedOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // One error path covers both rejected arguments and an IOException during save.
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Saves the status to shared preferences making available to external components
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Uses the same file name as getStatus, so other components read what the worker wrote.
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the status from shared preferences
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper app) {
        // UNKNOWN is returned when no status has been stored yet. A stored string that is not a
        // PlaylistStatus name would make valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = app.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    static boolean isExpanding(android.content.ContextWrapper app) {
        return getStatus(app) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper app) {
        final PlaylistStatus status = getStatus(app);
        // Reads shared preferences rather than the field, so no service instance is needed.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper app) {
        final PlaylistStatus status = getStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service; the max age of 0 means a file of any age is
        // accepted.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio534079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra always carries the current status; the file name and playlist id are
        // added only when given.
        error.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
