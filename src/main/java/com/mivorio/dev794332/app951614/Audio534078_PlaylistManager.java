/*
 * Loads, expands and saves one Playlist on the IntentService worker thread, driven by the LOAD,
 * EXPAND, SAVE and CANCEL actions, and reports each outcome as a local broadcast. LOAD reads a
 * file through a PlaylistLoader, rejects data older than a maximum age, and stores the result in
 * the static current playlist. EXPAND and SAVE read that same static playlist. EXPAND rebuilds it
 * from four string-array resources with a PlaylistBuilder and can save the result afterwards.
 * CANCEL is handled in onStartCommand on the main thread and sets volatile flags that the worker
 * checks. Each status change is also written to SharedPreferences, so static helpers can read it
 * without a service instance.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534078_PlaylistManager extends IntentService {
	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Maximum age of the loaded file's timestamp. A missing extra defaults to one day, and zero or
	 * a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries a PlaylistStatus name as a string on the NOT_LOADED and ERROR broadcasts.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS";

	/**
	 * These action strings use a longer prefix than the extras, namely the one getActionPrefix
	 * returns. LOAD, EXPAND, SAVE and CANCEL are commands sent to the service.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent through the LocalBroadcastManager to report results.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.broadcast.ERROR";

	private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * change them while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL, and it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives service instances and is shared by LOAD, EXPAND, SAVE and the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFS = "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager";
	
	public Audio534078_PlaylistManager() {
		super(Audio534078_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, and every broadcast below depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist reuses the loader field for
		// the write. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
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
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs queued intents one at a time, so
			// a cancel handled there would only run after the current load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				// cancel the current playlist load/expand operation
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent still goes to super below, so it is also queued for
				// onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMillisecs;
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0 here, which turns the age check off.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A missing or empty filename fails before any loader is created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation can come from the CANCEL flag, or from a loader cancel mode set by
				// CANCEL or onDestroy. Either way it is reported as an ERROR broadcast carrying
				// CANCELLED_LOADING.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent loadNotification = new Intent();
					loadNotification.setAction(ACTION_PLAYLIST_NOT_LOADED);
					loadNotification.addCategory(Intent.CATEGORY_DEFAULT);
					loadNotification.putExtra(EXTRA_STATUS, status.name());
					loadNotification.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(loadNotification);				} else {
					if (playlist != null) {
						// Announce that we have a playlist
						Intent loadNotification = new Intent();
						loadNotification.setAction(ACTION_PLAYLIST_LOADED);
						loadNotification.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						loadNotification.putExtra(EXTRA_FILENAME, filename);
						loadNotification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadNotification);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String savedPlaylistId = null;
				// The static is copied into a local, so the value used for the build cannot change
				// if setCurrentPlaylist is called meanwhile.
				final Playlist startPlaylist = currentPlaylist;
				if (startPlaylist != null) {
					savedPlaylistId = startPlaylist.id;
					// Get extras
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String externalFilename = intent.getStringExtra(EXTRA_FILENAME);
					// This is true only when the save flag is set and the filename is not empty.
					// With a null filename and the flag true it evaluates !(false || false) =
					// true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveExternal = !("".equals(externalFilename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startPlaylist.id);
						return;
					} else if (startPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes only the id and name; the other metadata is copied
							// across separately.
							expander = new Playlist.PlaylistBuilder(startPlaylist.id, startPlaylist.name);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = startPlaylist.description;
								expander.album = startPlaylist.album;
								expander.artist = startPlaylist.artist;
								expander.imageUrl = startPlaylist.imageUrl;
								playlist = expander
										.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation is checked after the build, so a cancelled build's result is
					// thrown away without a broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startPlaylist.id);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent.
						AudioService.playlistExpanded(playlist);
						if (playlist != null) {
							Intent expandNotification = new Intent();
							expandNotification.setAction(ACTION_PLAYLIST_EXPANDED);
							expandNotification.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = playlist;
							expandNotification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandNotification);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast,
						// and moves the status on to SAVED or ERROR_SAVING.
						if (saveExternal) {
							savePlaylist(playlist, externalFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
					return;
				}
				// Reached only when there was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Get extras
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns the loaded playlist or null and sets a status for each outcome. A plain cancel
	 * leaves the status at LOADING, and onHandleIntent then replaces it with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// The loader is stored in the field before load runs, so onStartCommand and onDestroy can
		// cancel it partway through.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// For example, with a one-day maximum of 86,400,000 ms and a timestamp
					// 90,000,000 ms old, elapsed exceeds the maximum and the result is STALE. A
					// timestamp in the future gives a negative elapsed value and is also treated
					// as stale.
					final long elapsed = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) {
						// Too old, don't build it
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified only for fresh playlists.
					AudioService.playlistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Checks its inputs, writes the playlist through a loader that wraps it, then broadcasts SAVED
	 * or ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds this save loader, and onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Tell our client that we saved the playlist
			Intent saveNotification = new Intent();
			saveNotification.setAction(ACTION_PLAYLIST_SAVED);
			saveNotification.addCategory(Intent.CATEGORY_DEFAULT);
			saveNotification.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(saveNotification);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStoredStatus callers see the new status before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status so it can be read without a service instance
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		// Get the status of the playlist service
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				storedStatus = PlaylistStatus.valueOf(
						prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Matches the action strings only; the extras use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app951614.Audio534078.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 turns the staleness check off, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio534078_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Puts the current status into the broadcast, so callers set the status first. The filename
	 * and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorNotification = new Intent();
		errorNotification.setAction(ACTION_ERROR);
		errorNotification.addCategory(Intent.CATEGORY_DEFAULT);
		errorNotification.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorNotification.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorNotification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorNotification);
	}
}
