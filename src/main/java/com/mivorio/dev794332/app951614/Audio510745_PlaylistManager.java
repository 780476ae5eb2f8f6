/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose names are built from getActionPrefix().
 * Requests are intents whose action is the prefix plus action.LOAD, action.EXPAND, action.SAVE or
 * action.CANCEL. CANCEL is handled in onStartCommand on the main thread, so it can reach a loader
 * or builder that is already running. The static currentPlaylist links the steps: LOAD and EXPAND
 * store their result there, and EXPAND and SAVE read it. Each status change is also written to
 * shared preferences, so the static getStatus helpers can read it from other components.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app951614.Playlist.PlaylistBuilder;
import com.mivorio.dev794332.app951614.Playlist.PlaylistLoader;
import com.mivorio.dev794332.app951614.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510745_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread. loader holds whichever PlaylistLoader ran last,
	 * whether it was loading or saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	/**
	 * Every instance and every caller of the static accessors share this one value, and a
	 * successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio510745_PlaylistManager() {

		super("Audio510745_PlaylistManager");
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, loader holds the saving loader made in savePlaylist, so this
		// check lets a save finish and cancels only a load that is pending or running.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				// Cancel the loading of the playlist.
				this.loader.cancelMode = CancelMode.CANCEL;
			}
		}
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			// Cancel the expanding of the playlist
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling here reaches the current request at once, while onHandleIntent would see the
		// intent only after that request ends. The intent is still passed to super, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					// Cancel the loading of the playlist.
					this.loader.cancelMode = CancelMode.CANCEL;
				}
				if (this.builder != null) {
					// Cancel the expanding of the playlist
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Handle load requests.
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");

				// When the extra is absent this defaults to 24*60*60*1000 = 86,400,000 ms.
				// loadIntent sends 0, which loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", /*24 hrs*/ 24*60*60*1000);
				
				// A null or empty filename fails at once with ERROR_LOADING, and for a null name
				// broadcastError sends no FILENAME extra.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFilename, maxAge);
				
				// This check runs after loading, so a cancel reports CANCELLED_LOADING even when
				// loadPlaylist returned a playlist and has already passed it to
				// AudioService.playlistLoaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// Assuming that we've found something...
				if (playlist != null) {
					if (playlist != null) {
						final Intent response = new Intent();
						response.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", playlistFilename);
						response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(response);
					}
				} else {
					// The STATUS extra carries the reason loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent response = new Intent();
					response.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS", status.name());
					response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(response);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Handle expand requests.
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs currentPlaylist to be set already, by setCurrentPlaylist or by an
				// earlier LOAD or EXPAND. Without it the request ends with ERROR_EXPANDING and no
				// playlist id.
				Playlist playlistToExpand = currentPlaylist; 
				String playlistId = null;
				
				// Did the calling code set a current playlist?
				if (playlistToExpand != null) {
					// Each resource id defaults to 0 when its extra is missing, and all four are
					// passed to getStringArray below.
					final int filesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with the flag set, savePlaylist
					// receives null and reports ERROR_SAVING after PLAYLIST_EXPANDED has been
					// sent.
					final boolean save = !"".equals(playlistFilename) &&  
						intent.getBooleanExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					playlistId = playlistToExpand.id;
					
					Playlist playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						// Assuming that we've found something...
						if (playlistToExpand != null) {
							// Get the resources
							final Resources resources = getResources();

							if (resources != null) {
								// Create a playlist builder for the existing objects.
								builder = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
			
								if (builder != null) {
									final String[] uris = resources.getStringArray(filesResId);
									final String[] names = resources.getStringArray(titlesResId);
									final String[] descrips = resources.getStringArray(descriptionsResId);
									final String[] kinds = resources.getStringArray(trackTypesResId);
			
									builder.description = playlistToExpand.description;
									builder.album = playlistToExpand.album;
									builder.artist = playlistToExpand.artist;
									builder.imageUrl = playlistToExpand.imageUrl;
									playlist = builder.addTracks(uris, names, descrips, kinds).build();
								}
							}
						}
					}

					// A CANCEL reaches the builder through builder.cancel(), so the builder's own
					// flag decides between CANCELLED_EXPANDING and the normal outcome.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Assuming that we've found something...
						if (playlist != null) {
							// On success, AudioService is told, the expanded playlist replaces
							// currentPlaylist, and PLAYLIST_EXPANDED carries its id. Only then
							// does the optional save run, which moves the status on to SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.playlistExpanded(playlist);

							if (playlist != null) {
								final Intent response = new Intent();
								response.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(response);
							}
							if (save) {
								savePlaylist(playlist, playlistFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Handle save requests.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME");
				// This saves currentPlaylist as it stands. With no current playlist, or a null or
				// empty filename, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel requests are handled in onStartCommand.
				
			}
		}
	}


	/**
	 * A playlist is returned only when the loader ends without cancel or error and its timestamp
	 * is within maxAge. Every other path returns null and leaves the reason in status, and a
	 * missing file gives NOT_FOUND rather than ERROR_LOADING. For example, with maxAge 86,400,000,
	 * a copy saved 2 hours earlier has delta 7,200,000 and is FRESH, while one saved 25 hours
	 * earlier is STALE. A timestamp later than now gives a negative delta, which is also STALE
	 * unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = java.lang.System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasError()) {
					long delta = now - loader.timestamp; // time differential in milliseconds.  
					if (maxAge <= 0 || (delta >= 0 && delta <= maxAge)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.playlistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException x) {
				// No existing stored copy
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * The loader field is reused here for a loader wrapping the playlist, which is why onDestroy
	 * leaves it alone while the status is SAVING. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent response = new Intent();
					response.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(response);
					return;
				} catch (IOException x) {
					x.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * The field is set first so that later broadcasts read the new value. The name is then
	 * committed synchronously under STATUS in the same preferences file that getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev794332.app951614.Audio510745.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * This returns UNKNOWN until a status has been recorded. valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant, so
	 * renaming a constant breaks values already stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev794332.app951614.Audio510745.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {

				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * These helpers read the stored status, so they report the last value written even when the
	 * service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	static Intent loadIntent(final Context context, final String filename) {
		
		// MAX_AGE 0 makes loadPlaylist accept a stored copy of any age.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio510745_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * The STATUS extra lets receivers tell apart ERROR_LOADING, CANCELLED_LOADING,
	 * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING. FILENAME and PLAYLIST_ID are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent response = new Intent();
		response.setAction(getActionPrefix() + "broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			response.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(response);
	}


	/**
	 * Action and broadcast names are this prefix plus a suffix such as action.LOAD. Extra keys use
	 * their own fixed names and do not come from this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app951614.Audio510745.PlaylistManager.";
	}
}
