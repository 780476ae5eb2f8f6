/*
 * A background intent service that loads, expands and saves a playlist on a worker thread and
 * reports each outcome through local broadcasts. The intent's action selects one of three jobs:
 * loading from a named file, rebuilding the cached playlist's tracks from string-array resources,
 * or saving the cached playlist. These intents are handled one at a time in onHandleIntent. A
 * static cachedPlaylist carries the playlist between requests. Each step writes a PlaylistStatus
 * to a volatile field and to shared preferences, so other components can poll it through
 * getStatus. A cancel intent is caught on the main thread in onStartCommand, which sets a flag and
 * signals the current loader or builder for the queued work to check.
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

public class Audio511335_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot so action names append directly, and PREFS_NAME strips that
	 * trailing dot to form the preferences file name.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.";
	// PlaylistManager actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcast action notification
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	// Shared preferences
	static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);
	/**
	 * Key under which setStatus stores the status enum's name and getStatus reads it back.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";
	// Extras for intents
	static final String EXTRA_PREFIX = "com.mivorio."
			+ "dev794332.app951614.PlaylistManager.";
	/**
	 * Resource IDs of four string arrays that the expand action reads; each defaults to 0 when the
	 * extra is absent.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Honoured only after a successful expansion and only when the filename extra is not empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	/**
	 * Staleness limit for a load; zero or less turns the age check off, and one day is used when
	 * the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	/**
	 * Set in onCreate, so broadcasts can be sent only once the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio511335_PlaylistManager() {
		super("Audio511335_PlaylistManager");
	}

	/**
	 * The latest loader and builder are kept in fields so onDestroy and cancel requests on the
	 * main thread can reach them; volatile lets those threads see the worker's writes.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so it outlives a single service instance; the broadcast helpers write it and the
	 * expand and save actions read it.
	 */
	private static Playlist cachedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset, so once set it makes every later load or expansion in this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING; otherwise a pending or running
		// loader is switched to CANCEL mode.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning()))
			loader.cancelMode = (Playlist.PlaylistLoader.CancelMode.CANCEL);
		if ((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so cancellation reaches work already running in
		// onHandleIntent; the intent is still passed to the base class and arrives in
		// onHandleIntent, where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.cancelMode = (Playlist.PlaylistLoader.CancelMode.CANCEL);
			if (builder != null)
				builder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				Playlist playlist;
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is broadcast only if neither the service flag, the loader nor the
					// builder shows cancellation; otherwise the status becomes CANCELLED_LOADING
					// and an error goes out even if a playlist was read.
					if (!cancelled
							&& ((loader == null) || (!loader.isCancelled()))
							&& ((builder == null) || (!builder.isCancelled()))) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null playlist here means the file was stale, missing or failed to
							// load, and the status set by loadPlaylist travels in the broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expansion, and fails
				// straight away without one.
				Playlist currentPlaylist = cachedPlaylist;
				String playlistID = null;
				Playlist expandedPlaylist = null;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistID = currentPlaylist.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (builder != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descsResID);
								String[] types = res.getStringArray(typesResID);
								// The new builder takes id, name, artist, image URL, description
								// and album from the cached playlist, so only the tracks come from
								// the resource arrays.
								Playlist.PlaylistBuilder playlistBuilder = builder;
								playlistBuilder.artist = currentPlaylist.artist;
								playlistBuilder.imageUrl = currentPlaylist.imageUrl;
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.album = currentPlaylist.album;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
							} else {
								expandedPlaylist = null;
							}
						}
					}

					// A builder that reports itself cancelled takes precedence over any playlist
					// it built.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out, and any requested
						// save follows the broadcast.
						AudioService.playlistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is cached now; a null cache or a missing or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(cachedPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else {
				if (ACTION_CANCEL.equals(action)) {
					;
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before load, so the duration of the load does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasError())) {
					long age = now - loader.timestamp;
					// With the one-day default, a file stamped 25 hours ago gives an age above
					// 86,400,000 ms and is STALE, and a timestamp in the future gives a negative
					// age and is also STALE; with maxAgeMillis 0, any age is accepted.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so that rejected input falls through to the error report at the end.
		boolean error = true;
		if ((playlist != null) && (filename != null)
				&& (!"".equals(filename))) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; because the status is already SAVING, onDestroy leaves
			// this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the persisted status, so any component with a context can call it whether or not the
	 * service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isBusyLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		return result;
	}

	static boolean isBusySaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as busy saving, since an expansion can end in a save.
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		return result;
	}

	static Intent createLoadIntent(Context contextWrapper, String playlistfile) {
		Intent intent = new Intent(ACTION_LOAD, null, contextWrapper,
				Audio511335_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistfile);
		// Zero turns the staleness check off, so a load started from this intent accepts a file of
		// any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the status is stored before the worker moves on and
		// getStatus in another component sees it.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREF_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text matches no
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(
						PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		return status;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory("android.intent.category.DEFAULT");
			// The shared cache is replaced just before receivers are told, so a receiver calling
			// getCachedPlaylist sees the new playlist.
			cachedPlaylist = playlist;
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory("android.intent.category.DEFAULT");
		// Carries the status name, such as STALE or NOT_FOUND, so receivers can tell why nothing
		// was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory("android.intent.category.DEFAULT");
			cachedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory("android.intent.category.DEFAULT");
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastManager.sendBroadcast(intent);
	}

	/**
	 * All failure and cancellation paths send this one action, and the status extra tells them
	 * apart; the filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistid != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
