/*
 * Runs a music-player screen. It builds a track playlist from resource arrays, or has
 * Audio512690_PlaylistManager load or expand one, and shows it in a RecyclerView. Play, pause,
 * stop, skip and seek requests go to a bound AudioService as action intents. The service reports
 * back through local broadcasts: AudioServiceReceiver updates the seek bar, time texts, title and
 * play/pause buttons, and PlaylistManagerReceiver swaps in the manager's playlist and reconciles
 * it with the service. Shuffle and repeat modes are stored in a private SharedPreferences file and
 * copied onto both the activity's playlist and the service's playlist. The binding and the
 * receivers are created in onStart and released in onStop, so broadcasts reach this screen only
 * between those two calls.
 */
package com.mivorio.dev794332.app951614;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio512690
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{

	private static boolean		enabled = true;


	// use to access theme definitions depending on minimum required version string
	private final static MivorioActivity.ParentChecker	themeHelper			= new MivorioActivity.ParentChecker();


	// the index of the app name string
	int      appNameIndex    = -1;


	// request codes used when asking for write access to the device storage
	private static final int	RQ_RINGTONE_PERMISSION = 1;
	private static final int	RQ_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int	RQ_ALARM_SOUND_PERMISSION = 3;
	// used when requesting permission to write the system settings
	private static final int	RQ_SYSTEM_SETTINGS_PERMISSION = 50;
	// indicates the request code of the pending permission request
	private int	pendingRequestCode = -1;
	// indicates the pending action (the playlist index of the item selected
	// when the permission was requested)
	private int	pendingAction = -1;

	/**
	 * Only a starting value: onStart overwrites it from PodcastPreferences before any playback
	 * request is built.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list shown on screen. It is replaced by the service's own instance when both share a
	 * source, and by the manager's playlist whenever a PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * broadcast arrives.
	 */
	private Playlist		playlist;
	/**
	 * The only write in this class sets it to null, when the cache service disconnects.
	 */
	private CacheConnectionHolder	playlistSource;

	// UI elements
	private ImageButton			playButton;
	private ImageButton			pauseButton;
	private SeekBar				seekBar;
	private TextView			currentTimeText;
	private TextView			totalTimeText;
	private TextView			trackTitleText;

	// the services we're bound to
	private AudioService			audioService;
	/**
	 * Set only by cacheServiceConnection. Several context-menu cases fall back to starting
	 * AudioCacheService with an explicit intent when this is still null, so they work whether or
	 * not the cache service is bound.
	 */
	private AudioCacheService		audioCacheService;
	private boolean	audioCacheBound;

	/**
	 * Holds the last text passed to setTrackTitleText, even when the title view is missing. It is
	 * saved across recreation and compared with the no_track string to decide whether the title
	 * needs replacing.
	 */
	private String				statusText;

	/**
	 * Created once and reused by showToast, so a new message replaces the text of the visible
	 * toast instead of queueing another.
	 */
	private Toast				toast = null;

	private int			toolbarColor;
	/**
	 * Starting value only. applyThemeColors replaces it with the toolbar theme's tint when that
	 * theme resolves, or with the swatch from onToolbarSwatchReady.
	 */
	private int			themeColor = -536870913;
	/**
	 * Derived from themeColor in applyThemeColors. The shuffle and repeat icons use it while their
	 * mode is off, and themeColor once it is on.
	 */
	private int			accentColor = -536870913;

	/**
	 * serviceBinding blocks a second bindService call while one is pending. onStop unbinds when
	 * either flag is set and then clears both.
	 */
	private boolean				serviceBound	= false;
	private boolean				serviceBinding	= false;

	// context menu switches
	private boolean				ringtoneEnabled					= true;
	private boolean				notificationSoundEnabled		= true;
	private boolean				alarmSoundEnabled				= true;
	private boolean				shareTrackEnabled				= true;
	private boolean				shareMenuEnabled				= true;

	protected RecyclerView recycler;
	protected LinearLayoutManager linearLayoutManager;

	/**
	 * Always false after onCreate. When true, track 0 is played as soon as a bound service and a
	 * playlist are both available.
	 */
	private boolean	shouldAutoPlay;

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
	 * onServiceConnected or refreshPlaylistAdapter first runs with both a service and a playlist
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation	= -1;

	// the currently-running metadata update task (if any!)
	InfoLoadTask					trackInfoTask;

	// data shown in the track info dialog
	String						trackInfoTitle;
	/**
	 * These strings are filled either from ShoutcastInfo for streams or from
	 * MediaMetadataRetriever for files, saved in onSaveInstanceState and restored in onCreate.
	 */
	String						trackInfoAlbum;
	String						trackInfoArtist;
	String						trackInfoYear;
	String						trackInfoShoutcast;
	String						trackInfoDescription;
	/**
	 * Vertical scroll offset of the track-info ScrollView. It is read from the live dialog when
	 * state is saved and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int							trackInfoScrollY;
	// indicates that the show-track-info dialog is being shown
	boolean							showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog
	 * knows what to load, and saved as a Parcelable so that a recreated activity knows a fetch was
	 * in progress.
	 */
	AudioItem						gettingTrackInfo;

	/**
	 * isTrackInfoChanged compares a stream URI with this value and skips the live fetch when they
	 * match. It is saved and restored with the instance state; volatile makes writes from any
	 * thread visible to readers.
	 */
	volatile String						lastBadHtml;

	/**
	 * Inflated in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState reach the
	 * dialog's text and scroll views through it.
	 */
	private View			trackInfoView;

	// if we're recreating this playlist on resume
	// then we need to keep track of whether it's
	// expandable
	private boolean			playlistIsExpandable;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
	 */
	private boolean			retainingInstance;

	// the refresh menu item cannot be referenced...until it's created
	// this flag (and reference to the menu item) will handle that.
	private MenuItem	refreshMenuItem;
	/**
	 * startProgressWhenReady records a spinner start requested before the menu existed.
	 * onSaveInstanceState saves it and onCreateOptionsMenu acts on it.
	 */
	private boolean		startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set true only for expandable
	 * playlists, either in onCreate or from the restored bundle.
	 */
	private boolean		needRefreshAction;

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run there. Results from background metadata tasks use it to open and close dialogs.
	 */
	private final Handler		handler = new Handler();

	// the state of the colon in our time display: visible or invisible
	private boolean	blinkVisible = false;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
	 * The null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver	setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Binding callback for AudioService. On connect it refreshes the controls, then adopts the
	 * service's playlist when both share a source, or pushes its own playlist into an empty
	 * service. It then honours any pending auto-play request and updates the mode icons.
	 */
	private ServiceConnection		serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			Audio512690.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio512690.this.serviceBound = true;

			// Runs before the playlist is reconciled, so at this point isCurrentPlaylistPlaying
			// still compares the service with the activity's own playlist.
			Audio512690.this.updatePlaybackUi();

			// A paused service holding this playlist starts the blinking time display, the same
			// response as the Paused branch in AudioServiceReceiver.
			if (null != Audio512690.this.audioService &&
				Audio512690.this.isCurrentPlaylistPlaying() &&
				Audio512690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				Audio512690.this.startBlink();
			}

			if (null != Audio512690.this.playlist && null != Audio512690.this.audioService)
			{
				Playlist servicePlaylist = Audio512690.this.audioService.getPlaylist();
				// A non-empty service playlist with a different source is left alone: the activity
				// keeps its own list and pushes nothing to the service.
				if (null != servicePlaylist && servicePlaylist.size() != 0)
				{
					// the service already holds our playlist, so use its instance
					if (Audio512690.this.playlist.hasSameSource(servicePlaylist))
					{
						// From here on the activity and the service share one Playlist object, so
						// current-track changes made by either side show on both. The next start
						// is reset to position 0, with position restore turned off.
						Audio512690.this.playlist = servicePlaylist;
						Audio512690.this.audioService.startPosition = 0;
						Audio512690.this.audioService.setRestorePosition(false);

						// The adapter is pointed at the shared instance, so the rows reflect the
						// playlist that the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio512690.this.recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// the service has no playlist, so put ours into it
					Audio512690.this.audioService.setPlaylist(Audio512690.this.playlist);
					Audio512690.this.audioService.startPosition = 0;
					Audio512690.this.audioService.setRestorePosition(false);
				}

				// if there's an auto-play request then we should respect it:
				if (Audio512690.this.autoPlayTrackIndex >= 0)
				{
					// An explicit index wins over shouldAutoPlay. Both requests are cleared
					// afterwards, so a later reconnect does not start the track again.
					Audio512690.this.playTrack(Audio512690.this.autoPlayTrackIndex);
					Audio512690.this.autoPlayTrackIndex = -1;
					Audio512690.this.shouldAutoPlay = false;
				}
				else
				if (Audio512690.this.shouldAutoPlay)
				{
					Audio512690.this.playTrack(0);
					Audio512690.this.shouldAutoPlay = false;
				}
			}

			// Runs even when there is no playlist, because the modes are read from preferences.
			Audio512690.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes. audioService keeps its last reference until onDestroy sets it
			// to null.
			Audio512690.this.serviceBound = false;
		}
	};


	/**
	 * Binding callback for AudioCacheService. On connect it calls selectCache with audio_cache.dat
	 * and then mergeCache with this activity's own cache file, in that order.
	 */
	private ServiceConnection		cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			Audio512690.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Audio512690.this.audioCacheBound = true;

			Audio512690.this.audioCacheService.selectCache("audio_cache.dat");
			Audio512690.this.audioCacheService.mergeCache("Audio512690_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Audio512690.this.audioCacheBound = false;
			Audio512690.this.playlistSource = null;
		}
	};

	// toggles the visibility of the current time text
	private BlinkTimer			blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The current flag is applied first and flipped afterwards, so successive ticks
			// alternate VISIBLE and INVISIBLE. stopBlink forces VISIBLE once the timer stops.
			if (null != Audio512690.this.currentTimeText)
			{
				if (Audio512690.this.blinkVisible)
				{
					Audio512690.this.currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					Audio512690.this.currentTimeText.setVisibility(View.INVISIBLE);
				}
				Audio512690.this.blinkVisible = !Audio512690.this.blinkVisible;
			}
		}
	});

	// updates the seek bar and the current time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (null != Audio512690.this.audioService)
			{
				if (null != Audio512690.this.seekBar)
				{
					int position = Audio512690.this.audioService.getCurrentPosition();
					// The service reports -1 when it has no position. The bar then receives -1 and
					// the text falls back to 0:00.
					if (position != -1)
					{
						Audio512690.this.seekBar.setProgress(position);
						Audio512690.this.setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						Audio512690.this.seekBar.setProgress(position);
						Audio512690.this.setCurrentTimeText("0:00");
					}

					// Reposts itself through the seek bar only while the service is playing, so
					// pausing or stopping ends the loop. updatePlaybackUi starts it again.
					if (Audio512690.this.audioService.isPlaying())
					{
						Audio512690.this.seekBar.postDelayed(Audio512690.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True when the service is bound, a playlist exists and the service's playlist shares its
	 * source, in any playback state. Transport buttons, the seek listener and AudioServiceReceiver
	 * use it to choose between the service and the local playlist.
	 */
	boolean		isCurrentPlaylistPlaying()
	{
		return
			(
				this.audioService != null
				&&
				this.playlist != null
				&&
				this.playlist.hasSameSource(this.audioService.getPlaylist())
			);
	}

    /**
     * Asks the shared static themeHelper whether the material parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		int resource = R.string.Audio512690_activity_title;

		return getString(resource);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Empty override: leaving the screen triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Wires the controls and restores the track-info and refresh state from the bundle. It then
	 * does one of three things: builds the playlist from resource arrays, asks the playlist
	 * manager to load a saved one, or waits for a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio512690_activity_title);

		// Inflated once on creation. If inflation returns no view, the stub is hidden so that it
		// takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id given in its own layout rather
			// than taking one from the stub.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields are looked up only if not already set. Every control registers this activity
		// as its listener, and onClick dispatches on the view id.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != this.playButton)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != this.pauseButton)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (null != button)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (null != button)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setOnClickListener(this);
		}

		// The audio_main layout must contain R.id.recycler, because it is used here without a null
		// check.
		Audio512690.this.recycler = (RecyclerView) findViewById(R.id.recycler);
		Audio512690.this.recycler.setHasFixedSize(true);

		Audio512690.this.linearLayoutManager = new LinearLayoutManager(this);
		Audio512690.this.recycler.setLayoutManager(Audio512690.this.linearLayoutManager);

		// Resolved once. AppInfo.getLabel later uses it to build the fallback share text
		// "listening to" the app.
		if (this.appNameIndex == -1)
		{
			this.appNameIndex = AppInfo.getIconId(this);
		}


		// retrieve instance state, if any
		boolean haveTrackInfoRestored = false;
		if (null != savedInstanceState)
		{
			// haveTrackInfoRestored ends true when the dialog was showing or a fetch was in
			// progress. Further down this chooses a maxAge of 0 for loadPlaylist.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveTrackInfoRestored = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// if we have restored a gettingTrackInfo item, then the
			// track info is still being fetched
			if (null != this.gettingTrackInfo)
			{
				haveTrackInfoRestored = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title right away, before the service connects and reports its own
			// text.
			if (this.statusText != null)
			{
				this.setTrackTitleText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistIsExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = this.getIntent();
		// Intent extras are read only on a fresh start. After recreation autoPlayTrackIndex stays
		// -1, so a rotation does not restart the requested track.
		if (intent != null && savedInstanceState == null)
		{
			// see if the intent tells us to automatically play something
			this.autoPlayTrackIndex =
				intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		this.shouldAutoPlay = false;


		// With an idle manager, an expandable list is loaded from its saved JSON and a fixed list
		// is built directly. With a busy manager, the activity waits for its broadcast and
		// recomputes the expandable flag only on a fresh start.
		if (!Audio512690_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistIsExpandable =
				Playlist.isExpandable(
					this,
					R.array.Audio512690_track_types,
					R.array.Audio512690_track_files
				);

			if (this.playlistIsExpandable)
			{
				this.needRefreshAction = true;

				// if we're showing (or about to show) a track-info dialog,
				// don't reload so that the dialog keeps the right track;
				// otherwise reload when older than a day
				long maxAge;
				if (this.showingTrackInfo ||
					haveTrackInfoRestored)
				{
					maxAge = 0;
				}
				else
				{
					// DateUtils.DAY_IN_MILLIS is 86,400,000 ms. It is passed to the manager as the
					// maximum age of the saved playlist.
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				this.loadPlaylist(maxAge);
			}
			else
			{
				// Uses the same name, source and class name as expandPlaylist, with tracks added
				// from the four parallel resource arrays. Shuffle and repeat come from the saved
				// preferences, so the list starts in the user's last modes.
				Playlist.PlaylistBuilder b =
					new Playlist.PlaylistBuilder(this);
				b.name = "Audio512690/playlist_951614_794332_512690";
				Playlist.PlaylistBuilder tracksBuilder =
					b.addTracks(
						this,
						R.array.Audio512690_track_files,
						R.array.Audio512690_track_titles,
						R.array.Audio512690_track_descriptions,
						R.array.Audio512690_track_types
					);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();

				this.refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation the flag restored from the bundle is kept, so needRefreshAction
			// keeps its restored value too.
			if (null == savedInstanceState)
			{
				this.needRefreshAction = this.playlistIsExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio512690_track_types,
						R.array.Audio512690_track_files
					);
			}

			// the playlist manager is busy and will fire a broadcast
			// when it's done
			if (Audio512690_PlaylistManager.isExpanding(this))
			{
				// If the refresh menu item does not exist yet, this only sets
				// startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
				this.startRefreshAnimation();
			}
		}

		// let volume keys control stream music, instead of default
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Look up the AdLayout view
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
		{
			this.displayRotation = display.getRotation();
		}


		// -1 means no swatch, so the colour comes from the toolbar theme.
		applyThemeColors(-1);

	}


	/**
	 * Sets themeColor from the given swatch or the toolbar theme, and derives accentColor as a
	 * dimmed tint of it. Play, pause, prev, next and the three text views get themeColor; the
	 * shuffle and repeat indicators get accentColor. Views missing from the layout are skipped.
	 */
	private void applyThemeColors(int themeSwatch) {
		// if no swatch was given, take the color from the toolbar theme
		if (themeSwatch == -1) {
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.themeColor = ThemeUtils.getTint(ThemeUtils.loadTheme(this, theme));
			}
		} else {
			this.themeColor = themeSwatch;
		}

		// accentColor stays equal to themeColor when the toolbar_theme attribute resolves to no
		// resource.
		this.accentColor = this.themeColor;
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.accentColor = ThemeUtils.getDimmedTint(ThemeUtils.loadTheme(this, theme), this.themeColor);
		}


		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(this.themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(this.themeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(this.themeColor);
		}

	}


	@Override
	protected void setContentView() {

		setContentView(com.mivorio.dev794332.app951614.R.layout.audio_main);
	}



	/**
	 * A toolbarSwatch of -1 leaves the control bar background unchanged. themeSwatch is passed on,
	 * where -1 again means "use the theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch,
														int themeSwatch) {
		if (toolbarSwatch != -1) {
			this.toolbarColor = toolbarSwatch;

			LinearLayout bottomLayout =
					(LinearLayout) this.findViewById(com.mivorio.dev794332.app951614.R.id.music_controls);
			if (null != bottomLayout)
			{
				bottomLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(themeSwatch);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventTag()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Reads the playback mode, binds to AudioService unless bound or binding, and registers the
	 * three local receivers. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
        super.onStart();

		this.playerType =
				PodcastPreferences.getPlaybackMode(this);

        // bind to the service first if necessary
		if (false == this.serviceBound && false == this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev794332.app951614.audio.action.START",
				null,
				this,
				AudioService.class);

			// The bind intent always carries PLAYER_TYPE 0.
			intent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);

			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			// All five service actions go to one receiver, which branches on getAction.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (null != this.audioServiceReceiver)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != this.setRingtoneReceiver) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != this.playlistManagerReceiver)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes from whatever audioService still references. onServiceConnected refreshes
		// again once the bind completes.
		this.updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
        super.onRestart();

		// Only expandable lists are checked. EXPANDED starts a new expand request and returns;
		// SAVED requests a load with a one-day maximum age; any other status changes nothing.
		if (this.playlistIsExpandable)
		{
			AdManager.refresh();

			// check the manager's state
			PlaylistStatus status = Audio512690_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// the playlist manager reloads the playlist if it's older
				// than the specified age
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
        super.onResume();

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause()
	{
        // The list position saved here is read back by refreshPlaylistAdapter.
        super.onPause();

		// keep track of the list position and the current track
		this.savePlaybackState();

		this.retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Look up the AdLayout view
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onStop()
	{
        super.onStop();

		// Skipped while the manager is saving or expanding, so this save does not overlap one that
		// is already running.
		if (playlistIsExpandable && !Audio512690_PlaylistManager.isSavingOrExpanding(this))
		{
			// save the playlist so that if we're killed in the background, we can simply
			// re-load the playlist
			this.savePlaylist();
		}

		if (null != this.cacheSyncTask) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// unbindService also releases a binding whose connection has not arrived yet, which is why
		// serviceBinding alone is enough to call it.
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (null != this.audioServiceReceiver)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (null != this.setRingtoneReceiver) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (null != this.playlistManagerReceiver) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these references makes the next updatePlaybackUi look up the seek bar again.
		// setTrackTitleText looks up the title view again when it is null.
		this.trackTitleText = null;
		this.seekBar = null;

		// Also clears startProgressWhenReady, so a menu created after restart does not start the
		// spinner.
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running metadata task and stops the blink timer before the superclass tears
		// the activity down. The service binding itself was already released in onStop.
		if (null != this.trackInfoTask)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfo = null;

		this.audioService = null;
		if (null != this.blinkController)
		{
			this.blinkController.stop();
		}

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// we are now retaining the instance
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys must match the ones onCreate reads. The scroll offset is taken from the live
		// dialog only while it is showing; otherwise it is not written and onCreate's default of 0
		// applies.
		if (null != this.gettingTrackInfo)
		{
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// keep the scroll position of the track info dialog
		if (this.showingTrackInfo &&
			null != this.trackInfoView)
		{
			// Reads the scroll position directly from the dialog view, because trackInfoScrollY is
			// not updated while the user scrolls.
			View scrollView =
				this.trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean(
			"PlaylistIsExpandable",
			this.playlistIsExpandable
			);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * All saved state is read back in onCreate; this override only passes the call on.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Gives the manager a playlist with no tracks through setCurrentPlaylist. It then starts the
	 * EXPAND action with the resource ids of the four track arrays and asks for the result to be
	 * saved to Audio512690_playlist.json. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent;

		intent =
				new Intent("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio512690_PlaylistManager.class);

		// No tracks are added to this builder; the manager receives the array resource ids in the
		// intent.
		Playlist.PlaylistBuilder b =
				new Playlist.PlaylistBuilder(this);
		b.name = "Audio512690/playlist_951614_794332_512690";
		b.source = Playlist.PlaylistSource.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.activityClassName = this.getClass().getName();
		Audio512690_PlaylistManager.setCurrentPlaylist(b.build());

		intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio512690_track_files);
		intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio512690_track_titles);
		intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio512690_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio512690_track_types);

		intent.putExtra(
				"com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME",
				"Audio512690_playlist.json"
		);

		// SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same file that
		// loadPlaylist reads.
		intent.putExtra(
				"com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
		);

		this.startService(intent);

		this.startRefreshAnimation();
	}


	/**
	 * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
	 * position, then handles auto-play. Example: autoPlayTrackIndex 3 with the service paused on
	 * this same playlist plays nothing, and the index is still reset to -1.
	 */
	private void refreshPlaylistAdapter()
	{

		if (null == this.recycler) {
			return;
		}

		if (null == this.recycler.getAdapter()) {
			this.recycler.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					this.playlist,
					R.layout.audio_list_row_audio512690));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// getPreferences(0) opens the activity-private file that savePlaybackState writes;
		// MODE_PRIVATE has the value 0.
		SharedPreferences settings = getPreferences(0);
		if (null != settings)
		{
			int listIndex = settings.getInt("listIndex", 0);
			if (this.linearLayoutManager != null)
			{
				this.linearLayoutManager.scrollToPosition(listIndex);
			}
		}

		if (null != this.playlist &&
				null != this.audioService)
		{
			// A requested track plays only when the service is stopped, or paused on a different
			// playlist. A service that is playing or paused on this list keeps going.
			if (this.autoPlayTrackIndex >= 0)
			{
				boolean playlistExists =
						this.playlist.hasSameSource(this.audioService.getPlaylist());

				// start the requested track unless the service is busy
				// with this playlist already
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && false == playlistExists))
				{
					this.playTrack(this.autoPlayTrackIndex);
				}

				this.autoPlayTrackIndex = -1;
			}
			else
			{
				// Without any auto-play request the method returns here, before reaching the
				// shouldAutoPlay reset below.
				if (false == this.shouldAutoPlay)
				{
					return;
				}

				boolean playlistExists =
						playlist.hasSameSource(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && false == playlistExists))
				{
					this.playTrack(0);
				}
			}

			this.shouldAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
		{
			return;
		}
		this.playTrack(index);

		getEventTag();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the track as current, pushes the playlist to the service and starts the service's play
	 * action with the index. If the adapter returns no item, or no service is bound, nothing
	 * plays, although setCurrentTrack has already run.
	 */
	private void playTrack(int index)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentTrack(index);
		}

		AudioItem item = null;
		// The adapter must already exist, because recycler is used here without a null check.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recycler.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (null != item && null != this.audioService)
		{
			this.audioService.setPlaylist(this.playlist);

			this.audioService.startPosition = 0;
			this.audioService.setRestorePosition(false);

			Intent intent =
					new Intent(this.audioService.getPlayAction(),
							(Uri)null,
							Audio512690.this,
							audioService.getClass());

			intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", index);

			startService(intent);


			// Clearing the cached view makes the next updatePlaybackUi replace the title with the
			// service's now-playing text.
			this.trackTitleText = null;

			// When the service is not bound, the same intent is used to bind. onServiceConnected
			// then refreshes the UI, so updatePlaybackUi is skipped here.
			if (this.serviceBound == false)
			{
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updatePlaybackUi();
		}
	}

	/**
	 * Shuffle and repeat modes live in their own named private file, separate from the
	 * activity-private file that holds the list position and track.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		String prefsFilename =
				"com.mivorio.dev794332.app951614" +
						".AudioActivity";
		SharedPreferences prefs = null;
		prefs = this.getSharedPreferences(prefsFilename, MODE_PRIVATE);

		return prefs;
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the mode
	 * name under REPEAT_MODE. getRepeatMode reads that value back. A null or empty toastText shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getSettingsPrefs();
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
	
		if (null != toastText && 0 < toastText.length())
		{
			showToast(toastText);
		}
	}

	/**
	 * Turning shuffle on reshuffles the local playlist, and reshuffles the service's playlist too
	 * unless it already has the same order. Turning it off only changes the mode fields; nothing
	 * here restores the original order. The mode name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		Playlist servicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// true when there is no local playlist; otherwise true only when the service's
				// order differs from the local one.
				boolean needsRandomize = playlist == null ? true : false == servicePlaylist.hasSameOrder(playlist);
				if (needsRandomize) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getSettingsPrefs();
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != toastText && 0 < toastText.length())
		{
			showToast(toastText);
		}
	}
	
	/**
	 * The stored REPEAT_MODE name decides, with OFF when nothing is stored. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences settings = this.getSettingsPrefs();
		if (null != settings)
		{
			mode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (null == mode) {
			if (null != this.playlist) {
				mode = this.playlist.repeatMode;
			}
			else if (null != this.audioService) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * The stored PLAYLIST_MODE name decides, with SEQUENTIAL when nothing is stored. A name that
	 * matches no ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences settings = this.getSettingsPrefs();
		if (null != settings)
		{
			mode = Playlist.ShuffleMode.valueOf(
					settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (null == mode) {
			if (null != this.playlist) {
				mode = this.playlist.shuffleMode;
			}
			else if (null != this.audioService) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Stores the first fully visible row under listIndex, plus the playlist's playback state name
	 * and current track. Returns early when there is no layout manager.
	 */
	private void savePlaybackState()
	{
		if (null == this.linearLayoutManager)
		{
			return;
		}

		// -1 means no row is fully visible; 0 is saved instead. Example: rows 4 to 9 on screen
		// with row 4 cut off saves 5.
		int index = this.linearLayoutManager.findFirstCompletelyVisibleItemPosition();

		if (-1 == index)
		{
			index = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putInt("listIndex", index);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.playbackState.name());
					editor.putInt("currentTrack", this.playlist.getCurrentTrack());
				}

				editor.commit();
			}
		}
	}

	/**
	 * When sharing is enabled, the share item always shows as an action with its icon. The refresh
	 * item is kept only for expandable lists and stored so that startRefreshAnimation can attach
	 * the spinner. A start deferred before the menu existed runs here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem;

		if (this.shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);

			if (null != shareItem) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, checking the radio items that match the saved modes. Any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleModeItem =
						shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem =
						repeatMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Dispatches on the item id. Items left unhandled, including the shuffle items and the repeat
	 * items when there is no playlist, also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			// Saves the list position before the manager replaces the playlist.
			case R.id.refresh: {
				// save the state to prefs
				this.savePlaybackState();

				this.expandPlaylist();

				getEventTag();
				this.getActivityTitleForAnalytics();

				handled = true;

				break;
			}
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// if the service is playing, share what it's playing
				// otherwise if we have a playlist share the current track

				String message = "";

				// The message uses the service's now-playing text, skipped when it equals
				// no_track, plus the item's URI when the item shows one. Example: text X and URI u
				// give listening_to(X), a space, then u; with no usable text the message is just
				// u.
				if (null != audioService && this.audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (null != nowPlaying && 0 < nowPlaying.length()
							&&
							false == nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								nowPlaying);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.showsUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else {
					// Without a current service track, the local playlist's current item is
					// labelled by getTrackLabel, which already wraps it in listening_to.
					if (null != this.playlist &&
							-1 != this.playlist.getCurrentTrack()) {
						message = this.getTrackLabel(this.playlist.getCurrentItem());
					}
				}

				// Falls back to "listening to" the app's label when nothing else produced text.
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppInfo.getLabel(
									this,
									this.appNameIndex
							));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;

				break;
			}
			// These two cases leave handled false.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Starts the service's stop action when a service is bound; it is handled either way.
			case R.id.stop:
			{
				if (null != this.audioService)
				{
					Intent intent;
					intent = new Intent(
							this.audioService.getStopAction(),
							(Uri)null,
							this,
							this.audioService.getClass()
					);
					this.startService(intent);
				}

				handled = true;

				break;
			}
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Each entry's group id encodes the action and its item id carries the playlist index: 6 track
	 * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes them
	 * the same way.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int item)
	{
		if (this.playlist != null && this.playlist.isValidIndex(item))
		{
			AudioItem audioItem = this.playlist.getItem(item);
			if (null != audioItem)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(
						6,
						item,
						0,
						R.string.audio_context_menu_track_info
				);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only when hasTelephony reports a phone radio.
			if (this.ringtoneEnabled && hasTelephony())
			{
				menu.add(
						1,
						item,
						0,
						R.string.audio_context_menu_ringtone
				);
			}
			if (this.notificationSoundEnabled)
			{
				menu.add(
						2,
						item,
						0,
						R.string.audio_context_menu_notification_sound
				);
			}
			if (this.alarmSoundEnabled)
			{
				menu.add(
						3,
						item,
						0,
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (this.shareTrackEnabled)
			{
				menu.add(
						4,
						item,
						0,
						R.string.audio_context_menu_share
				);
			}
		}
	}

	/**
	 * The menu item's id is the playlist index and its group id selects the action. Group 6 opens
	 * track info; the switch handles the others, and unknown groups go to the superclass. Every
	 * handled case returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int idx = item.getItemId();

		if (idx != -1)
		{
			int group = item.getGroupId();
			if (group != 6)
			{
				Intent sendIntent = null;
				boolean changed = false;

				switch (group) {
					case 1:
						if (ringtoneEnabled) {
							// The write-settings permission is checked first. With it,
							// requestFileAction goes on to the storage check; without it,
							// requestWriteSettings records the request and processing continues in
							// onActivityResult.
							if (this.canWriteSettings()) {
								this.requestFileAction(RQ_RINGTONE_PERMISSION, idx);
							} else {
								requestWriteSettings(RQ_RINGTONE_PERMISSION, idx);
							}
						}
						break;

					case 2:
						if (notificationSoundEnabled) {
							if (this.canWriteSettings()) {
								this.requestFileAction(RQ_NOTIFICATION_SOUND_PERMISSION, idx);
							} else {
								requestWriteSettings(RQ_NOTIFICATION_SOUND_PERMISSION, idx);
							}
						}
						break;

					case 3:
						if (alarmSoundEnabled) {
							if (this.canWriteSettings()) {
								this.requestFileAction(RQ_ALARM_SOUND_PERMISSION, idx);
							} else {
								requestWriteSettings(RQ_ALARM_SOUND_PERMISSION, idx);
							}
						}
						break;

					// Shares getTrackLabel of the chosen item. Missing playlist or item shows an
					// error toast instead.
					case 4:
						if (shareTrackEnabled) {
							if (null != this.playlist) {
								AudioItem audioItem =
										this.playlist.getItem(idx);
								if (null != audioItem) {
									String message = this.getTrackLabel(audioItem);
									if (message.length() == 0) {
										message = getString(R.string.listening_to,
												AppInfo.getLabel(
														this,
														Audio512690.this.appNameIndex
												));
									}
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, message);
								} else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this,
										R.string.error_no_playlist,
										Toast.LENGTH_LONG)
										.show();
							}

							if (null != sendIntent) {
								startActivity(sendIntent);
							}
						}
						break;

					// Builds a PendingIntent that plays this index through AudioService. It
					// carries a second PendingIntent that reloads the playlist JSON, and both are
					// handed to the download request. Without a bound cache service, the same
					// request is sent as a DOWNLOAD intent.
					case 11:
					{
						// download the item and play it once it's available
						if (null != this.playlist)
						{
							AudioItem audioItem =
									this.playlist.getItem(idx);

							if (null != audioItem &&
									audioItem.isDownloadable() &&
									false == audioItem.type.isStream())
							{
								// Each PendingIntent gets its own request code from IdGenerator.
								// With flags 0, two requests with the same code and equal intents
								// would resolve to the same PendingIntent.
								int id = IdGenerator.nextId();

								Playlist p = this.playlist;
								String title = audioItem.title;

								Intent playIntent =
										new Intent(
												"com.mivorio.dev794332.app951614.audio.action.PLAY",
												(Uri)null,
												this,
												AudioService.class);

								playIntent.putExtra(
										"com.mivorio.dev794332.app951614.extra.TRACK_INDEX",
										idx);
								playIntent.putExtra(
										"com.mivorio.dev794332.app951614.extra.PLAYER_TYPE",
										0);

								if (p != null) {
									playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_ID",
											p.id);
								}
								playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_MANAGER_PREFIX",
										Audio512690_PlaylistManager.getActionPrefix());

								if (null != title &&
										false == title.isEmpty())
								{
									playIntent.putExtra("com.mivorio.dev794332.app951614.extra.TITLE", title);
								}

								Intent loadIntent =
										Audio512690_PlaylistManager.createLoadIntent(
												this,
												"Audio512690_playlist.json"
										);

								playIntent.putExtra(
										"com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												IdGenerator.nextId(),
												loadIntent,
												0
										)
								);

								PendingIntent pendingIntent =
										PendingIntent.getService(this,
												id,
												playIntent,
												0);

								if (pendingIntent != null)
								{
									// Only downloadable, non-stream items reach this point.
									if (null != this.audioCacheService)
									{
										this.audioCacheService.queueDownload(
												audioItem.uri,
												false,
												true,
												pendingIntent
										);
									}
									else
									{
										Intent intent =
												new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD",
														null,
														Audio512690.this.getApplicationContext(),
														AudioCacheService.class);

										intent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI",
												audioItem.uri);

										intent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY",
												true);

										intent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY_INTENT",
												pendingIntent);

										startService(intent);
									}

									getEventTag();
									this.getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					case 12:
					{
						// download the item without playing it
						if (null != this.playlist)
						{
							AudioItem audioItem =
									this.playlist.getItem(idx);

							if (null != audioItem &&
									audioItem.isDownloadable() &&
									false == audioItem.type.isStream())
							{
								// Download without auto-play. An unbound cache service gets a
								// DOWNLOAD intent with AUTOPLAY false.
								if (null != this.audioCacheService)
								{
									this.audioCacheService.download(audioItem.uri);
								}
								else
								{
									Intent intent =
											new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD",
													null,
													Audio512690.this.getApplicationContext(),
													AudioCacheService.class);

									intent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI",
											audioItem.uri);

									intent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY",
											false);

									startService(intent);
								}
							}
						}
						break;
					}

					case 13:
					{
						// Cancelling needs the bound cache service; there is no intent fallback
						// here.
						if (null != this.playlist && null != this.audioCacheService)
						{
							AudioItem audioItem =
									this.playlist.getItem(idx);
							if (null != audioItem)
							{
								this.audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}

					case 14:
					{
						this.playTrack(idx);
						getEventTag();
						this.getActivityTitleForAnalytics();
						break;
					}

					case 15:
					{
						this.playTrack(idx);
						getEventTag();
						this.getActivityTitleForAnalytics();
						break;
					}

					// Pause and stop act only when idx is the current track of the playlist that
					// the service holds.
					case 16:
					{
						// pause the current track
						if (null != this.audioService &&
								null != this.playlist &&
								this.playlist.hasSameSource(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentTrack(idx))
						{
							this.audioService.startPosition = 0;
							this.audioService.setRestorePosition(false);

							Intent intent =
									new Intent(
											this.audioService.getPauseAction(),
											(Uri)null,
											this,
											this.audioService.getClass());

							this.startService(intent);
						}
						break;
					}

					case 17:
					{
						// stop the current track
						if (null != this.audioService &&
								null != this.playlist &&
								this.playlist.hasSameSource(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentTrack(idx))
						{
							this.audioService.startPosition = 0;
							this.audioService.setRestorePosition(false);

							Intent intent =
									new Intent(
											this.audioService.getStopAction(),
											(Uri)null,
											this,
											this.audioService.getClass());

							this.startService(intent);
						}
						break;
					}

					// Rewind: the current track seeks to 0 and its saved cache progress is zeroed.
					// Any other track only has its cache progress zeroed, which needs the bound
					// cache service. The list is redrawn only when one of these ran.
					case 18:
					{
						// rewind the track to its beginning
						if (null != this.audioService &&
								null != this.playlist)
						{
							if (this.playlist.hasSameSource(this.audioService.getPlaylist()) &&
									this.playlist.isCurrentTrack(idx))
							{
								this.audioService.startPosition = 0;
								this.audioService.setRestorePosition(false);
								this.audioService.seekTo(0);
								if (null != this.audioCacheService)
								{
									this.audioCacheService.setProgress(this.playlist.getUriAt(idx), 0);
								}
								changed = true;
							}
							else if (null != this.audioCacheService)
							{
								this.audioCacheService.setProgress(this.playlist.getUriAt(idx), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = this.recycler.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}

					// Deletes the cached copy, through the bound service or a DELETE intent.
					case 19:
					{
						// delete the cached file
						if (null != this.playlist)
						{
							AudioItem audioItem =
									this.playlist.getItem(idx);
							if (null != audioItem)
							{
								if (null != this.audioCacheService)
								{
									this.audioCacheService.deleteCached(audioItem.uri);
								}
								else
								{
									Intent intent =
											new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DELETE",
													null,
													Audio512690.this.getApplicationContext(),
													AudioCacheService.class);

									intent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI",
											audioItem.uri);

									startService(intent);
								}
							}
						}
						break;
					}

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (null != this.playlist)
			{
				// Group 6: records the item and shows progress dialog 3. onPrepareDialog then
				// starts the fetch.
				AudioItem audioItem =
						this.playlist.getItem(idx);
				if (null != audioItem)
				{
					audioItem.type.isStream();
					this.gettingTrackInfo = audioItem;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, first
	 * showing the rationale dialog when the system asks for one. The result returns in
	 * onRequestPermissionsResult. With the permission already granted, the action runs at once and
	 * the pending fields are cleared.
	 */
	private void requestFileAction(int requestCode, int action) {
		this.pendingRequestCode = requestCode;
		this.pendingAction = action;

		// requestCode doubles as the action selector: 1 ringtone, 2 notification sound, 3 alarm
		// sound.
		if ( ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED ) {

			// The rationale is displayed only if the user has previously denied the
			// request
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				this.showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel, back or any other button forgets the pending
										// request, so a later result cannot act on it.
										Audio512690.this.pendingRequestCode = -1;
										Audio512690.this.pendingAction = -1;
										return;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio512690.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio512690.this.pendingRequestCode);
										return;

									default:
										Audio512690.this.pendingRequestCode = -1;
										Audio512690.this.pendingAction = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Audio512690.this.pendingRequestCode = -1;
								Audio512690.this.pendingAction = -1;
							}
						});
				return;
			}

			// we'll continue from the onRequestPermissionsResult callback
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission has already been granted
		switch (requestCode) {
			case RQ_RINGTONE_PERMISSION:
				this.setAsRingtoneOrSound(action, RingtoneManager.TYPE_RINGTONE);
				break;
			case RQ_NOTIFICATION_SOUND_PERMISSION:
				this.setAsRingtoneOrSound(action, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case RQ_ALARM_SOUND_PERMISSION:
				this.setAsRingtoneOrSound(action, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingAction = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(
			String rationale,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		// A request interrupted by the system arrives with empty grantResults and counts as
		// denied. The index comes from pendingAction, because the callback carries only the
		// request code.
		switch (requestCode) {
			case RQ_RINGTONE_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(
							this.pendingAction,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case RQ_NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(
							this.pendingAction,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RQ_ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtoneOrSound(
							this.pendingAction,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}

		// we are done one way or another
		this.pendingRequestCode = -1;
		// Both pending fields are cleared for every request code, including codes passed to the
		// superclass.
		this.pendingAction = -1;
	}

	/**
	 * Stores the pending request and shows the write-settings rationale. Only the positive button
	 * keeps the request alive.
	 */
	private void requestWriteSettings(int requestCode, int action) {
		this.pendingRequestCode = requestCode;
		this.pendingAction = action;

		this.showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio512690.this.pendingRequestCode = -1;
								Audio512690.this.pendingAction = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
							{
								// send the user to the system settings; we continue
								// in onActivityResult
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings screen for this package.
								// onActivityResult re-checks canWriteSettings instead of reading
								// the result code.
								intent.setData(Uri.parse("package:com.mivorio.dev794332.app951614"));
								Audio512690.this.startActivityForResult(intent, RQ_SYSTEM_SETTINGS_PERMISSION);
								return;
							}

							default:
								Audio512690.this.pendingRequestCode = -1;
								Audio512690.this.pendingAction = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Audio512690.this.pendingRequestCode = -1;
						Audio512690.this.pendingAction = -1;
					}
				});

	}

	/**
	 * Returns true below API 23 (M), which has no per-app write-settings permission check.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean canWrite = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		} else {
			// assume true before API 23
			canWrite = true;
		}

		return canWrite;
	}


	/**
	 * Called from task callbacks, possibly off the main thread. It clears the task state at once,
	 * then on the main thread replaces progress dialog 3 with info dialog 2 filled from the
	 * shoutcast data.
	 */
	void showTrackInfoDialog(
			final AudioItem local,
			final ShoutcastInfo info)
	{
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;

		if (null != this.handler)
		{
			this.handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					Audio512690.this.removeDialog(3);

					Audio512690.this.setShoutcastTrackInfo(local, info);
					Audio512690.this.trackInfoScrollY = 0;

					Audio512690.this.showingTrackInfo = true;
					Audio512690.this.showDialog(2);

					Audio512690.this.isTrackInfoChanged(local.uri);
				}

			});
		}
	}

	private void setShoutcastTrackInfo(AudioItem local, ShoutcastInfo info)
	{
		// ShoutcastInfo.empty() is compared by reference, so only that exact object counts as no
		// data.
		if (null != info &&
				info != ShoutcastInfo.empty())
		{
			String lineSeparator =
					System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				// append the current song
				this.trackInfoTitle =
						local.title +
								lineSeparator +
								lineSeparator +
								info.getSongTitle();
			}
			else
			{
				this.trackInfoTitle = local.title;
			}

			// Five lines: online when streamStatus is non-zero, otherwise offline, then current
			// and unique listeners, peak, maximum and bitrate. Example: with a "\n" separator,
			// title Radio and song Tune give "Radio\n\nTune".
			this.trackInfoShoutcast =
				getString(info.streamStatus != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) +
				lineSeparator +
					getString(R.string.metadata_current_listeners,
						info.currentListeners, info.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners,
						info.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners,
						info.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate,
						info.bitrate);
		}
		else
		{
			this.trackInfoTitle = local.title;
			this.trackInfoShoutcast = "";
		}

		// Artist, album and year are blanked for every item shown this way, so onPrepareDialog
		// hides those sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = local.description;
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml. When lastBadHtml is null, any
	 * non-null URI counts as changed.
	 */
	private boolean isTrackInfoChanged(String uri)
	{
		boolean updatedStatus;

		updatedStatus =
			(null != uri &&
				false == uri.equals(this.lastBadHtml));

		return updatedStatus;
	}

	/**
	 * Dialog 2 is the track-info alert built around trackInfoView. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the running task. Closing dialog 2 by button or back
	 * clears showingTrackInfo, so saved state no longer marks it as open.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater =
					LayoutInflater.from(Audio512690.this);

				int resourceId = R.layout.audio_track_info;

				this.trackInfoView = inflater.inflate(resourceId, null);

				dialog =
					new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
								int whichButton)
							{
								Audio512690.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio512690.this.showingTrackInfo = false;
							}
						})
						.create()
						;

				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(
					getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// the running task must be cancelled
						if (null != Audio512690.this.trackInfoTask)
						{
							// Cancelling the task and removing the dialog here means the next
							// showDialog(3) builds a fresh dialog and starts a new fetch.
							Audio512690.this.trackInfoTask.cancel(true);
							Audio512690.this.trackInfoTask = null;

							Audio512690.this.gettingTrackInfo = null;

							Audio512690.this.removeDialog(3);
						}
					}

				});

				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs before every showing of a managed dialog. For 2 it fills each section of the info view;
	 * for 3 it starts the fetch for gettingTrackInfo, or shows a toast when there is nothing to
	 * fetch.
	 */
	@Override
	protected void onPrepareDialog(
		int dialogId,
		Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if (2 == dialogId)
		{
			if (this.showingTrackInfo &&
				null != this.trackInfoView)
			{
				TextView tv;
				// title
				tv = (TextView)
					this.trackInfoView.findViewById(R.id.title_text);
				if (null != tv)
				{
					// A missing or empty title shows track_has_no_title instead of a blank line.
					if (null == this.trackInfoTitle ||
						0 >= this.trackInfoTitle.length())
					{
						tv.setText(
							getString(R.string.track_has_no_title));
					}
					else
					{
						tv.setText(this.trackInfoTitle);
					}
				}

				// artist
				View headingView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.artist_heading);
				View lineView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.artist_line);
				tv = (TextView)
					this.trackInfoView.findViewById(R.id.artist_text);
				// This section and the four after it follow one rule: a null or empty value hides
				// heading, rule line and text; otherwise all three are shown with the value.
				if (null == this.trackInfoArtist ||
					0 >= this.trackInfoArtist.length())
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.GONE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.GONE);
					}

					if (null != tv)
					{
						tv.setVisibility(View.GONE);
					}
				}
				else
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (null != tv)
					{
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// album
				headingView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.album_heading);
				lineView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.album_line);
				tv = (TextView)
					this.trackInfoView.findViewById(R.id.album_text);
				if (null == this.trackInfoAlbum ||
					0 >= this.trackInfoAlbum.length())
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.GONE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.GONE);
					}

					if (null != tv)
					{
						tv.setVisibility(View.GONE);
					}
				}
				else
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (null != tv)
					{
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// year
				headingView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.year_heading);
				lineView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.year_line);
				tv = (TextView)
					this.trackInfoView.findViewById(R.id.year_text);
				if (null == this.trackInfoYear ||
					0 >= this.trackInfoYear.length())
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.GONE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.GONE);
					}

					if (null != tv)
					{
						tv.setVisibility(View.GONE);
					}
				}
				else
				{

					if (null != headingView)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (null != tv)
					{
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// shoutcast
				headingView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.shoutcast_heading);
				lineView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.shoutcast_line);
				tv = (TextView)
					this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (null == this.trackInfoShoutcast ||
					0 >= this.trackInfoShoutcast.length())
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.GONE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.GONE);
					}

					if (null != tv)
					{
						tv.setVisibility(View.GONE);
					}
				}
				else
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (null != tv)
					{
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}

				// description
				headingView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.description_heading);
				lineView =
					Audio512690.this.trackInfoView.
						findViewById(R.id.description_line);
				tv = (TextView)
					this.trackInfoView.findViewById(R.id.description_text);
				if (null == this.trackInfoDescription ||
					0 >= this.trackInfoDescription.length())
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.GONE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.GONE);
					}

					if (null != tv)
					{
						tv.setVisibility(View.GONE);
					}
				}
				else
				{
					if (null != headingView)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (null != lineView)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (null != tv)
					{
						tv.setText(this.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// restore the scroll position once laid out
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that scrollTo runs after layout, when the ScrollView knows
							// its content height.
							scrollView.post(new Runnable() 
							{ 
								@Override
							    public void run() 
							    { 
									scrollView.scrollTo(0, trackInfoScrollY);
							    } 
							}); 
						}
					}
				}
			}
		}
		else
		if (3 == dialogId)
		{
			final AudioItem local = this.gettingTrackInfo;

			if (null != local)
			{
				// Streams take the shoutcast path and other items the metadata path. A stream URI
				// equal to lastBadHtml skips the network fetch and shows the dialog with empty
				// shoutcast data.
				if (local.type.isStream())
				{
					// live stream: fetch the shoutcast status if it changed
					if (this.isTrackInfoChanged(local.uri))
					{
						this.gettingTrackInfo =
							local;

						LiveTrackInfoTask.OnLiveDataLoadListener listener =
							new LiveTrackInfoTask.OnLiveDataLoadListener()
						{
							@Override
							public void onLoadFinished(ShoutcastInfo info, AudioItem item)
							{
								Audio512690.this.showTrackInfoDialog(
									local,
									info
								);
							}

							@Override
							public void onLoadError(AudioItem item)
							{
								Audio512690.this.showTrackInfoDialog(local, ShoutcastInfo.empty());
							}
						};
						// Stored in trackInfoTask so that cancelling the progress dialog or
						// destroying the activity can cancel it.
						LiveTrackInfoTask task =
							new LiveTrackInfoTask(listener);
						this.trackInfoTask = task;

						task.execute(new String[]
						{
							local.uri
						});
						return;
					}

					this.showTrackInfoDialog(local,
						ShoutcastInfo.empty());
					return;
				}

				// Re-stored so the item survives a save while the task runs.
				this.gettingTrackInfo = local;

				FileMetadataTask.OnMetadataLoadListener listener =
					new FileMetadataTask.OnMetadataLoadListener()
				{
					@Override
					public void onLoadFinished(final MediaMetadataRetriever info, AudioItem item)
					{
						// Clears the fetch state before posting, so a save taken after this point
						// no longer records a fetch in progress.
						Audio512690.this.trackInfoTask = null;
						Audio512690.this.gettingTrackInfo = null;

						if (null != Audio512690.this.handler)
						{
							Audio512690.this.handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio512690.this.removeDialog(3);

									// extractMetadata returns null for a missing tag. The title
									// falls back to the item's title; a null artist, album or year
									// is hidden by onPrepareDialog like an empty one.
									String title = null != info ? info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) : null;
									Audio512690.this.trackInfoTitle =
										(null != title && title.length() > 0) ? title : local.title;
									Audio512690.this.trackInfoArtist = null != info ? info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : "";
									Audio512690.this.trackInfoAlbum = null != info ? info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) : "";
									Audio512690.this.trackInfoYear = null != info ? info.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) : "";
									// The retriever is released only after all four reads.
									FileMetadataTask.release(info);
									Audio512690.this.trackInfoShoutcast = "";
									Audio512690.this.trackInfoDescription = local.description;
									Audio512690.this.trackInfoScrollY = 0;

									Audio512690.this.showingTrackInfo = true;
									Audio512690.this.showDialog(2);
								}
							});
						}
					}

					@Override
					public void onLoadError(AudioItem item)
					{
						// Errors reuse the success path with no retriever, so the dialog still
						// opens with the item's own title and description.
						onLoadFinished(null, item);
					}
				};

				// Asset items are opened through the AssetManager and read from a file descriptor;
				// other URIs go to FileMetadataTask.
				if (local.isAsset())
				{
					AssetInfoTask task =
						new AssetInfoTask(listener);
					this.trackInfoTask =
						task;

					try
					{
						String filename =
							local.uri;
						// Asset paths are relative to the playlist's asset folder. Example: folder
						// audio and uri a.mp3 open audio/a.mp3; a null or empty folder opens a.mp3
						// as is.
						String folder = this.playlist != null ? this.playlist.assetFolder : null;

						// asset paths are relative to the playlist folder, if any
						String path = (null != folder && !"".equals(folder)) ?
							folder + "/" + filename : filename;

						task.execute(
							new AssetFileDescriptor[]
						{
							getAssets().openFd(path)
						});
						return;
					}
					catch (IOException e)
					{
						// openFd throws for a missing asset or one stored compressed. The fetch
						// then ends with a no_metadata_available toast instead of a dialog.
						e.printStackTrace();

                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;

                        if (null != this.handler)
                        {
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Audio512690.this.removeDialog(3);
                                    Toast.makeText(Audio512690.this,
                                        getString(R.string.no_metadata_available,
                                            local.title),
                                        Toast.LENGTH_LONG)
                                        .show();
                                }
                            });
                        }
                        return;
					}
				}

				FileMetadataTask task =
					new FileMetadataTask(listener);
				this.trackInfoTask =
					task;

				task.execute(new String[]
				{
					local.uri
				});
				return;
			}

			// No item to fetch: the progress dialog is removed and a toast shown instead.
			if (null != this.handler)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio512690.this.removeDialog(3);
						Toast.makeText(Audio512690.this,
							getString(R.string.no_track_is_playing),
							Toast.LENGTH_LONG)
							.show();
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data)
	{
		// Only the write-settings round trip is handled here. When the permission is now granted
		// and a request is pending, requestFileAction continues with the storage check.
		if (requestCode == RQ_SYSTEM_SETTINGS_PERMISSION)
		{
			if (this.canWriteSettings())
			{
				if (-1 != this.pendingRequestCode &&
					-1 != this.pendingAction)
				{
					// settings permission granted: continue with the file action
					this.requestFileAction(
						this.pendingRequestCode,
						this.pendingAction);
				}
			}
			else
			{
				// permission not granted, drop the pending action
				this.pendingRequestCode = -1;
				this.pendingAction = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	private boolean hasTelephony() {
		boolean retval = false;
		TelephonyManager tm =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// no phone radio.
		retval = (null == tm ||
			TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType());

		return retval;
	}


	// hands the selected item over to SetRingtoneService
	private void setAsRingtoneOrSound(
			int idx,
			final int type
	) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())
		) {

			if (null != this.playlist) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(idx)) {
					item = this.playlist.getItem(idx);
				}

				if (null != item) {
					if (item.type.isStream()) {
						Toast.makeText(this,
							this.getString(R.string.unable_to_set_live_stream,
								this.getRingtoneTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
						return;
					}

					if (!this.hasTelephony() &&
							RingtoneManager.TYPE_RINGTONE == type) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
						return;
					}

					// SetRingtoneService receives the item, the asset folder for resolving asset
					// paths and the RingtoneManager type. It reports back through the broadcasts
					// that setRingtoneReceiver listens for.
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_ITEM",
						item);
					intent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_FOLDER",
						this.playlist.assetFolder);
					intent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_TYPE",
						type);

					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String str = "";

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				str = this.getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				str = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				str = this.getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return str;
	}

	/**
	 * Builds the share text. Example: title T, artist A, no album, year 1999 gives "T (A, 1999)",
	 * followed by a space and the URI when the item shows it. With no title the URI alone is used,
	 * and with neither the empty string. The result is always passed through listening_to.
	 */
	private String getTrackLabel(AudioItem item)
	{
		String str = "";
		if (null != item) {
			if (null != item.title && 0 < item.title.length()) {
				String label = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				// if any variable is not null, and not empty...
				boolean hasArtist = (null != artist && 0 < artist.length());
				boolean hasAlbum = (null != album && 0 < album.length());
				boolean hasYear = (null != year && 0 < year.length());

				// Parts are joined with ", " in the order artist, album, year, skipping the
				// missing ones; nothing is added when all three are missing.
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;

						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;

						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				}

				if (item.showsUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}

				str = label;
			} else {
				String uri = item.uri;
				if (null != uri && 0 < uri.length()) {
					str = item.uri;
				}
			}
		}

		str = this.getString(R.string.listening_to, str);

		return str;
	}


	/**
	 * Dispatches on view id. Play and pause go to the service. Prev and next go to the service
	 * when it holds this playlist, otherwise they move the local playlist. The shuffle and repeat
	 * indicators change modes with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (null != view)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (null != this.audioService)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					Intent intent =
						new Intent(this.audioService.getPlayAction(),
							(Uri)null,
							this,
							this.audioService.getClass());
					// Plays the playlist's current track, or 0 when there is no playlist.
					intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentTrack() : 0);
					intent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);

					this.startService(intent);

					getEventTag();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (null != this.audioService)
				{
					Intent intent =
						new Intent(this.audioService.getPauseAction(),
							(Uri)null,
							this,
							this.audioService.getClass());

					this.startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (null != this.audioService) {
					Intent intent =
							new Intent(this.audioService.getStopAction(),
									(Uri)null,
									this,
									this.audioService.getClass());

					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is not on this playlist, only the local current track moves and
				// the list is redrawn, so the next play starts from there.
				if (this.isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(this.audioService.getPreviousAction(),
							(Uri)null,
							this,
							this.audioService.getClass());

					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (this.isCurrentPlaylistPlaying())
				{
					Intent intent =
						new Intent(this.audioService.getNextAction(),
							(Uri)null,
							this,
							this.audioService.getClass());

					this.startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// announcing each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						String toastText =
								getString(R.string.repeating_current_song);
						this.setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								toastText);
						break;
					}
					case ONE_TRACK: {
						String toastText =
								getString(R.string.repeating_all_songs);
						this.setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								toastText);
						break;
					}
					case ALL_TRACKS: {
						String toastText =
								getString(R.string.repeat_is_off);
						this.setRepeatMode(
								Playlist.RepeatMode.OFF,
								toastText);
						break;
					}
					default:
						break;
				}
			}
		}
	}

	private void startRefreshAnimation() {

		// without the menu item yet, remember to start once it exists
		if (null != this.refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(
					this.refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred start, so a menu created later does not start the spinner.
	 */
	void stopRefreshAnimation() {

		if (null != this.refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(
					this.refreshMenuItem, (View) null);
		}

		this.startProgressWhenReady = false;
	}

	private void updatePlaybackUi()
	{
		// Looked up on every call, because onStop drops the reference. Without a seek bar in the
		// layout, nothing below runs.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (this.audioService != null && this.isCurrentPlaylistPlaying())
			{
				this.seekBar.setEnabled(true);

				if (this.audioService.hasCurrentTrack())
				{
					// The bar's range is the track duration as reported by the service, and
					// progress uses the same units as getCurrentPosition.
					int duration = this.audioService.getDuration();
					this.seekBar.setMax(duration);

					// The title is replaced only when the view was dropped, nothing was shown yet,
					// or it reads no_track, so an error or custom text set by the receiver stays.
					if (null == this.trackTitleText || null == this.statusText || this.statusText.equals(getString(R.string.no_track)))
					{
						this.setTrackTitleText(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					duration = this.audioService.getDuration();
					if (duration != -1)
					{
						this.setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						this.setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying())
					{
						// Starts the once-a-second progress loop; the loop stops by itself once
						// playback stops.
						this.seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekbar, int position, boolean changedByUser)
					{
						// Only user drags seek, and only while the service holds this playlist.
						// setProgress calls from the loop and the receiver arrive with
						// changedByUser false.
						if (changedByUser && audioService != null)
						{
							if (Audio512690.this.isCurrentPlaylistPlaying())
							{
								Audio512690.this.audioService.seekTo(position);
							}
							Audio512690.this.setCurrentTimeText(TimeFormat.format(position));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar bar) {}
					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});

				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else
			{
				// Service unbound or on another playlist: controls reset to 0:00 and no_track, the
				// blink stops and the list is redrawn.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTrackTitleText(getString(R.string.no_track));
				this.stopBlink();

                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}

	/* PLAYLIST MANAGER METHODS */

	private void loadPlaylist(long maxAge)
	{
		// Starts the manager's LOAD action for Audio512690_playlist.json with the given maximum
		// age. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
		// receiver start an expand.
		Intent intent = null;

		intent = new Intent("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.action.LOAD",
							(Uri)null,
							this,
							Audio512690_PlaylistManager.class);

		intent.putExtra(
			"com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME",
			"Audio512690_playlist.json"
		);

		intent.putExtra(
			"com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge
		);

		this.startService(intent);
	}

	private void savePlaylist()
	{
		// Publishes the current playlist through setCurrentPlaylist, then starts the SAVE action
		// for the same JSON file that loadPlaylist reads.
		Intent intent = null;

		intent = new Intent("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.action.SAVE",
			(Uri)null,
			this,
			Audio512690_PlaylistManager.class);

		intent.putExtra(
			"com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME",
			"Audio512690_playlist.json"
		);

		// the manager will get it!
		Audio512690_PlaylistManager.setCurrentPlaylist(this.playlist);

		this.startService(intent);
	}


	private void updatePlayPauseButtons(boolean thisPlaylistIsPlaying)
	{
        // show pause only if the playlist is playing and is
        // also current
        thisPlaylistIsPlaying =
            (thisPlaylistIsPlaying == true && this.isCurrentPlaylistPlaying());

		// The buttons are looked up lazily and cached. Exactly one of them is visible after this
		// call.
		if (null == this.playButton)
		{
			this.playButton = (ImageButton)findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (thisPlaylistIsPlaying == true)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == this.pauseButton)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (thisPlaylistIsPlaying == true)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode show the shuffle drawable tinted accentColor. SHUFFLE keeps
	 * the current drawable and tints it themeColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (null != icon) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; the other modes show the plain repeat
	 * drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (null != icon) {
			switch (repeatMode) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.getColor(this,
							R.attr.colorPrimary));
					// This call replaces the filter set just above, so ALL_TRACKS ends tinted
					// themeColor with SRC_IN.
					icon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created with empty text and filled by setText, so one instance serves
			// every message.
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (this.totalTimeText == null)
		{
			this.totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null)
		{
			this.totalTimeText.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeText == null)
		{
			this.currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null)
		{
			this.currentTimeText.setText(timeText);
		}
	}

	private void setTrackTitleText(String titleText)
	{
		// statusText is stored before the view lookup, so the text survives in saved state even
		// without a title view.
		this.statusText = titleText;

		if (trackTitleText == null)
		{
			this.trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleText != null)
		{
			this.trackTitleText.setText(titleText);
		}
	}


	/**
	 * Stops the timer and forces the time text visible, so a blink phase cannot leave it hidden.
	 * Does nothing until currentTimeText has been looked up.
	 */
	private void stopBlink()
	{
		if (null != this.blinkController && null != this.currentTimeText)
		{
			this.blinkController.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cache service maps the name to a path. A null or empty name, or no bound cache service,
	 * counts as absent.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return this.audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Zeroes the bar and the time text, looking up the bar first if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Starts the timer that alternates the time text's visibility; stopBlink ends it.
	 */
	private void startBlink()
	{
		if (null != this.blinkController)
		{
			this.blinkController.start();
		}
	}

	// keeps the current track and state of the service's playlist in the new playlist
	private void updatePlaylistFromService(Playlist newPlaylist)
	{
		// Without a service or a new playlist, nothing happens. A service playlist with a
		// different source makes this return early, and the service keeps its own list. Otherwise
		// the new playlist takes the service's playback state and is installed in the service with
		// start position 0.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// The track is matched only when the service holds a different object from the
				// current playlist; an identical one already shares its state.
				if (!servicePlaylist.isIdentical(this.playlist))
				{
					if (!servicePlaylist.hasSameSource(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentTrack();
					// The service's index is kept while it still names the playing item. Otherwise
					// the playing item is searched for in the new list, first by equality and then
					// by URI. Example: index 2 names a different item, and the playing item sits
					// at 5 in the new list, so 5 is used.
					if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentTrack(index);
					}
				}
				// Runs whenever the service has a playlist, including the identical case.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	private void updateModeIcons()
	{
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev794332.app951614.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
	 * saved modes, reconcile it with the service and refresh the list and icons; LOADED also saves
	 * it back and refreshes the playback controls. NOT_LOADED starts an expand, and
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the playlist to the service unless it holds a different one
				boolean sendToService = !(
						(null == audioService) ||
						(audioService.getPlaylist() != null &&
								false == audioService.getPlaylist().hasSameSource(playlist)));

				// sendToService was computed above against the old playlist, before it is
				// replaced. It is true when the service is bound and either has no playlist or
				// shares that playlist's source.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null playlist from the manager leaves everything unchanged.
				Playlist p = Audio512690_PlaylistManager.getCurrentPlaylist();
				if (null != p) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylistFromService(playlist);
					refreshPlaylistAdapter();

					updateModeIcons();

					savePlaylist();

					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (Audio512690.this.audioService != null &&
							Audio512690.this.isCurrentPlaylistPlaying() &&
							Audio512690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio512690.this.startBlink();
					}
				}
				return;
			}

			// Nothing could be loaded, so the playlist is built from the track arrays instead.
			if ("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio512690.this.expandPlaylist();
				return;
			}

			if ("com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as for LOADED, again taken before the playlist is replaced.
				boolean sendToService = !(
						(null == audioService) ||
						(audioService.getPlaylist() != null &&
								false == audioService.getPlaylist().hasSameSource(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio512690_PlaylistManager.getCurrentPlaylist();
				if (null != p) {
					playlist = p;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylistFromService(playlist);
					refreshPlaylistAdapter();

					updateModeIcons();

					if (sendToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				Audio512690.this.stopRefreshAnimation();
				return;
			}

			// PLAYLIST_SAVED needs no response. ERROR carries a status name; a name outside
			// PlaylistStatus makes valueOf throw IllegalArgumentException, and only
			// ERROR_EXPANDING stops the spinner.
			if (!"com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev794332.app951614.Audio512690.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName =
						intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS");
				if (null != statusName) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							Audio512690.this.stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every broadcast is dropped while the service holds a different playlist or none, so
			// another screen's playback does not change these controls.
			String action = intent.getAction();

            // ignore events that are not about our playlist
            if (Audio512690.this.isCurrentPlaylistPlaying() == false)
            {
                return;
            }

			// STATE_CHANGED carries a PlaybackState name. A missing STATE extra makes valueOf
			// throw NullPointerException, and an unknown name throws IllegalArgumentException.
			if ("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName =
					intent.getStringExtra("com.mivorio.dev794332.app951614.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);

				// Preparing shows the pause button and 0:00. Stopped resets the bar and clears the
				// title unless it reads no_track. Playing rebuilds the whole UI. Paused shows play
				// and blinks the time.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (null != Audio512690.this.audioService)
						{
							Audio512690.this.setTrackTitleText(
									Audio512690.this.audioService.getNowPlayingText());
						}

						Audio512690.this.updatePlayPauseButtons(true);
						Audio512690.this.stopBlink();

						if (null != Audio512690.this.seekBar)
						{
							Audio512690.this.seekBar.setProgress(0);
						}
						Audio512690.this.setCurrentTimeText("0:00");

						break;
					}
					case Stopped:
					{
						Audio512690.this.resetSeekBar();

						Audio512690.this.updatePlayPauseButtons(false);
						Audio512690.this.stopBlink();

						if (Audio512690.this.statusText != null && false == Audio512690.this.statusText.equals(getString(R.string.no_track)))
						{
							Audio512690.this.setTrackTitleText("");
						}
						break;
					}
					case Playing:
					{
						Audio512690.this.updatePlaybackUi();
						Audio512690.this.updatePlayPauseButtons(true);
						Audio512690.this.stopBlink();
						break;
					}
					case Paused:
					{
						Audio512690.this.updatePlayPauseButtons(false);
						Audio512690.this.startBlink();
						break;
					}
					default:
					{
						break;
					}
				}

                // The list is redrawn after every state change.
                RecyclerView.Adapter adapter = Audio512690.this.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position comes from the broadcast, 0 when absent, and is ignored when the
				// seek bar was dropped.
				if (null != Audio512690.this.seekBar)
				{
					int position =
						intent.getIntExtra(
							"com.mivorio.dev794332.app951614.extra.SEEK_POSITION",
							0
						);

					Audio512690.this.seekBar.setProgress(position);
					Audio512690.this.setCurrentTimeText(
						TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped and a title other than
				// no_track is showing, new text is replaced by an empty string.
				String string =
						intent.getStringExtra(
								"com.mivorio.dev794332.app951614.extra.NOW_PLAYING_TEXT"
						);

				if (null == string || string.length() == 0) {
					string = getString(R.string.no_track);
				} else {
					if (Audio512690.this.audioService != null &&
							Audio512690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (null != Audio512690.this.statusText && !Audio512690.this.statusText.equals(getString(R.string.no_track))) {
							string = "";
						}
					}
				}
				Audio512690.this.setTrackTitleText(string);
			}
			else if ("com.mivorio.dev794332.app951614.broadcast.ERROR".equals(action))
			{
				// Error text from the service takes the title slot and is kept in statusText.
				String error =
					intent.getStringExtra(
						"com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE"
					);
				if (null != error)
				{
					Audio512690.this.setTrackTitleText(error);
				}
			}
		}

	}

	// brings the cache states of the playlist items up to date
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute reach the
		 * playlist, services and list through it.
		 */
		Audio512690 activity;

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when a cache state changed and the task was not cancelled.
			Boolean boolResult = (Boolean)result;

			if (isCancelled() == false &&
				boolResult &&
				this.activity.recycler != null)
			{
				RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread. With AudioService bound, it also sets the current item
			// to PLAYING, STREAMING or PAUSED, restarts QUEUED downloads when online, and sets
			// stale PLAYING or STREAMING states to STOPPED. Without the service, only file
			// availability is reconciled.
			Playlist p = this.activity.playlist;
			boolean result = false;

			if (null != p &&
				null != this.activity.audioCacheService)
			{
				boolean storageReady =
					ExternalStorage.isAvailable();

				boolean connected =
					NetworkState.isConnected();

				if (null != this.activity.audioService)
				{
					boolean isCurrentPlaylist =
						this.activity.playlist.hasSameSource(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so no row here counts as current.
					AudioItem currentItem = isCurrentPlaylist ?
						this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					result = false;

					// The loop checks isCancelled on every step, so cancelling in onStop ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem stream = this.activity.playlist.getItem(i);
						if (null != stream)
						{
							String uri = stream.uri;
							boolean isCurrentItem = stream.matches(currentItem);

							if (this.activity.audioCacheService.isTracked(uri))
							{
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								// An available item whose file is gone, or whose storage is
								// unavailable, becomes unavailable. A DOWNLOADED but unavailable
								// item becomes available when its file is present, and falls back
								// to NONE otherwise.
								if (item.available)
								{
									if (!(storageReady && this.activity.isCachedFilePresent(item.filename)))
									{
										this.activity.audioCacheService.setAvailable(uri, false);
										result = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && this.activity.isCachedFilePresent(item.filename))
									{
										this.activity.audioCacheService.setAvailable(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								// This is the state read from the cache item before the calls
								// above changed it.
								CacheItem.CacheState state = item.state;
								if (connected && state == CacheItem.CacheState.QUEUED)
								{
									if (stream.isDownloadable() && !stream.type.isStream())
									{
										this.activity.audioCacheService.download(stream.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem))
								{
									// Example: item 4 still marked PLAYING while the service plays
									// item 7 of this playlist is set to STOPPED.
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current item follows the service. A stopped service leaves its
							// state untouched through continue, and nothing is flagged as changed.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								result = true;
							}
						}
					}
				}
				else
				{
					// Without a bound AudioService, only the file-availability rules above are
					// applied.
					int count = this.activity.playlist.size();
					result = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem stream = this.activity.playlist.getItem(i);
						if (null != stream)
						{
							String uri = stream.uri;
							if (this.activity.audioCacheService.isTracked(uri))
							{
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								// Present files on an available item need no change. Otherwise the
								// item is marked unavailable, and the list is flagged for a
								// redraw.
								if (item.available)
								{
									if (storageReady && this.activity.isCachedFilePresent(item.filename))
									{
										continue;
									}
									this.activity.audioCacheService.setAvailable(uri, false);
								}
								else
								{
									// Only DOWNLOADED items that are not available are
									// reconsidered; every other state is skipped.
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && this.activity.isCachedFilePresent(item.filename))
									{
										this.activity.audioCacheService.setAvailable(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
