/*
 * Drives an audio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous requests to a bound
 * AudioService as action intents. Playback news comes back as local broadcasts, which
 * AudioServiceReceiver turns into seek bar, time label, title and button updates. Expandable
 * playlists are loaded, expanded and saved by Audio534077_PlaylistManager, and
 * PlaylistManagerReceiver picks the result up from the manager's static current playlist. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the shown and the service
 * playlists, while onStart and onStop pair up binding and receiver registration.
 */
package com.mivorio.dev794332.app951614;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * This activity plays audio.
 */
public class Audio534077 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Set in onCreate, which runs before onStart registers the three receivers through it and
     * onStop unregisters them. Broadcasts sent through it stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while that action is in the options menu. startRefreshAnimation
     * and stopRefreshAnimation swap its action view. It is null before the menu is built and after
     * onCreateOptionsMenu removes the action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the menu existed. onCreateOptionsMenu
     * starts the spinner when this is true, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays hold dynamically expandable entries. It decides whether
     * the playlist comes from Audio534077_PlaylistManager (load, expand, save) or is built at once
     * from resources in onCreate. onRestart and onStop also act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so manual expansion is offered
     * only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The list shown on screen. It can be replaced by the service's own instance in
     * onServiceConnected when both share a source, or by the manager's playlist when a load or
     * expansion finishes, so references to it should not be kept across those events.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding turns true as soon as bindService is called, and serviceBound turns true when
     * onServiceConnected runs. onStart checks both so that it binds at most once per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These views are looked up lazily with findViewById. onStop and playTrack clear some of them
     * so that the helpers look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts as a fixed ARGB value and is replaced by applyToolbarColors with the toolbar theme
     * tint or a swatch color. It tints play, pause, prev, next, the time and title labels, and the
     * shuffle and repeat icons while those modes are on.
     */
    private int themeColor = -536870913;
    /**
     * Dimmed form of themeColor, taken from the toolbar theme. It tints the shuffle and repeat
     * icons while those modes are off.
     */
    private int accentColor = -536870913;
    /**
     * Last non-white window color from onToolbarSwatchReady, painted as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Phase flag for blinkTask. Each tick applies the current value to the time label and then
     * flips it.
     */
    private boolean timeLabelVisible = false;
    /**
     * Last text written by setTrackTitle. It is kept in saved state and compared with the no_track
     * string to decide whether the title should be refreshed or blanked.
     */
    private String statusText;
    /**
     * Reused by showToast, so a quick series of mode changes replaces the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * One instance shared by every instance of this activity. isParentReachable queries it with
     * the "material" tag.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. refreshAdapter or onServiceConnected
     * resets it to -1, but only once a playlist and a service reference both exist.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the list position of a set-as-sound
     * request that waits on a permission. Both are -1 when nothing waits. Every cancel or deny
     * path resets the pair together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 and then clears it.
     * refreshAdapter does so only if the service is stopped, or paused on another playlist.
     */
    private boolean playlistPending;
    private static boolean sharedFlag = true;

    /**
     * Filled by cacheServiceConnection. While audioCacheService is null, the context menu cache
     * actions fall back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private CacheConnectionHolder cacheHolder;
    /**
     * onStop cancels and drops it. PlaylistCacheTask reads the activity's playlist and both
     * services from its worker thread.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Icon index from AppInfo, fetched in onCreate while it is -1. It is used to get the app label
     * for the default share text.
     */
    int themeIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created with the activity on the main thread, so runnables that metadata callbacks post to
     * it run on the UI thread, where dialogs may be removed and shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Set while the activity hands state over for a configuration change; onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with an
     * icon or removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * These four gate both the context menu entries and their handlers. The ringtone entry also
     * needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * @return The event name for analytics.
     */
    private static String getEventName() {
        // Lowercases the word and adds a fixed suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing this activity and the "material" tag.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Parent class names come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is a list activity
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534077_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, restores saved dialog and refresh state, and then sets up the
     * playlist. If the manager is idle, an expandable playlist is requested from it and a fixed
     * one is built at once from resources. If the manager is already busy, no load starts here,
     * and the result arrives later through PlaylistManagerReceiver after onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534077_activity_title);

        // Always inflate the controls so we can manage them
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 leaves the inflated root with whatever id its own layout gives
            // it.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(ViewStub.GONE);
            }
        }

        // The null checks keep views found earlier. Each control that exists gets this activity as
        // its click listener, and onClick tells them apart by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so item updates avoid
        // a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getIconId(this);
        }

        // Becomes true when a metadata lookup was in flight at save time. Together with
        // showingTrackInfo it blocks the forced reload below, so the interrupted dialog flow is
        // not disturbed by a fresh list.
        boolean resumed = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState. A renamed key silently
            // yields false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                resumed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the visible title only when one was saved. setTrackTitle also stores it
            // again in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not take the
        // AutoPlayTrack extra again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        boolean forceReload = false;
		playlistPending = false;
        // If the manager is idle, this activity starts the work itself. Otherwise it only restores
        // flags and waits for the running manager to broadcast its result.
        if (!Audio534077_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager is not running so we can load & expand ourselves.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534077_track_types, R.array.Audio534077_track_files);
            if (playlistExpandable) {
                // This playlist has dynamically expandable playlist items.
                if (!showingTrackInfo && !resumed) {
                    // A forced reload passes a max age of 0, so any saved playlist counts as too
                    // old. Otherwise a saved playlist up to DateUtils.DAY_IN_MILLIS (86,400,000
                    // ms) old is accepted. Example: a fresh start with no info dialog pending
                    // loads with age 0.
                    forceReload = true;
                }
			    needRefreshAction = true;
			    loadPlaylist(forceReload ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Non-expandable case: the playlist is built at once from the track file, title,
                // description and type arrays, with the saved shuffle and repeat modes, and shown
                // straight away. It is not sent to the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name string is given to the builder in expandPlaylist.
                builder.name = "Audio534077/playlist_951614_794332_534077";
                builder = builder.addTracks(this, R.array.Audio534077_track_files, R.array.Audio534077_track_titles, R.array.Audio534077_track_descriptions, R.array.Audio534077_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the saved flags are kept; only a fresh start recomputes them. If the
            // manager is expanding, the spinner is requested, and it waits for the menu if the
            // menu is not built yet.
            if (savedInstanceState == null) {
			    playlistExpandable = Playlist.isExpandable(this, R.array.Audio534077_track_types, R.array.Audio534077_track_files);
			    needRefreshAction = playlistExpandable;
            }
            if (Audio534077_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadContentAd(this, adLayout);

        // A null display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing WHITE makes applyToolbarColors take the tint from the toolbar theme attribute
        // instead of a given color.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * A non-white argument becomes themeColor directly. White means the color is taken from the
     * toolbar theme, and if no theme resource resolves, the previous themeColor stays. accentColor
     * is the theme's dimmed tint of themeColor when the theme resolves, and otherwise equals
     * themeColor. Every control that exists is then retinted.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor != Color.WHITE) {
            themeColor = defaultColor;
        } else {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTint(ThemeUtils.loadTheme(this, resId));
            }
        }

        accentColor = themeColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getDimmedTint(ThemeUtils.loadTheme(this, resId), themeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color. Shuffle and repeat start in
        // accentColor, and updateShuffleIcon and updateRepeatIcon switch them to themeColor while
        // a mode is on.
        final ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        final TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(themeColor);
        }
        final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(themeColor);
        }
    }

    /**
     * A white window color leaves the control bar background alone. The toolbarColor parameter
     * shadows the field, so the final call passes the callback's toolbar color rather than the
     * stored window color.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int toolbarColor) {
        if (windowColor != Color.WHITE) {
            this.toolbarColor = windowColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Binds at most once per start. The START action and player type 0 reach the service with
        // the bind intent, and BIND_AUTO_CREATE creates the service if it is not running.
        // playServiceConnection fills audioService later.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev794332.app951614.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
            bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // all three and nulls them, so a start and stop pair never registers one twice.
        if (audioServiceReceiver == null) {
            // State, text, position, track and error broadcasts all go to AudioServiceReceiver,
            // which ignores them unless the service is playing the shown playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On first start audioService is still null, so this shows the idle state.
        // onServiceConnected runs it again once the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react here. An EXPANDED manager status starts another expansion
     * through expandPlaylist. SAVED reloads the file with the one-day age limit. Any other status
     * leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        // Resuming after onStop().
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio534077_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Display dynamic playlist expanded by PlaylistManager
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Validate playlist for one day without expanding
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground,
     * which is what refreshAdapter restores later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expansion started by expandPlaylist asks the manager to save afterwards, so
            // saving here is skipped while the manager is saving or expanding.
            if (!Audio534077_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the worker, and a cancelled AsyncTask does not run
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind is undone whether or not the connection has reported in, and both flags are
        // cleared together. This lets the next onStart bind again. If serviceBinding stayed true,
        // onStart would never call bindService again.
        if (serviceBound || serviceBinding) {
            unbindService(playServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With these cleared, setTrackTitle looks the title view up again. A null titleView also
        // makes the next refreshPlaybackUi reload the title from the service.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request is not carried into the next
        // menu.
        stopRefreshAnimation();
    }

    /**
     * Cancels a metadata lookup still in flight, drops the pending item and the service reference,
     * and stops the blink timer before the base class tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTask.stop();

        super.onDestroy();
    }

    /**
     * Marks that this instance is handing state over for a configuration change; onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset of an open info dialog is read
     * from its ScrollView at this point, because the dialog view is rebuilt after recreation and
     * onPrepareDialog scrolls back to the stored offset.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a lookup is pending. onCreate treats its presence as an interrupted
        // lookup.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and to save it to the
     * JSON file afterwards. The manager first receives, through the static setCurrentPlaylist, a
     * builder playlist with no tracks added that carries this activity's name, modes and class
     * name, so the static must be set before the service starts. Completion arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534077_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio534077/playlist_951614_794332_534077";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist mgrPlaylist = builder.build();
        Audio534077_PlaylistManager.setCurrentPlaylist(mgrPlaylist);

        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534077_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534077_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534077_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534077_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio534077_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        // Shows the spinner now, or marks it to start in onCreateOptionsMenu if the menu is not
        // built yet.
        startRefreshAnimation();
    }

    /**
     * Show list of available items in the default order.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist. It then scrolls to
        // the saved index and starts the auto-play track, or track 0 when playlistPending is set.
        // It starts playback only if the service is stopped, or paused on a different playlist, so
        // a playing service is left alone. Without a service reference, autoPlayTrack and
        // playlistPending stay set for onServiceConnected.
        if (recyclerView == null) return;

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio534077);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index written by savePlaybackState, or 0 if none is stored. Example: a stored 12
            // scrolls row 12 into view.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Example: with the service paused on another playlist and autoPlayTrack 3,
                    // track 3 plays. With the service playing anything, nothing starts, but
                    // autoPlayTrack is still reset to -1.
                    boolean differentPlaylist = !playlist.hasSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (playlistPending) {
                    boolean differentPlaylist = !playlist.hasSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                        playTrack(0);
                    }
                }
                playlistPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adjusts the inflated menu. Share is pinned with an icon or removed, and refresh is kept only
     * when needRefreshAction is set. A spinner requested before the menu existed starts here,
     * because refreshMenuItem is only now available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the saved modes. Any
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the ids it handles and passes the rest to the base class. The shuffle
     * entries leave handled false, so after changing the mode they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only ever shows the no_current_track toast.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.refresh:
                // Allow manually fetching the playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // Repeat entries act only when a playlist exists. setRepeatMode also updates the
                // service, the icon and the preference, and the null message means no toast is
                // shown.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                // The share text is chosen in this order. First comes the service's now-playing
                // text, unless it equals no_track, followed by the item URI when the item shows
                // it. Next comes the selected track of the shown playlist, and last a generic line
                // with the app label. Example: now playing "Song A" with a shown URI gives the
                // listening_to text for Song A, a space and the URI.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Share current track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentTrack() != -1) {
                    // Share selected track
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = getListeningText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, themeIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service start carrying the service's own stop action.
                    // Without a service reference, the item is still marked handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist has the same source as the shown one. Prev and next
     * routing, the play or pause button choice, seek bar updates and every AudioServiceReceiver
     * action depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu. The group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasPhoneService returns false only when the phone type is NONE, so tablets without a
            // radio get no ringtone entry.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the position from the item id and the action from the group id. Sound entries first
     * make sure system settings are writable and then external storage, chaining dialogs and
     * permission callbacks. Groups 11 to 19 act on the cache and playback directly. Any group
     * handled here returns true, while unknown groups and id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        AudioItem audioItem;
        if (position != -1) {
            Intent intent = null;
            boolean updated = false;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // If settings are writable, the storage permission step runs now.
                        // Otherwise the settings screen opens first, and onActivityResult resumes
                        // with ensureStoragePermission.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // If the item or playlist lookup fails, a toast is shown and intent stays
                    // null, so nothing is started.
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = getListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the row's item and shows dialog 3, the progress dialog. onPrepareDialog
                // starts the metadata task, which ends in dialog 2 or in removing dialog 3.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play: for a downloadable non-stream item, a PendingIntent that
                // starts AudioService with PLAY for this index is given to the cache service,
                // either by a direct call or through a DOWNLOAD intent. Separate request codes
                // from IdGenerator keep the play and load PendingIntents distinct, so neither
                // replaces the other.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isStream()) {
                                String trackTitle = audioItem.title;
                                int playRequestCode = IdGenerator.nextId();

                                Intent playIntent = new Intent("com.mivorio.dev794332.app951614.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);

                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_MANAGER_PREFIX", Audio534077_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev794332.app951614.extra.TITLE", trackTitle);
                                }
                                // The play intent also carries a PendingIntent for the manager's
                                // load intent for the playlist JSON file.
                                Intent loadIntent = Audio534077_PlaylistManager.createLoadIntent(this, "Audio534077_playlist.json");
                                playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // Play track when download successful
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(
                                                audioItem.uri,
                                                false,
                                                true,
                                                playPendingIntent);
                                    }
                                    else {
                                        intent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Background download without autoplay, again only for downloadable non-stream
                // items.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isStream()) {
                                // Download item in background
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a cache service reference; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here and stop in group 17 act only when the row is the current track of
                // the playlist the service is playing. Both reset the service's startPosition to 0
                // and turn position restore off before sending the action.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentTrack(position);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentTrack(position);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // Resets progress to 0. For the current track the service seeks to 0 and the
                    // cache records 0. For other rows only the cache record changes, and only when
                    // a cache service exists. The list is redrawn only if something changed.
                    int progress = 0;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && playlist.isCurrentTrack(position);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(progress);
                            // Update cache/status with new position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUriAt(position),
                                        progress);
                            }
                            updated = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUriAt(position),
                                    progress);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy, by direct call when the cache service is held and
                    // by a DELETE intent otherwise.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete cache item
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the same as the sound types used by the context menu groups,
        // and the position comes from pendingRequestArg. An empty grantResults array counts as
        // denied. The pending pair is reset for every code, including codes handed to the base
        // class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Records the pending request, then takes one of three routes. If writing to storage is
     * already granted, setAsSound runs at once. If a rationale is due, a dialog explains first and
     * its OK asks the system. Otherwise the system is asked directly, and
     * onRequestPermissionsResult finishes with the same code. A granted code outside 1 to 3 does
     * nothing but still resets the pair.
     */
    private void ensureStoragePermission(final int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingRequestArg = argument;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            // OK uses the pendingRequestCode field rather than the requestCode
                            // parameter, so it asks for whatever request is pending when the user
                            // taps.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result is handled by onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio534077.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
                return;
            }
            else {
                // The result is handled by the onRequestPermissionsResult override.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsSound(argument, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(argument, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(argument, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
     * back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(
            String promptString,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(promptString)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Keeps the same pending bookkeeping as ensureStoragePermission, but OK opens the system
     * screen for modifying system settings for this package. Request code 50 is the one
     * onActivityResult looks for.
     */
    private void requestSettingsPermission(final int requestCode, int argument) {
        pendingRequestCode = requestCode;
        pendingRequestArg = argument;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result is handled by onActivityResult.
                        Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        localIntent.setData(Uri.parse("package:com.mivorio.dev794332.app951614"));
                        startActivityForResult(localIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before Build.VERSION_CODES.M the permission is granted at install, so true is returned. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Saved and restored under the LastBad7Html key. isNewTrack treats a URI equal to it as not
     * new, which sends that stream straight to empty info without a live lookup.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before dialog 3 shows and cleared when a
     * result or error comes back, so its presence in saved state means a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts shown by dialog 2. Any field that is null or empty hides its heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when results are ready until the info dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running metadata task, kept so that cancelling the progress dialog and onDestroy can
     * stop it.
     */
    InfoLoadTask trackInfoTask;

    /**
     * May be called from a task callback, so the UI work is posted to handler. The posted code
     * removes the progress dialog, fills the info fields and shows dialog 2. With non-empty live
     * info, the song title follows the item title after two line separators, e.g. "Radio", a blank
     * line, then "Live Song", and a status block is built from the listener counts and bitrate.
     */
    void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        String status = getString(info.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        trackInfoShoutcast = status + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null URI is never new. Any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewTrack(String uri) {
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Managed dialogs. Dialog 2 is the track info view, built once and refilled by onPrepareDialog
     * on every show. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     * removeDialog(3) is used rather than dismiss, so the next showDialog(3) builds a new
     * instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only while a task runs. With no task, cancelling
                        // simply closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, copies the stored texts into the view and hides each empty section. For dialog
     * 3, starts the lookup: streams get a LiveTrackInfoTask unless isNewTrack says otherwise,
     * assets get an AssetInfoTask on an opened descriptor, and other files get a FileMetadataTask.
     * Each outcome handled here ends in loadTrackInfo or in removing dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, shoutcast and description sections share one show or
                // hide pattern. loadTrackInfo always sets artist, album and year to empty, so
                // those sections show only when restored state filled them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // trackInfoScrollY is 0 for a fresh lookup and the saved offset after
                        // recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Copied into a final local so the callbacks keep this item even if pendingTrackItem
            // changes before they run.
            final AudioItem metadataItem = pendingTrackItem;
            if (metadataItem != null) {
                if (metadataItem.type.isStream()) {
                    if (isNewTrack(metadataItem.uri)) {
                        pendingTrackItem = metadataItem;
                        final LiveTrackInfoTask.OnLiveDataLoadListener shoutcastInfoListener = new LiveTrackInfoTask.OnLiveDataLoadListener() {
                            @Override
                            public void onLoadFinished(ShoutcastInfo info, AudioItem item) {
                                if (info != null) {
                                    // A streamStatus of -1 is treated like a null result. Both
                                    // give empty info, so the dialog shows only the item's own
                                    // title and description.
                                    if (info.streamStatus != -1) {
                                        loadTrackInfo(metadataItem, info);
                                    } else {
                                        loadTrackInfo(metadataItem, ShoutcastInfo.empty());
                                    }
                                } else {
                                    loadTrackInfo(metadataItem, ShoutcastInfo.empty());
                                }
                            }

                            @Override
                            public void onLoadError(AudioItem item) {
                                onLoadFinished(null, item);
                            }
                        };
                        LiveTrackInfoTask liveTask = new LiveTrackInfoTask(shoutcastInfoListener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[] {
                            metadataItem.uri
                        });
                    } else {
                        loadTrackInfo(metadataItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = metadataItem;

                    FileMetadataTask.OnMetadataLoadListener mediaInfoListener = new FileMetadataTask.OnMetadataLoadListener() {
                        @Override
                        public void onLoadFinished(MediaMetadataRetriever retriever, AudioItem item) {
                            // The retriever is released at once. Only the fact that loading
                            // succeeded is passed on, which matches loadTrackInfo leaving artist,
                            // album and year empty.
                            FileMetadataTask.release(retriever);
                            onInfoDone(metadataItem);
                        }

                        @Override
                        public void onLoadError(AudioItem item) {
                            onInfoDone(null);
                        }

                        public void onInfoDone(AudioItem item) {
                            if (item != null) {
                                loadTrackInfo(metadataItem, ShoutcastInfo.empty());
                            }
                            else {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // The message names the item's URI through the
                                            // invalid_file_format string.
                                            Toast errorToast = Toast.makeText(Audio534077.this, getString(R.string.invalid_file_format, metadataItem.uri), Toast.LENGTH_LONG);
                                            errorToast.show();
                                        }
                                    });
                                }
                            }
                        }
                    };

                    if (metadataItem.isAsset()) {
                        // Get metadata for an asset.
                        AssetInfoTask assetTask = new AssetInfoTask(mediaInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = metadataItem.uri;
                            // Asset paths are resolved under the playlist's assetFolder when one
                            // is set. Example: folder "sounds" and uri "a.mp3" open
                            // "sounds/a.mp3".
                            String assetPath = playlist != null ? playlist.assetFolder : null;
                            if (assetPath != null && !"".equals(assetPath)) {
                                filePath =  assetPath + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup ends with no message. The
                            // task and item are cleared and the progress dialog is removed through
                            // the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get metadata for a file
                        FileMetadataTask fileTask = new FileMetadataTask(mediaInfoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{metadataItem.uri});
                    }
                }
            }
            else {
                // No pending item. The removal is posted, so it runs after this prepare call
                // returns rather than during the dialog's own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. The result code is ignored, and
        // canWriteSettings is asked again. If writing is allowed and a request is pending, the
        // storage step follows; otherwise the pending pair is reset.
        if (requestCode == 50) {
            // Came back from settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes a phone is present unless TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Checks in order that external storage is mounted, the playlist exists, the position gives an
     * item, the item is not a stream, and, for ringtones, that a phone radio exists. Each failed
     * check shows its own toast. On success SetRingtoneService receives the item, the playlist's
     * asset folder and the RingtoneManager type, and it answers through SetRingtoneReceiver.
     */
    private void setAsSound(int position, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isStream()) {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                        }

                        Intent playIntent = new Intent(this, SetRingtoneService.class);
                        playIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_ITEM", item);
                        playIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        playIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(playIntent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types that setAsSound uses have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share line. The title comes first, then album, artist and year in parentheses in
     * that order, joined by ", " with empty ones left out, and then a space and the URI when the
     * item shows it. Without a title only the URI is used. Example: title "Song", artist "Band",
     * year "1999", no album gives "Song (Band, 1999)". A null item still yields the listening_to
     * text with an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.showsUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }

                listeningTo = title;
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Handles the playback control buttons.
     * @param v The button view.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Play, pause and stop go to the service as start intents
        // carrying its action strings. Prev and next go to the service only while it plays the
        // shown playlist; otherwise they just move this playlist's current track and redraw the
        // list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // each with a toast.
        if (v != null) {
            int resourceId = v.getId();
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    // Play hands the shown playlist to the service and starts at its current
                    // track, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrack() : 0);
                    playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

		            getEventName();
		            getActivityTitleForAnalytics();
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (resourceId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                // Shuffle button is a toggle on the control bar
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat) {
                // Repeat button cycles through the repeat modes
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The stored name wins, and a missing entry defaults to SEQUENTIAL. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned. A stored string that
     * names no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Turns shuffle off/on and writes the setting to shared preferences
     * @param mode The shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeString) {
        // Turning shuffle on reshuffles the shown playlist. The service's playlist is reshuffled
        // only when its order differs from the shown one, so when both fields hold the same
        // instance, as after onServiceConnected adopts it, that list is shuffled once, not twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playingDifferentList = true;
                if (playlist != null) {
                    playingDifferentList = !(serviceList.hasSameOrder(playlist));
                }
                if (playingDifferentList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (modeString != null && modeString.length() > 0) {
            showToast(modeString);
        }
    }

    /**
     * Mirrors getShuffleMode for REPEAT_MODE, with OFF as the default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Updates the service, the shown playlist, the icon and the REPEAT_MODE preference, in that
     * order. A null or empty modeString suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeString != null && modeString.length() > 0) {
            showToast(modeString);
        }
    }

    /**
     * Named preferences, so the modes are shared with other screens that open the same file.
     * savePlaybackState uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev794332.app951614.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state name and current track. The commit is synchronous.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Can't show refresh animation in menu until that is ready.
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the JSON file, accepted only if no older than maxAgeMillis. The
     * answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
     * answers with an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.action.LOAD", null, this, Audio534077_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio534077_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * The manager reads the playlist from its static slot, so the slot is set before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.action.SAVE", null, this, Audio534077_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio534077_playlist.json");
        Audio534077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     * @param playing Whether the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service plays and its playlist is the shown one. Otherwise
        // play shows, so a different playlist playing elsewhere still offers play here.
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }

        return;
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle drawable in accentColor. SHUFFLE keeps the
     * current drawable and switches it to themeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
     * drawable, told apart by themeColor or accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so ALL_TRACKS ends up in
                    // themeColor.
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both time setters look their view up once and keep it; with no view in the layout the text
     * is simply not shown.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no view is found, so the title still reaches saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each tick shows or hides the time label according to timeLabelVisible and then flips it.
     * With no currentTimeView a tick does nothing, and the phase does not flip either.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the current time label
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Stops blinking and forces the label visible. Nothing happens until currentTimeView has been
     * looked up.
     */
    private void showTimeLabel() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Defines interactions with the audio service.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the UI and starts blinking if the shown
        // playlist is paused. If the service already holds a non-empty playlist from the same
        // source, the activity adopts that instance so both share one current track. If the
        // service's playlist is null or empty, the service gets the activity's playlist. A waiting
        // auto-play or pending start then runs, and the mode icons are refreshed.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // audioService may still be null after this line; each later step checks it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            reportSeekBarState();

            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Blink the time label while paused
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Playlist was loaded before service connected
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.hasSameSource(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        shouldRefreshCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Give the service this activity's playlist if it has none.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                shouldRefreshCache();

                // Unlike refreshAdapter, these calls start playback without checking whether the
                // service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls selectCache with the shared cache file and then mergeCache with this
     * screen's file. On disconnect it drops cacheHolder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio534077_cache.dat");
            shouldRefreshCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHolder = null;
            shouldRefreshCache();
        }
    };

    /**
	 * Starts playing given track.
	 *
	 * @param position The index of the track to play.
	 */
	private void playTrack(int position) {
		// The current track is set even when the row cannot be read or no service is held. The
		// service request needs both an adapter item at that position and a service reference.
		if (playlist != null) {
			playlist.setCurrentTrack(position);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setRestorePosition(false);
		    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    playIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", position);
		    startService(playIntent);

		    // Title view is looked up again on the next update
		    titleView = null;

            // If the connection has dropped but the reference remains, the play intent is used to
            // bind again, and the UI refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
	}

    /**
     * When the service plays the shown playlist, the bar takes its max and progress from duration
     * and position, where -1 is read as unknown and shown as 0:00. The title comes from the
     * service if none is shown, a one-second tick starts while playing, and a seek listener is
     * set. Otherwise the bar is disabled, reset to 0:00 with the no_track title, and the list is
     * redrawn. Without a seek bar in the layout, nothing changes.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is known or it still reads no_track, so
                    // a title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself every 1000 ms for as long as the service
                        // reports playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls from the timer and the broadcasts also reach this
                        // listener, but with fromUser false, so only user drags seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the bar and label to the service position in milliseconds and reposts itself after
     * 1000 ms while playing. The chain ends when playback stops or the service reference is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    reportSeekBarState();
                }
            }
        }
    };

    /**
     * True only with a cache service, a non-empty file name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the loaded playlist to the service, carrying over the service's current track.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign playlist first, so this.playlist and loadedPlaylist are the same object
        // here. When the service's list differs but has the same source, its current index is kept
        // if that index still holds the service's current item. Otherwise the item is searched in
        // the loaded list by equality and then by URI. Example: service index -1 with its current
        // item found at 6 makes 6 current. A service list from another source returns early, and
        // the loaded list is not handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.hasSameSource(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentTrack();
                    if (index == -1 || !AudioItem.equal(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentTrack(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Hooks whose results are not used.
    private static boolean reportPlaybackRefresh() {
        return true;
    }

    private static boolean reportSeekBarState() {
        return false;
    }

    private static boolean reportNowPlayingChange() {
        return true;
    }

    private static boolean shouldRefreshCache() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs once over the activity's playlist on a worker thread, matching the cache service's
     * records to files on disk and to what the audio service is doing. It returns true when any
     * record changed, so that onPostExecute redraws the list. It reads everything through its
     * activity field, which must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio534077 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // cachingEnabled gates every file check. The value named wifiOnly comes from
                // ExternalStorage.isWritable and gates starting QUEUED downloads.
                boolean cachingEnabled = ExternalStorage.isAvailable();
                boolean wifiOnly = ExternalStorage.isWritable();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem currentCacheItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = activity.playlist.size(); i < count;  i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean audioServiceItem = item.matches(currentCacheItem);
                            // For a tracked URI: an available record whose file is gone is marked
                            // unavailable. A DOWNLOADED record that is unavailable becomes
                            // available if its file exists, and NONE if not. Example: DOWNLOADED
                            // with the file present calls setAvailable(url, true) and sets
                            // refresh.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    // Verify the cached file still exists.
                                    boolean available = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!available) {
                                        activity.audioCacheService.setAvailable(url, false);

                                        refresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filename);
                                        if (available) {
                                            activity.audioCacheService.setAvailable(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                                // Check for background download.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading when they are downloadable and
                                // not streams. PLAYING or STREAMING records become STOPPED unless
                                // the row is the service's current item on this playlist.
                                if (wifiOnly && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isStream()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !audioServiceItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // For the service's current row on this playlist, playing sets
                            // STREAMING or PLAYING by isStreaming, and paused sets PAUSED.
                            if (samePlaylist) {
                                // Check for streaming or playing state.
                                if (audioServiceItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        refresh = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run.
                    for (int i = 0, count = activity.playlist.size(); i < count;  i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.available) {
                                    // Verify the cached file still exists.
                                    boolean available = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filename);
                                    if (!available) {
                                        activity.audioCacheService.setAvailable(url, false);

                                        refresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = cachingEnabled && activity.isCachedFileAvailable(cacheItem.filename);
                                        if (available) {
                                            activity.audioCacheService.setAvailable(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return refresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds. A cancelled task, a
            // false result or a missing list view leaves the list alone.
            boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's static playlist,
     * put back the saved modes, sync the service and rebuild the list. LOADED then also saves and
     * refreshes the playback UI, while EXPANDED stops the spinner. NOT_LOADED starts an expansion,
     * and only an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Invoked on the main thread when a playlist manager broadcast is received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it is checked against the previous
                // list. It is true when the service has no playlist or one from the same source,
                // and then the service receives the new list.
                boolean playlistChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio534077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving also puts this list back in the manager's static slot.
                    savePlaylist();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
		                audioService.startPosition = 0;
                    }

                    reportPlaybackRefresh();
                    refreshPlaybackUi();
                    reportSeekBarState();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                    shouldRefreshCache();
                }
            }
            else if ("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio534077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
		                audioService.startPosition = 0;
                    }
                    shouldRefreshCache();
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app951614.Audio534077.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorTypeString = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS");
                if (errorTypeString != null) {
                    // valueOf throws for a status name PlaylistStatus does not define.
                    PlaylistStatus errorType = PlaylistStatus.valueOf(errorTypeString);
                    switch (errorType) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI changes, but only while the service plays the shown
     * playlist. Broadcasts about any other playlist are dropped before any action is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Invoked on the main thread when an audio service broadcast is received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws on an unknown
                // name and on null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // A new track is being prepared, so the pause button shows and the label stays
                    // steady at 0:00 until positions arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink the time label while paused
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Resets the bar and time. A real title is blanked, while the no_track text is
                    // kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi rereads duration and position and starts the one-second
                    // tick again.
                    case Playing:
                        reportPlaybackRefresh();
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        showTimeLabel();
                        break;
                }

				// Rows are redrawn after every state change, whatever the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED".equals(action)) {
		        if (seekBar != null) {
					// Position in milliseconds, 0 if the extra is absent.
					int positionMs = intent.getIntExtra("com.mivorio.dev794332.app951614.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(positionMs);
	                setCurrentTimeText(TimeFormat.format(positionMs));
				} else {
					reportSeekBarState();
				}
            } else if ("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				reportNowPlayingChange();
				String notificationText = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped and a real title shown,
                // the new text is blanked instead. Example: stopped service, title "Song A",
                // incoming "Song B" gives an empty title.
                if (notificationText == null || notificationText.length() == 0) {
                    notificationText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                notificationText = "";
                            }
                        }
                    }
                }
                setTrackTitle(notificationText);
			} else if ("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev794332.app951614.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            shouldRefreshCache();
        }
    }

    /**
     * Registered in onStart for the set and error actions of the ringtone service; neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
