/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents, and onHandleIntent
 * handles them one at a time. CANCEL is caught in onStartCommand on the main thread instead, so it
 * can stop the running loader or expander through the volatile fields. The last loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE read, so both report an error while it is
 * null. Each status change is also written to private SharedPreferences, where the static
 * getStatus helpers read it back.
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

public class Audio534077_PlaylistManager extends IntentService {
	
	/**
	 * Also names the SharedPreferences file that holds the status, so changing it means status
	 * written earlier can no longer be found.
	 */
	private static final String REL_PATH = "com.mivorio.dev794332.app951614.Audio534077.PlaylistManager";
	private static final String ACTION_PREFIX = REL_PATH + "."; 
	/**
	 * Senders and receivers must build extra keys from this same prefix, since it differs from the
	 * action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951614.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by CANCEL and read by the worker. Nothing here resets it to false, so
	 * it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so the playlist outlives each short-lived service instance and stays readable to
	 * code in the same process through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio534077_PlaylistManager() {
		super("Audio534077_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the file write can finish. Only a loader that
		// is still loading is switched to CANCEL mode.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent handles intents serially, so a CANCEL
			// queued there would wait behind the very job it should stop. stopSelf then leads to
			// onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and the matching branch in onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			Playlist mainPlaylist = null;
			
			if (ACTION_LOAD.equals(action)) { 
				mainPlaylist = null;
							
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
				
					mainPlaylist = loadPlaylist(filename, maxAgeMS);
					
					// Cancellation is checked before the result, because a cancelled load also
					// returns null and must be reported as CANCELLED_LOADING, not as not loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (mainPlaylist != null) {
						
						if (mainPlaylist != null) {
							
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// make sure the playlist is known statically 
							currentPlaylist = mainPlaylist;
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, mainPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcast);
							
						}
					} else {
						// Reached when loadPlaylist returns null without cancellation. The status
						// is then NOT_FOUND, STALE, ERROR_LOADING, or LOADING after a loader-side
						// cancel, and it is sent so receivers can tell these cases apart.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
			
				setStatus(PlaylistStatus.EXPANDING);
				
				mainPlaylist = currentPlaylist;
				if (mainPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String mainPlaylistId = mainPlaylist != null ? 
						mainPlaylist.id : null;
				// A missing extra leaves the id at 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 				
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename. A null filename passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, 
							mainPlaylist != null ? mainPlaylist.id : null);
					return;
				} else if (mainPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder reuses the id and name of the loaded playlist, and the next
						// lines copy its metadata, so receivers see the same playlist id after
						// expansion.
						expander = new Playlist.PlaylistBuilder(mainPlaylist.id, 
								mainPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = 
									res.getStringArray(descriptionsResId);
							final String[] trackTypes = 
									res.getStringArray(trackTypesResId);
							
							expander.artist = mainPlaylist.artist;
							expander.album = mainPlaylist.album;
							expander.imageUrl = mainPlaylist.imageUrl;
							expander.description = mainPlaylist.description;
							
							expandedPlaylist = 
									expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The main thread may have cancelled the expander while addTracks or build was
				// running. That check wins over any playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mainPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the broadcast goes out, and currentPlaylist is
					// replaced so that a later SAVE writes the expanded version.
					AudioService.playlistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, mainPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current. savePlaylist sets SAVING again and sends
				// ERROR_SAVING if there is none.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}
	
	/**
	 * Returns a playlist only when the file loads without error and is fresh enough, and it sets a
	 * status for each outcome. The current time is taken before loading so the age is not inflated
	 * by load time. For example, with maxAge 86,400,000 and a file timestamp 90,000,000 ms old,
	 * age exceeds maxAge, so the status is STALE and the result is null. A negative age, meaning a
	 * timestamp in the future, also counts as stale. A maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(Audio534077_PlaylistManager.this, filename);
				// A cancel without an error leaves the status at LOADING. The caller then changes
				// it to CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					// no playlist is returned
					if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(Audio534077_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.playlistLoaded(playlist);
					}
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
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the loader field so that onDestroy, which sees status SAVING, does not
			// cancel the write.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) return;
			
			try {
				loader.save(Audio534077_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcast.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Uses commit rather than apply so a getStatus call made right after sees the new value.
	 * Blocking is fine because this runs on the worker thread, apart from nothing on the main
	 * thread calling it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(REL_PATH, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				REL_PATH, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = 
				getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
				getStatus(context);
		return 
				status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
				getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age is set to 0, so a load started this way accepts the saved file no matter how old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio534077_PlaylistManager.class);
				
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * non-null, so receivers must allow for them being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	    	
    	broadcast.putExtra(EXTRA_STATUS, 
    			status.name());
    	
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, 
    			filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, 
    				playlistId);
    	}
    	
		broadcastManager.sendBroadcast(broadcast);
	}
}
