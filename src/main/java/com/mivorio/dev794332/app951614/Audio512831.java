/*
 * Shows one playlist in a RecyclerView above a bar of player controls, and drives a bound
 * AudioService through start intents and direct calls. The playlist is either built at once from
 * resource arrays or, when the tracks can be expanded, requested from Audio512831_PlaylistManager.
 * That manager answers by local broadcast, and PlaylistManagerReceiver swaps the new list in and
 * hands it to the service. onStart binds the player and registers three receivers, and onStop
 * unbinds them and asks the manager to save the list. The playlist, audioService and cacheService
 * fields are state shared by the controls, the menus, the receivers and CacheSyncTask. A long
 * press on a track opens a per-track menu that can set it as a ringtone, notification or alarm
 * sound after a permission round trip, cache it, share it or show its details in a dialog.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import com.mivorio.dev794332.app951614.AudioService.PlaybackState;
import com.mivorio.dev794332.app951614.CacheItem.CacheState;
import com.mivorio.dev794332.app951614.Playlist.RepeatMode;
import com.mivorio.dev794332.app951614.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a playlist.
 */
public class Audio512831 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set in onCreate; all three receivers are registered and unregistered through it, so they
     * hear only broadcasts sent through the app's LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Kept so that onStop can cancel a running CacheSyncTask, with interruption, and drop the
     * reference.
     */
    private CacheSyncTask playlistTask;

    /**
     * Set by cacheConnection; wherever cacheService is null, the context-menu actions send start
     * intents to AudioCacheService instead of calling it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connect, it takes the service from the binder's reference and calls selectCache and then
     * mergeCache with two cache file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder is assumed to be a ServiceBinder; a binder of any other type would make
            // this cast throw ClassCastException.
            cacheService = (AudioCacheService)binder.serviceReference.get();

            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio512831_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Only cacheBound and cacheHolder are reset here; cacheService keeps its last value.
            cacheHolder = null;
        }
    };

    // Music player
    private boolean serviceBound = false;
    /**
     * serviceBound turns true only once playerConnection connects, while bindRequested is set as
     * soon as bindService is called. onStart checks both so it doesn't bind twice, and onStop
     * unbinds if either is set, which covers a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Null until playerConnection connects and again after onDestroy; nearly every use checks for
     * null first.
     */
    private AudioService audioService;
    /**
     * The receivers are created in onStart and set back to null in onStop, so a null field means
     * the receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set to false in onCreate. When true, whichever of refreshPlaylistView and onServiceConnected
     * first sees both the playlist and the service plays track 0 and clears the flag.
     */
    private boolean resumePending;

    /**
     * Created with the activity, so it posts to the thread that built the activity; the track-info
     * results are posted through it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Index taken from the "AutoPlayTrack" extra on a fresh start; -1 means there is nothing to
     * auto-play. It is reset to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 means not yet set; onCreate then fills it from AppInfo.getIconId, and the share paths
     * pass it to AppInfo.getLabel.
     */
    int accentColor = -1;

    /**
     * Holds the last swatch color that was not white; it paints the background of the controls
     * bar.
     */
    private int backgroundColor;

    /**
     * Starts as STREAM and is read again from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    // Context menu groups
    private static final int CTX_ORDER_RINGTONE = 1;
    /**
     * These values are menu group ids. onCreateItemContextMenu adds items with them, and
     * onContextItemSelected switches on item.getGroupId(), so each must stay unique. The track
     * position travels as the item id.
     */
    private static final int CTX_ORDER_NOTIFICATION = 2;
    private static final int CTX_ORDER_ALARM = 3;
    private static final int CTX_ORDER_SHARE = 4;
    private static final int CTX_ORDER_TRACK_INFO = 6;
    private static final int CTX_ORDER_CACHE = 11;
    private static final int CTX_ORDER_DOWNLOAD = 12;
    private static final int CTX_ORDER_STOP_DOWNLOAD = 13;
    private static final int CTX_ORDER_PLAY = 14;
    private static final int CTX_ORDER_SEEK_START_MANUAL = 15;
    private static final int CTX_ORDER_RESUME = 16;
    private static final int CTX_ORDER_STOP = 17;
    private static final int CTX_ORDER_PROGRESS = 18;
    private static final int CTX_ORDER_DELETE_CACHED = 19;

    /**
     * Delegates to the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the name at run time: "Audio".toLowerCase() gives "audio", and appending "_event"
     * gives "audio_event".
     */
    @SuppressWarnings("MagicCharacter")
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The string array resource lists the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent class calls this to inflate R.layout.audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: views are bound first, then saved state and the launch intent are read,
     * and only then is the playlist sourced. The playlist comes from a manager request that is
     * already running, from a new load request, or from a synchronous build out of resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio512831_activity_title);

        // The controls bar is a ViewStub; inflating it here puts the play, pause, prev and next
        // buttons into the hierarchy before the findViewById calls below.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Set the layout to inflate to make sure we can find the view below
            viewStub.setLayoutResource(R.layout.music_controls);

            // Reset the id so findViewById() is not early bound
            viewStub.setInflatedId(View.NO_ID);

            // If inflate returns null, the stub is hidden so that it takes no space.
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields are checked for null because setControlsPlaying fills the same fields lazily;
        // a listener is attached only when a button exists in the layout.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Prev, next, shuffle and repeat are all routed to this activity's onClick, which tells
        // them apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so item updates skip
        // a full relayout.
        recyclerView.setHasFixedSize(true);

        // A vertical linear layout; saveListState and refreshPlaylistView use this manager to read
        // and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the not-set sentinel, so a value already present is kept.
        if (accentColor == -1) {
            accentColor = AppInfo.getIconId(this);
        }

        // Becomes true when the saved state shows that the track-info dialog was open or a
        // track-info fetch was running; it makes the playlist load below use a max age of 0.
        boolean handled = false;

        // Each key read here must match the key written in onSaveInstanceState, for example
        // "LastBad7Html" and "StartProgressWhenActionReady".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            handled = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was running when the state was saved;
            // onPrepareDialog starts it again from this field.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                handled = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0, the top of the scroll view, when the dialog was not showing at save
            // time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text as it was, which can be an error message or the no-track
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a request for the refresh spinner that arrived before the options menu
            // existed.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read only on a fresh launch, so a rotation doesn't start the auto-play track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so nothing carried over can trigger a play of track 0.
        resumePending = false;

        // If the manager is already loading or expanding, a second request is not sent; its result
        // will arrive through PlaylistManagerReceiver once onStart has registered it.
        if (!Audio512831_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio512831_track_types,
                    R.array.Audio512831_track_files);

            // An expandable list is loaded from storage by the manager in the background, while a
            // plain one is built right here from the four resource arrays.
            if (playlistExpandable) {
                // Always refresh after 24 hours
                long refreshTime = DateUtils.DAY_IN_MILLIS;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms; when the track-info dialog or its
                // fetch is being restored, 0 is passed as the max age instead.
                if (showingTrackInfo || handled) {
                    // But not if we're showing the track info dialog
                    refreshTime = 0;
                }

                // Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when
                // this is false.
                needRefreshAction = true;
                loadPlaylist(refreshTime);
            }
            else {
                // Build the playlist directly from the resources
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The same name is used in expandPlaylist, so both paths produce playlists with
                // the same name.
                expander.name = "Audio512831/playlist_951614_794332_512831";
                // The four arrays are read in parallel, with one entry per track in each.
                Playlist.PlaylistBuilder loaded = expander.addTracks(this,
                        R.array.Audio512831_track_files,
                        R.array.Audio512831_track_titles,
                        R.array.Audio512831_track_descriptions,
                        R.array.Audio512831_track_types);
                // The modes come from this activity's preferences, so the user's last shuffle and
                // repeat choices carry over to the freshly built list.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                // Builds the list synchronously; refreshPlaylistView then shows it and tries any
                // pending auto-play.
                playlist = loaded.build();

                // The service is usually not bound yet at this point, so the auto-play step inside
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // Only on a fresh start, because a restore has already read playlistExpandable and
            // needRefreshAction from the bundle.
            if (savedInstanceState == null) {
                // Used if the track info dialog is displayed
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio512831_track_types,
                        R.array.Audio512831_track_files);
                // The refresh action is offered only for expandable lists.
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the spinner is shown; if the menu isn't built yet,
            // startRefreshSpinner defers it.
            if (Audio512831_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is read once, at creation.
        WindowManager winMan = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        Display disp = winMan.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // Set the toolbar button colors to an initial value; onToolbarSwatchReady() updates them later
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE acts as a request for the theme's default tint. Any other color becomes
     * activeColor, and inactiveColor is a dimmed form of it taken from the toolbar theme. If the
     * theme attribute resolves to 0 while WHITE is passed, activeColor keeps its previous value,
     * which is 0xdfffffff the first time.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == Color.WHITE) {
            // Get the default values
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Resources.Theme wrapper = ThemeUtils.loadTheme(this, themeResId);
                activeColor = ThemeUtils.getTint(wrapper);
            }
        }
        else {
            activeColor = accentColor;
        }

        // The theme is resolved a second time here so that the dimmed color is always derived from
        // the activeColor just chosen.
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Resources.Theme wrappedContext = ThemeUtils.loadTheme(this, themeResId);
            inactiveColor = ThemeUtils.getDimmedTint(wrappedContext, activeColor);
        }
        else {
            // With no toolbar theme, inactive and active tints are equal, so the shuffle and
            // repeat icons no longer show their on and off states by color.
            inactiveColor = activeColor;
        }

        // Play, pause, prev, next and the time and title texts take the active tint, while shuffle
        // and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon later
        // switch those two by mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * White swatches are ignored for the background, but the accent is always applied, so toolbar
     * colors are refreshed even when the background isn't.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != Color.WHITE) {
            backgroundColor = swatchColor;

            LinearLayout llMusicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    /**
     * Binds the player if it isn't already bound or being bound, and registers each receiver that
     * isn't registered yet. Null checks on the receiver fields keep a second onStart from
     * registering twice. It ends with updatePlayerUi, which shows the idle state while
     * audioService is still null; onServiceConnected calls it again once bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a change made in preferences while the activity was stopped takes
        // effect.
        streamType = PodcastPreferences.getPlaybackMode(this);

        // Launch and connect to the audio service
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart before the connection arrives won't bind
            // again.
            bindRequested = true;

            // An explicit intent for AudioService that carries a player type of 0; the same extra
            // and value are used by the play button and the cache autoplay intent.
            Intent intent = new Intent("com.mivorio.dev794332.app951614.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive for as
            // long as this binding lasts.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service reports state, now-playing text, position, track and errors through these
        // actions, and AudioServiceReceiver handles them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService for setAsSound requests arrive through this receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager's load, save, expand and error results arrive through this receiver; it must
        // be registered before a request sent from onCreate can report back.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Get initial playback state
        updatePlayerUi();
    }

    /**
     * Runs only for expandable playlists. If the manager's status is EXPANDED the list is expanded
     * again, if it is SAVED the list is loaded with a 24-hour max age, and any other status leaves
     * it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // The ad is refreshed each time the activity comes back from being stopped.
            AdManager.refresh();

            PlaylistStatus status = Audio512831_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Always refresh after 24 hours
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {       super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first visible row and the playback state first, so the position is kept even if
     * the activity is then destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        // Reset on each pause; onRetainCustomNonConfigurationInstance sets it to true again during
        // a configuration change.
        retainingInstance = false;
    }

    /**
     * Loads the content ad again when the parent class triggers a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Undoes onStart: it saves an expandable list, cancels the cache task, unbinds, unregisters
     * all three receivers and drops cached views. The save is skipped while the manager reports
     * that it is saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is handed over through the manager's static setter inside savePlaylist.
            if (!Audio512831_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) can interrupt doInBackground, and the onPostExecute check then skips the
        // list refresh.
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        // bindService was called whenever bindRequested is set, so unbinding is also needed for a
        // bind that hasn't connected yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregistering and nulling each receiver lets the next onStart register a fresh one.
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

        // These views are looked up again on next use, through updatePlayerUi and setTrackTitle.
        titleView = null;
        seekBar = null;

        // Clears the spinner action view and any deferred request to start it.
        stopRefreshSpinner();
    }

    /**
     * Cancels the metadata task and stops the blink timer before super.onDestroy, so neither
     * reaches this activity's views afterwards.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped; the binding was already released in onStop.
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Marks a configuration-change restart; the flag stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is saved only while the
     * track-info dialog is showing and its scroll view can be found; otherwise onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The parcelable item is written only while a fetch is running, and its presence makes
        // onCreate pass a max age of 0 to loadPlaylist.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View tiView = (View)trackInfoView.findViewById(R.id.scrollview);
                if (tiView != null) {
                    trackInfoScrollY = tiView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Asks the playlist manager to expand the playlist from the resources and save it
    private void expandPlaylist() {
        // Built with the application context and sent to the manager with the four resource ids
        // and the JSON file name; PLAYLIST_EXPANDED or ERROR comes back through
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio512831_PlaylistManager.class);
        // An empty list with name, source, modes and activity class set; the manager fills in the
        // tracks.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Audio512831/playlist_951614_794332_512831";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist pl = expander.build();
        // The manager gets this list through a static setter rather than an intent extra, and it
        // is set before startService sends the request.
        Audio512831_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", R.array.Audio512831_track_files);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio512831_track_titles);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio512831_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio512831_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the cache play intent's
        // load intent, so all of them work on one saved list.
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio512831_playlist.json");
        // Asks the manager to write the expanded list to that file once it has expanded it.
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row stored by saveListState and, once both the playlist and the service exist, acts
     * on a pending auto-play or resume.
     */
    private void refreshPlaylistView() {
        // Returns before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

        // Passing this activity three times wires it up as context, click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter recyclerAdapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio512831);

            recyclerView.setAdapter(recyclerAdapter);
        }
        else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // Now restore the list position
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        // getPreferences is private to this activity and is the same file saveListState writes
        // "listIndex" to; a missing key gives row 0.
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service nothing is played, and autoPlayTrack and resumePending stay set for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            // For example, with autoPlayTrack 3 and the service paused on this same playlist,
            // nothing is played, because the paused position is kept; autoPlayTrack is still reset
            // to -1.
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = false;
                if (playlist.hasSameSource(audioService.getPlaylist())) {
                    playingCurrentPlaylist = true;
                }

                // Start unless this playlist is already loaded and paused
                if (    (audioService.isStopped()) ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    // A stopped service always starts the track, while a paused one starts it only
                    // when it was paused on a different playlist.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (resumePending) {
                boolean playingCurrentPlaylist = false;
                if (playlist.hasSameSource(audioService.getPlaylist())) {
                    playingCurrentPlaylist = true;
                }

                // Uses the same rule as auto-play, but starts at track 0.
                if (    (audioService.isStopped() ||
                         audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both objects exist, whether or not a play started.
            resumePending = false;
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0) return;

        // The event name and activity title below are computed into locals only.
        playTrack(pos);

        // Log the event
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity list's current track first, then makes sure the adapter has an item at
     * pos. It hands the whole list to the service with the start position reset and position
     * restore off, so playback starts at 0, and sends the play action with the index.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentTrack(pos);
        }

        // recyclerView is taken to be set, as it is after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(pos) : null;
        // Returns with the playlist's current track already moved when the adapter has no item at
        // pos.
        if (track == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startPosition 0 together with setRestorePosition(false) makes the service play from
            // the start instead of a remembered spot.
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            // The action and class come from the service itself, so the intent matches whatever
            // AudioService subclass is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", pos);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi replace the title with the new
            // track's text.
            titleView = null;

            // If unbound, binding with the same intent makes onServiceConnected call
            // updatePlayerUi; if bound, the UI is refreshed at once.
            if (!serviceBound) {
                // Will get initial status information
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, holding "REPEAT_MODE" and
     * "PLAYLIST_MODE"; getRepeatMode and getShuffleMode read it back.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app951614.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Pushes the mode to the service and to the activity list, updates the icon, persists the mode
     * name and shows the optional toast; null or empty text shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call reads the new value
                // straight away.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The activity's list is shuffled first. The service's list is shuffled on its own only when
     * hasSameOrder() returns false, or when the activity has no list.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        // Shuffles again each time SHUFFLE is set, even if the list was already shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a separate Playlist object; both objects get the new mode.
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When hasSameOrder reports that the service list matches the order just
                    // produced, it is left as it is, so the two lists stay in step.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE" as the enum name, which getShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored mode, or OFF when none is stored. valueOf never returns null and throws
     * IllegalArgumentException on an unknown stored name, so the fallbacks below run only when
     * getPrefs() returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default, so a first run reads
     * "SEQUENTIAL".
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's own preferences; refreshPlaylistView reads back "listIndex".
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Get the position of the first visible list item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list
            // or a row taller than the screen; row 0 is stored then.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Skipped when there is no playlist yet; only "listIndex" is written in
                        // that case.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The menu is inflated, then the share item is either shown as a toolbar icon or removed, and
     * the refresh item is either kept or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A share item that is shown always gets SHOW_AS_ACTION_ALWAYS and the custom share icon.
        if (shareMenuEnabled) {
            // Show as a toolbar button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Use a custom icon
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshItem so that the spinner methods can set its action
        // view later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Show refresh spinner
            if (startProgressWhenReady) {
                // Honors a spinner request that came before the menu existed.
                startRefreshSpinner();
            }
        }
        else {
            // Nulling the field turns later start and stop spinner calls into flag changes only.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked radio items always follow the stored
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = (SubMenu)item.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = (SubMenu)item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem submenuItem = subMenu.findItem(menuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
        // them.
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast and consumes the item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            // Saves the scroll row, then asks the manager to build the list again from resources
            // and save it.
            case R.id.refresh:
                {
                    saveListState();

                    expandPlaylist();

                    // Log the event
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

            // The text is built in order of preference. First comes the service's now-playing
            // text, unless it is the no-track text, plus the item URI when showsUri() is true.
            // Next comes the activity list's current track, and last the app label.
            case R.id.share:
                {
                    String nowPlaying = "";
                    // With title "Song" and showsUri() true on uri "u", the text becomes the
                    // listening_to string around "Song", then a space and "u".
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.showsUri()) {
                                if (nowPlaying.length() > 0) nowPlaying += " ";
                                nowPlaying += currentItem.uri;
                            }
                        }
                    }
                    else if (playlist != null && playlist.getCurrentTrack() != -1) {
                        // Used when the service has no current track but the activity list does;
                        // -1 means there is no current track.
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    // Fall back to the app name
                    if (nowPlaying.length() == 0) {
                        // If the text is still empty, the app's label is put into the listening_to
                        // string.
                        String appName = AppInfo.getLabel(this, accentColor);
                        nowPlaying = getString(R.string.listening_to, appName);
                    }

                    // A plain-text ACTION_SEND intent; the system lets the user choose the app
                    // that receives it.
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

                    startActivity(shareIntent);
                }
                handled = true;
                break;

            // Sends the stop action only when a service is bound; the item is consumed either way.
            case R.id.stop:
                if (audioService != null) {
                    // Send stop request
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Each repeat choice needs a playlist; without one, handled stays false and the item
            // goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (handled || super.onOptionsItemSelected(item)) return true;
        return false;
    }

    /**
     * True only when both exist and the activity list has the same source as the service's list;
     * it gates controls, seeking and broadcast handling throughout.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Builds the per-track menu. The position goes into each item id and the action into the group
     * id, with order 0 for every item. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) return;

        // A null item gives the generic header and no track-info entry.
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(CTX_ORDER_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; hasTelephony also counts a missing TelephonyManager
        // as a phone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CTX_ORDER_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CTX_ORDER_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(CTX_ORDER_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) menu.add(CTX_ORDER_SHARE, pos, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track position and group ids carry the action, as set in
        // onCreateItemContextMenu(). An id of -1 belongs to menus not built there.
        int pos = item.getItemId();
        // Menus not built in onCreateItemContextMenu go to the parent class.
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        // Set only by the progress case; other cases return true whether or not they did anything.
        boolean handled = false;

        Intent intent = null;
        switch (item.getGroupId()) {
        // Codes 1, 2 and 3 stand for ringtone, notification and alarm in requestStoragePermission
        // and onRequestPermissionsResult. Write-settings access is asked for first;
        // onActivityResult then moves on to the storage permission.
        case CTX_ORDER_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, pos);
                }
                else {
                    requestSettingsPermission(2, pos);
                }
            }
            break;

        case CTX_ORDER_ALARM:
            if (alarmEnabled) {
            if (canWriteSettings()) {
                requestStoragePermission(3, pos);
            }
            else {
                requestSettingsPermission(3, pos);
            }
            }
            break;

        case CTX_ORDER_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, pos);
                }
                else {
                    requestSettingsPermission(1, pos);
                }
            }
            break;

        // Both groups play the track at pos, just like a row tap.
        case CTX_ORDER_PLAY:
        case CTX_ORDER_SEEK_START_MANUAL:
            playTrack(pos);

            // Log the event
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
            break;

        // Caches a downloadable, non-stream track. A PendingIntent carries a play intent, with
        // track index, playlist id, manager prefix, title and a nested PendingIntent that reloads
        // the saved list, so playback can start when the download finishes.
        case CTX_ORDER_CACHE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(pos);
                if (trackItem != null) {
                    if (trackItem.isDownloadable() && !trackItem.type.isStream()) {
                        // With flags 0, getService() reuses an earlier PendingIntent whenever the
                        // request code and the intent (not counting extras) match, and the reused
                        // one keeps its old extras. For that reason each PendingIntent takes its
                        // own code from IdGenerator.nextId().
                        int requestCode = IdGenerator.nextId();

                        // The current list and the title are captured into finals before the
                        // intents are built.
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = trackItem.title;

                        // Set the intent to start the player when the file is downloaded
                        Intent playIntent = null;

                        // Uses the fixed play action, since the service may not be bound when the
                        // download completes.
                        playIntent = new Intent("com.mivorio.dev794332.app951614.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                        // The playlist id is included only when a playlist exists, and it must
                        // match an id the manager can resolve.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_MANAGER_PREFIX", Audio512831_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev794332.app951614.extra.TITLE", trackTitle);
                        }

                        // The nested load intent gets its own IdGenerator code, so it never
                        // replaces the outer PendingIntent.
                        Intent sourceIntent = Audio512831_PlaylistManager.createLoadIntent(this, "Audio512831_playlist.json");
                        playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), sourceIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        // Without a PendingIntent, a toast reports that the audio service could
                        // not be started, and no download is queued.
                        if (playPendingIntent != null) {
                            // Save this track in the cache
                            if (cacheService != null) {
                                cacheService.queueDownload(trackItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                // The start intent carries the same URI, autoplay flag and
                                // PendingIntent that queueDownload receives when the service is
                                // bound.
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            // Log the event
                            eventName = getEventName();
                            activityName = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // Downloads without autoplay; the start intent sets AUTOPLAY to false and passes no
        // PendingIntent.
        case CTX_ORDER_DOWNLOAD:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(pos);
                // Streams and items that are not downloadable are skipped without any message.
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
                    if (cacheService != null) {
                        cacheService.download(trackItem.uri);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        // Cancelling has no start-intent path, so nothing happens unless the cache service is
        // bound.
        case CTX_ORDER_STOP_DOWNLOAD:
            if (playlist != null && cacheService != null) {
                AudioItem trackItem = playlist.getItem(pos);
                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                }
            }
            break;

        // Deletes the cached copy, through the bound service or else through a DELETE start
        // intent.
        case CTX_ORDER_DELETE_CACHED:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(pos);
                if (trackItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(trackItem.uri);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", trackItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        // Resets saved progress to 0. When pos is the current track of the playing list, the
        // player also seeks to 0; otherwise only the cache service's record is reset, and only if
        // that service is bound.
        case CTX_ORDER_PROGRESS:
            if (audioService != null && playlist != null) {
                boolean playingCurrentPlaylist = false;
                if (  playlist.hasSameSource(audioService.getPlaylist()) &&
                    playlist.isCurrentTrack(pos)) playingCurrentPlaylist = true;

                if (playingCurrentPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    // Start position and restore are cleared first, so the seek to 0 isn't undone
                    // by a remembered position.
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(pos), 0);
                    }

                    handled = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUriAt(pos), 0);
                    handled = true;
                }

                // The list is redrawn only if something was reset, so rows show the new progress.
                if (handled) {
                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Sends the service's pause action, but only when pos is the current track of the list the
        // service is playing.
        case CTX_ORDER_RESUME:
            if (audioService != null && playlist != null) {
                boolean playingCurrentPlaylist = false;
                if (playlist.hasSameSource(audioService.getPlaylist()) &&
                    playlist.isCurrentTrack(pos)) playingCurrentPlaylist = true;

                if (playingCurrentPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

        // Stops the player only when pos is the current track of the playing list.
        case CTX_ORDER_STOP:
            if (audioService != null && playlist != null) {
                boolean playingCurrentPlaylist = false;
                if (playlist.hasSameSource(audioService.getPlaylist()) &&
                    playlist.isCurrentTrack(pos)) playingCurrentPlaylist = true;

                if (playingCurrentPlaylist) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

        // Both branches store the item and show the progress dialog; onPrepareDialog then chooses
        // a loader from the item type.
        case CTX_ORDER_TRACK_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(pos);
                if (trackItem != null) {
                    boolean isStream = trackItem.type.isStream();
                    if (isStream) {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                    else {
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
            break;

        case CTX_ORDER_SHARE:
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        // Uses the same text builder as the toolbar share action, with the app
                        // label as the fallback.
                        String text = buildNowPlayingText(trackItem);

                        // Fall back to the app name
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getLabel(this, accentColor));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // intent stays null when the item or the playlist was missing, and a toast has
                // already explained why.
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    // Media information
    InfoLoadTask metadataTask;
    /**
     * Holds the URL of a stream whose info page failed to load; isNewBadHtml compares against it
     * to skip a repeat try. It is volatile because it can be written off the main thread, and it
     * is saved in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Scroll offset of the track-info dialog, saved while the dialog is shown and applied after
     * layout by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The texts that onPrepareDialog puts into the track-info dialog; an empty or null text hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a fetch is pending or running; onPrepareDialog reads it to start the load,
     * and showTrackInfo clears it.
     */
    AudioItem trackInfoItem;

    /**
     * True while the track-info dialog is open; the OK button and cancel reset it.
     */
    boolean showingTrackInfo;

    private boolean playlistExpandable;

    /**
     * Request code for the write-settings screen; it must differ from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    /**
     * The pending action code and track index survive the rationale dialog and the settings
     * screen; -1 means there is no pending request.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Records the pending request, then either asks for the storage permission (after a rationale
     * dialog when Android suggests one) or, if it is already granted, sets the sound at once and
     * clears the pending state.
     */
    private void requestStoragePermission(int requestCode, int contextTrackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = contextTrackIndex;

        // When the permission is missing, the result comes back through onRequestPermissionsResult
        // with requestCode.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // We want to give the user the opportunity to explain to why this is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the user why it's needed and let them decide
                String msg = getString(R.string.file_save_permission_request);
                // The rationale dialog uses one listener for both buttons, and the button id
                // decides; cancel and the negative button clear the pending request.
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored field, which holds the same code that was passed in.
                            ActivityCompat.requestPermissions(Audio512831.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                });
            } else {
                // No explanation is needed. Just request it.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission already granted, so do what was requested

            switch (requestCode) {
            // Maps code 1 to ringtone, 2 to notification and 3 to alarm; any other code does
            // nothing.
            case 1:     // Ringtone
                setAsSound(contextTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:     // Notification
                setAsSound(contextTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:     // Alarm
                setAsSound(contextTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Clear the request
            permissionRequestCode = -1;
            // Clears the index along with the code, so onActivityResult sees no stale request.
            permissionTrackIndex = -1;
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog; the click listener receives BUTTON_POSITIVE or
     * BUTTON_NEGATIVE as its second argument.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * grantResults is empty when the request was interrupted, so the length is checked before
     * element 0 is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each case uses permissionTrackIndex, the index recorded when the request started.
        switch (requestCode) {
        case 1:     // Ringtone
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Now we can set the ringtone
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:     // Notification
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Now we can set the notification
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:     // Alarm
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Now we can set the alarm sound
                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        // Codes other than 1 to 3 belong to the parent class.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending state is cleared after every result, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for this package;
     * onActivityResult continues the flow with REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int requestCode, int contextTrackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = contextTrackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // A "package:" URI naming this app, so the settings screen opens on its entry.
                intent.setData(Uri.parse("package:com.mivorio.dev794332.app951614"));
                // startActivityForResult is what gives onActivityResult its chance to go on to the
                // storage permission.
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Below API level 23 (M) there is no runtime check, so the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Finishes a track-info fetch. It clears the task and the item at once, then posts to the
     * handler to close the progress dialog, fill the dialog fields from the item and the stream
     * info, and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // creates it afresh and onPrepareDialog starts a new load.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                // ShoutcastInfo.empty() is compared by reference, so only that exact object counts
                // as no result.
                if (result != null && result != ShoutcastInfo.empty()) {
                    // With item title "Radio" and song title "Song", the title becomes "Radio",
                    // two line separators, then "Song".
                    String newLine = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // A nonzero streamStatus selects the online text and 0 the offline one;
                    // listener counts and bitrate follow, one per line.
                    StringBuilder strBuf = new StringBuilder();
                    strBuf.append(getString(
                        result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    strBuf.append(newLine).append(getString(R.string.metadata_current_listeners,
                        result.currentListeners, result.uniqueListeners));
                    strBuf.append(newLine).append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                    strBuf.append(newLine).append(getString(R.string.metadata_max_listeners, result.maxListeners));
                    strBuf.append(newLine).append(getString(R.string.metadata_bitrate, result.bitrate));

                    trackInfoShoutcast = strBuf.toString();
                }
                else {
                    // With no stream result, only the item title is shown and the stream section
                    // is hidden.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Stream lookups give no artist, album or year, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                // Fill the part of the dialog that doesn't use an HTML web page
                trackInfoDescription = item.description;
                // A new result always opens at the top.
                trackInfoScrollY = 0;

                // Set before showDialog, because onPrepareDialog fills the fields only while this
                // is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; with lastBadHtml "x" and uri "x" it
     * is false, and onPrepareDialog then shows the item without a fetch. A null uri also gives
     * false.
     */
    private boolean isNewBadHtml(String uri) {
        // See if we already have a bad HTML page from this source. We don't need to waste the
        // effort trying to load it again
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs; onPrepareDialog fills or starts them on each showDialog
     * call.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO_PROGRESS:
            // An indeterminate spinner; its cancel listener cancels the fetch.
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Acts only when a fetch exists; afterwards the dialog is removed, so the next
                    // open creates a new one.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            break;

        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);

            // The inflated view is kept in a field so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Clearing the flag stops onSaveInstanceState from recording the
                            // dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        // Ids not handled here go to the parent class.
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Null until the info dialog is first created.
     */
    View trackInfoView;

    /**
     * DIALOG_TRACK_INFO gets its five text sections, each hidden when empty.
     * DIALOG_TRACK_INFO_PROGRESS starts the right loader for trackInfoItem: a live-info task for
     * streams, an asset task for packaged files, or a file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fields are filled only while showingTrackInfo is true, so reopening after dismissal
            // doesn't show stale text.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a divider line and a text view that are shown or
                    // hidden together.
                    View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = (View)trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out,
                            // restoring trackInfoScrollY after a rotation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Starts the fetch for the stored item; each loader reports through a listener made for
        // this activity and item.
        case DIALOG_TRACK_INFO_PROGRESS:
            // Load the track info
            AudioItem item = trackInfoItem;
            if (item != null) {
                // A stream whose URL already failed skips the network and goes straight to
                // showTrackInfo with the empty result.
                if (item.type.isStream()) {
                    // This is a stream. Need to get the shoutcast metadata
                    if (!isNewBadHtml(item.uri)) {
                        // Already tried and it failed, so show what we have
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else {
                        trackInfoItem = item;
                        Audio512831_TrackLoadListener listener = new Audio512831_TrackLoadListener(this,
                            item);
                        // The task is kept in metadataTask so that dialog cancel or onDestroy can
                        // cancel it.
                        LiveTrackInfoTask loader = new LiveTrackInfoTask(listener);
                        metadataTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
                else {
                    trackInfoItem = item;
                    Audio512831_TrackInfoLoadedListener listener = new Audio512831_TrackInfoLoadedListener(this,
                        item);
                    // Asset items are opened from the app's assets; other items go to
                    // FileMetadataTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            String basePath = playlist != null ? playlist.assetFolder : null;
                            // With assetFolder "music" and uri "a.mp3" the asset path is
                            // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                            if (basePath != null && !"".equals(basePath)) {
                                path = basePath + "/" + path;
                            }
                            // openFd throws IOException when the asset is missing or compressed.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // On failure the fetch state is cleared and a fallback runnable is
                            // posted for the item.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio512831_TrackInfoFallback(this,
                                    item));
                            }
                        }
                    }
                    else {
                        FileMetadataTask urlTask = new FileMetadataTask(listener);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item to load, an error handler is posted instead.
                if (handler != null) {
                    handler.post(new Audio512831_TrackInfoErrorHandler(this));
                }
            }
            break;
        }
    }

    /**
     * After the write-settings screen returns, the pending request moves on to the storage
     * permission if access is now granted; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must be set; -1 in either means there is nothing to resume.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // super runs for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item isn't a stream, and that a ringtone has telephony. It then passes the item,
     * the asset folder and the type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setAsSound(int pos, int ringtoneType) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            AudioItem trackItem = null;
            if (playlist != null) {
                // An out-of-range pos leaves trackItem null and leads to the selected-item error
                // toast.
                if (playlist.isValidIndex(pos)) trackItem = playlist.getItem(pos);

                if (trackItem != null) {
                    if (trackItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_ITEM", trackItem);
                        // The asset folder is passed along with the item, so the service can find
                        // packaged tracks.
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        ringtoneIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the label used in the toasts; TYPE_ALL and any unknown type fall through to
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_ALL:
            break;
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds "Title (Artist, Album, Year)" with empty parts left out, then adds " uri" when
     * showsUri() is true, and wraps the result in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;

                // Parts count as present only when non-null and non-empty.
                boolean isArtist = (artistName != null && artistName.length() > 0);
                boolean isAlbum = (albumName != null && albumName.length() > 0);
                boolean isYear = (yearName != null && yearName.length() > 0);

                // Add the additional information
                String label = title;
                // With an empty artist, album "A" and year "1999", the label is "T (A, 1999)";
                // with only a year it is "T (1999)".
                if (isArtist || isAlbum || isYear) {
                    label += " (";

                    if (isArtist) {
                        label += artistName;
                        if (isAlbum) {
                            label += ", " + albumName;
                        }
                        if (isYear) {
                            label += ", " + yearName;
                        }
                    }
                    else {
                        if (isAlbum) {
                            label += albumName;
                            if (isYear) {
                                label += ", " + yearName;
                            }
                        }
                        else {
                            if (isYear) {
                                label += yearName;
                            }
                        }
                    }
                    label += ")";
                }

                String url = item.uri;
                if (item.showsUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += url;
                }

                nowPlaying = label;
            }
            else {
                // Without a title the URI alone is used; with no URI either, an empty string goes
                // into listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * On connect it stores the service, refreshes the UI and starts blinking if the service is
     * paused on this list. It then makes the activity and the service share one list, plays any
     * pending track and refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerServiceBinder = (ServiceBinder)binder;
            // The service comes from the binder's reference; the null checks below cover a null
            // result.
            audioService = (AudioService)playerServiceBinder.serviceReference.get();

            serviceBound = true;
            updatePlayerUi();

            // A paused player on this list makes the current time blink.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    // The player is paused, so start the blinker
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure they're using the same playlist
                Playlist pl = audioService.getPlaylist();

                // An empty or missing service list means the service has nothing of its own, so it
                // receives the activity's list.
                if (pl != null && pl.size() != 0) {
                    if (playlist.hasSameSource(pl)) {
                        // Adopting the service's object means the activity and the service share
                        // one Playlist, so changes to its current track or modes are seen by both.
                        playlist = pl;
                        audioService.startPosition = 0;

                        audioService.setRestorePosition(false);
                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(pl);
                        }
                    }
                }
                else {
                    // A non-empty service list from another source is left alone, and the activity
                    // keeps its own list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                // Auto-play wins over resume; either one clears both flags once it has played.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else {
                    if (resumePending) {
                        playTrack(0);
                        resumePending = false;
                    }
                }
            }
            // Icons are refreshed from the stored modes after the lists are reconciled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void startRefreshSpinner() {
        // Without a menu item yet, the request is stored in startProgressWhenReady and
        // onCreateOptionsMenu applies it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view if there is one and always drops a deferred start request.
     */
    void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time. When the service is playing this list, it enables
     * seeking, sets max, position, times and title, schedules progress ticks and sets play/pause.
     * Otherwise it shows the idle state with the "no track" title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The same-source check keeps another list's playback from driving this screen's seek
            // bar.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The service gives position and duration in the same units, and the seek
                    // bar's max is set to the duration.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no status is known, or
                    // the no-track text is showing, so an error or stream title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means unknown and is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second tick loop of progressRunnable, which goes on only
                        // while the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each refresh; it seeks only for user drags, and
                // only when this list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // Update play/pause
                setControlsPlaying(audioService.isPlaying());
            }
            else {
                // The idle state turns seeking off, resets both times and title, and stops the
                // blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setControlsPlaying(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                // Redraws the rows so none of them shows a playing or paused state.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and current time each second, and posts itself again only while the
     * service is still playing; updatePlayerUi starts it again.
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
                    }
                    else {
                        // SeekBar clamps a progress of -1 to its minimum, so the bar shows 0 here.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the saved JSON list if it is younger than maxAgeMillis;
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.action.LOAD", null, this, Audio512831_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio512831_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list travels through the manager's static setter, and the SAVE intent names only the
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.action.SAVE", null, this, Audio512831_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio512831_playlist.json");

        Audio512831_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Keeps the playing position and state of the service's playlist in a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Moves the service's current track and playback state onto a newly loaded list and hands
        // that list to the service. If the service's list has a different source from the new one,
        // it returns before handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                // An identical list needs no index matching; only the state copy and the hand-over
                // below are done.
                if (!svcPlaylist.isIdentical(playlist)) {
                    // Try to sync the cached playlist with the service playlist
                    if (!svcPlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }

                    // We need to find the track in this playlist that's playing so
                    // we can adjust the index for this track.
                    int playingTrack = svcPlaylist.getCurrentTrack();
                    // The service's own index is trusted only when its item equals the service's
                    // current item; otherwise the new list is searched by item and then by URI.
                    if (playingTrack == -1 ||
                        !AudioItem.equal(svcPlaylist.getItem(playingTrack),
                            audioService.getCurrentItem())) {
                        // Scan the playlist
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            // For example, if the service plays item X, which sits at index 7 in
                            // the new list, the new list's current track becomes 7.
                            playingTrack = newPlaylist.indexOf(trackItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            playingTrack = -1;
                        }
                    }

                    // If nothing matched, -1 fails this check and the new list keeps its own
                    // current track.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentTrack(playingTrack);
                    }
                }

                // Copy the status
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The start position is reset after the hand-over, so playback restarts from 0 instead
            // of a leftover position.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows pause while playing and play otherwise, counting as playing only when the service is
     * on this list.
     */
    private void setControlsPlaying(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        // Views are found lazily here as well, so the buttons work before onCreate has stored
        // them.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable with the dim tint; SHUFFLE keeps the current drawable and
     * applies the active tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, which ends dim for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast is reused so that quick toggles replace the visible text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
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
     * These setters cache their views on first use; null views are skipped.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * statusText is updated even when no title view exists, because it is saved in the bundle and
     * compared against the no-track text elsewhere.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(text);
    }

    // Stops the blinking of the current time and leaves it visible
    private void startBlinking() {
        // Does nothing until currentTimeView has been looked up.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Only reads the cache file when the cache service is connected
    private boolean cachedFileExists(String fileName) {
        // Checks the service, the name and then the file, so the file system is touched only with
        // a bound service and a non-empty name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Each run alternates the current time between visible and invisible.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Field initializers run in textual order, so blinkRunnable must stay above this line, or null
     * would be passed.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

    /**
     * Flipped on each blink tick, so the next tick shows the opposite state.
     */
    private boolean blinkVisible = false;

    /**
     * Cached views; onStop nulls seekBar and titleView so that they are looked up again after
     * restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;

    /**
     * The last text shown as the title; it is saved in the bundle and used to tell the no-track
     * state apart.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Protected, since CacheSyncTask and other code reach them through the activity.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item when it exists, used for the spinner.
     */
    private MenuItem refreshItem;

    /**
     * A spinner start request waiting for the menu; it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * May be the same object as the service's list after onServiceConnected adopts it.
     */
    private Playlist playlist;

    private CacheConnectionHolder cacheHolder;

    /**
     * Ids for the managed dialogs, which must not clash with any the parent class creates.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * White with alpha 0xdf, about 87% opacity, until applyToolbarColors sets theme tints.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Dispatches the control buttons by view id; when this list isn't the one playing, prev and
     * next move the activity list's current track locally.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity list to the service first, so the track index
                    // refers to that list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to index 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrack() : 0);
                    intent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log the event
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Skip requests go to the service only when it plays this list; otherwise they
                // only move the highlighted track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, with a toast for the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Fixed type and title strings used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio512831_activity_title);
    }

    /**
     * Fixed answers the parent class queries about window color, detail status and toolbar.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Feature switches; each one decides whether its menu entry is added and whether its menu
     * action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Updates the player UI from service broadcasts, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are dropped before the action is read.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException on a missing state extra and
                // IllegalArgumentException on an unknown name.
                PlaybackState state = PlaybackState.valueOf(value);
                switch (state) {
                // Preparing shows the title and the pause button and resets progress before
                // playback begins.
                case Preparing:
                    // Show the title
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    setControlsPlaying(true);
                    startBlinking();

                    // Clear the progress bar
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // The seek bar may have been nulled in onStop, so it is looked up again.
                case Stopped:
                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");

                    setControlsPlaying(false);
                    startBlinking();

                    // The title is blanked unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Playing does a full refresh, which also restarts the progress ticks.
                case Playing:
                    updatePlayerUi();

                    setControlsPlaying(true);
                    startBlinking();
                    break;

                // Paused starts the blink timer on the current time.
                case Paused:
                    setControlsPlaying(false);
                    if (blinkTimer != null) blinkTimer.start();
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows, so each row's playing status follows the
                // service.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek updates are dropped when no seek bar is cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev794332.app951614.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; if the service is stopped while a title is
                // shown, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlaybackState() == PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev794332.app951614.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message is ignored.
                String text = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list is swapped in and synced to the
     * service, a missing save starts an expansion, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced; true when the service has
                // no list or a list with the same source.
                boolean stopAndStart = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    ((audioService.getPlaylist() != null && audioService.getPlaylist().hasSameSource(playlist)))));

                // Save the current modes, in case the file differs from the newly downloaded one.
                RepeatMode repeatMode = getRepeatMode();
                // The stored modes are applied to the loaded list, overriding whatever the file
                // holds.
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio512831_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The old list is dropped here; syncServicePlaylist then moves the service's
                    // position onto the new one.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the newly loaded list back through the manager right away.
                    savePlaylist();

                    // audioService is non-null whenever stopAndStart is true.
                    if (stopAndStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls against the new list, then starts blinking if the
                    // service is paused on it.
                    updatePlayerUi();

                    // Are we supposed to be stopped?
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Paused) {
                            // The player is paused, so start the blinker
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so it is built from resources and saved.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without a save or UI refresh, and the spinner
                // is stopped.
                boolean stopAndStart = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    ((audioService.getPlaylist() != null && audioService.getPlaylist().hasSameSource(playlist)))));

                // Save the current modes, in case the file differs from the newly downloaded one.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio512831_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (stopAndStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev794332.app951614.Audio512831.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name travels as a string; valueOf throws on an unknown name.
                String text = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS");
                if (text != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expand error changes the UI, by stopping the spinner.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Nothing to do for either result
            if ("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player, in the background, and
     * returns whether any record changed. The activity field must be set before execute. It runs a
     * fuller pass when the service is bound and a file-only pass otherwise.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio512831 activity;

        @Override
        protected final Object doInBackground(Object... parms) {
            // Reads the activity's fields from a background thread while the UI thread may replace
            // them.
            Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.cacheService != null) {
                // When storage isn't available, every file counts as missing, and when it isn't
                // writable, queued downloads aren't started.
                boolean cacheEnabled = ExternalStorage.isAvailable();
                boolean queueEnabled = ExternalStorage.isWritable();

                // Scan the list looking for tracks in the list that are in the cache
                AudioItem audioItem = null;
                // With the player bound, records are also matched against the playing item.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        audioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // For a different list, the empty item is used so that match is false for
                        // every row.
                        audioItem = AudioItem.empty();
                    }

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // A cancel stops the scan between rows.
                        if (isCancelled()) break;

                        // Is this item cached or queued? It's playing?
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean match = item.matches(audioItem);

                            // Is the item cached?
                            if (activity.cacheService.isTracked(url)) {
                                // It's cached
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked available whose file is gone is marked
                                // unavailable.
                                if (cacheItem.available) {
                                    // Check the file still exists
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filename);

                                    if (!exists) {
                                        activity.cacheService.setAvailable(url, false);

                                        changed = true;
                                    }
                                }
                                else {
                                    // A DOWNLOADED record that isn't marked available becomes
                                    // available if its file exists, or is reset to NONE if it
                                    // doesn't.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filename);

                                        if (exists) {
                                            activity.cacheService.setAvailable(url, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(url, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Queued. Make sure it's downloading
                                CacheState state = cacheItem.state;
                                // A queued, downloadable, non-stream item has its download
                                // started.
                                if (queueEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if (    state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // This track is supposedly playing, so we need to see if it really is

                                    if (!isCurrent || !match) {
                                        // Something wrong with the status. It's stopped
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        // A record claiming PLAYING or STREAMING for an item that
                                        // isn't playing on this list is set to STOPPED.
                                        changed = true;
                                    }
                                }
                            }

                            // The row that is playing gets STREAMING, PLAYING or PAUSED from the
                            // player's state; a stopped player leaves its record unchanged.
                            if (isCurrent && match) {
                                // This position has been selected for playing. We need to set it to
                                // the state of the player
                                if (activity.audioService.isPlaying()) {
                                    // Streaming or playing a local file?
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file checks run, and queued and playing states
                    // are left as they are.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) break;

                        // Is this item cached or queued? It's playing?
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // Is the item cached?
                            if (activity.cacheService.isTracked(url)) {
                                // It's cached
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    // Check the file still exists
                                    boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filename);

                                    if (!exists) {
                                        activity.cacheService.setAvailable(url, false);

                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean exists = cacheEnabled && activity.cachedFileExists(cacheItem.filename);

                                        if (exists) {
                                            activity.cacheService.setAvailable(url, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(url, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The Boolean result is unboxed in onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, and redraws the list only when a record changed and the task
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
