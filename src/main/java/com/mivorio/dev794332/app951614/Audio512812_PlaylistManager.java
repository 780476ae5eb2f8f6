/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a local broadcast and also writes a status to shared preferences, which the static
 * helpers read back for other components. Callers send LOAD, EXPAND, SAVE or CANCEL intents:
 * onHandleIntent handles queued work one intent at a time, while CANCEL is also acted on in
 * onStartCommand on the main thread. The loaded or expanded playlist sits in a static field, and
 * EXPAND and SAVE work on whatever it holds, so a LOAD normally has to come first.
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

public class Audio512812_PlaylistManager extends IntentService {

	private static String TAG = "Audio512812_PlaylistManager";

	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951614.PlaylistManager.";

	/**
	 * Kept in memory so that onDestroy and broadcastError can read it, and mirrored to preferences
	 * by setStatus. It is volatile because onDestroy runs on the main thread while the handlers
	 * run on the worker thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * These hold the operation in progress so that main-thread code in onStartCommand and
	 * onDestroy can cancel it. savePlaylist also stores its saver in loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Only a CANCEL request sets this, and nothing in this class clears it, so it stays true for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The field is static so the playlist outlives this service, which stops once its queue is
	 * empty; all instances share it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio512812_PlaylistManager() {
		super(TAG);
		status = PlaylistStatus.UNKNOWN;
	}

	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The SAVING check leaves the loader alone while it is being used as a saver. A builder left
	 * over from an earlier EXPAND is cancelled only if it is still pending or running.
	 */
	public void onDestroy () {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so cancellation reaches the loader or builder at
		// once. The intent is still passed to super and later reaches the empty CANCEL branch.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Cancel right away instead of waiting for the queued work
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
    	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is one day. createLoadIntent passes 0
				// instead, which turns off the staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// The builder can be left cancelled by an earlier EXPAND. In that case a later
				// load is also reported as CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast goes out, so a receiver
						// that calls getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The playlist is null here, and loadPlaylist has already left the reason in
					// status, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String currentPlaylistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				currentPlaylistId = playlist.id;
				// A missing extra gives 0, which is not a valid resource id. Callers must
				// therefore supply all four array ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename makes "".equals false, so the flag can still be true.
				// savePlaylist then rejects the null and reports ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist == null) {
					expandedPlaylist = null;
				} else {
					final Resources resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					} else {
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (builder == null) {
							expandedPlaylist = null;
						} else {
							String[] fileUrlsArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the description, album, artist and image of the one it
							// was built from.
							builder.description = playlist.description;
							builder.album = playlist.album;
							builder.artist = playlist.artist;
							builder.imageUrl = playlist.imageUrl;
							// The four arrays are passed together as parallel per-track data.
							expandedPlaylist = builder.addTracks(fileUrlsArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
				// A CANCEL that arrives while the tracks are being built leaves the builder
				// cancelled, so the expanded result is thrown away.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast is
					// sent.
					AudioService.playlistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on every failure, after setting the matching status. A cancelled load leaves
	 * the status at LOADING, and onHandleIntent turns that into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time the load itself takes does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAge 86,400,000 (one day) and a timestamp 25 hours old, age is
				// 90,000,000, which is more than maxAge, so the result is STALE. A negative age,
				// meaning a timestamp in the future, is also STALE.
				final long age = now - loader.timestamp;
				if (maxAge > 0
						&& (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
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
	 * The playlist is wrapped in a PlaylistLoader so its save method can be used. Storing it in
	 * loader, with status SAVING, keeps onDestroy from marking it cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(PREF_STATUS_NAME, status.name());
		editor.commit();
	}

	/**
	 * Reads the persisted status rather than the in-memory field, so it needs no running instance.
	 * It returns UNKNOWN when nothing has been stored. valueOf throws if the stored text does not
	 * name a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((sharedPreferences == null) || (!sharedPreferences.contains(PREF_STATUS_NAME))) {
			return status;
		}
		status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name())); 
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A maximum age of 0 means loadPlaylist skips the staleness check, so a loaded file is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio512812_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	/**
	 * The broadcast carries the status field as it stands, so callers set the status before
	 * calling this. Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * These name the intent actions and extras this service accepts and the broadcasts it sends.
	 * The prefixes keep them apart from other apps' keys.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	

	/**
	 * This is the preferences file and key where setStatus stores the status and getStatus reads
	 * it back.
	 */
	private static final String PREF_STATUS_NAME = "STATUS";
	private static final String PREFERENCES_NAME = "com.mivorio.dev794332.app951614.Audio512812.PlaylistManager";
}
