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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio534079 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean ready = true;

    // Checks whether the parent activity can be reached.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private Playlist playlist;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioService audioService;
    private boolean retainingInstance;
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private String statusText;

    private SeekBar seekBar;

    private Toast toast = null;

    protected RecyclerView recyclerView;

    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the menu item exists.
     */
    private boolean startProgressWhenReady;

    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    AudioItem pendingItem;
    /**
     * Written from a task callback and read on the UI thread.
     */
    volatile String lastBadHtml;
    InfoLoadTask pendingTask;

    int appIconId = -1;

    /**
     * White with alpha 0xDF (223 of 255, about 87% opaque), used until a toolbar theme supplies a
     * tint.
     */
    private int normalTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    private int toolbarColor;

    private CacheConnectionHolder cacheBinding;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private Audio534079.CacheSyncTask syncTask;

    private LocalBroadcastManager broadcastManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    private boolean progressVisible = false;
    private final Handler handler = new Handler();

    private boolean playlistExpandable;
    protected LinearLayoutManager layoutManager;
    private boolean needRefreshAction;

    private int lastRotation = -1;

    /**
     * -1 means no auto-play request.
     */
    private int autoPlayTrack = -1;
    private boolean playRequested;

    /**
     * -1 means no permission request is waiting.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread via seekBar.postDelayed. The chain ends by itself once
            // isPlaying() returns false, because nothing is re-posted then.
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position. The time label then
                // shows 0:00 instead of a formatted -1.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Call this method recursively each second until playback has stopped.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from a service playing another activity's list would otherwise overwrite
            // this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                // Ignore all messages if the service isn't playing the current playlist.
                return;
            }

            if ("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name. The STATE extra must be the
                // exact name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving before the next
                        // updatePlayerUi has to look the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A track title is blanked on stop, but the no-track placeholder is left
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows show per-track playback state, so every state change redraws the list.
                // recyclerView is assumed to be set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app951614.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.NOW_PLAYING_TEXT");
                // A null or empty title falls back to the no-track placeholder instead of leaving
                // the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // When the service is stopped, a real title is replaced by an empty string, so
                    // a late title broadcast does not bring back a finished track's name.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Stopped while a track title is still shown, so blank out the text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev794332.app951614.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentPlaylist = false;
                // Computed before `playlist` is replaced below. The comparison has to be made
                // against the list the activity held when the service started playing it.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist))) {
                    // Service has no playlist or is playing the current playlist.
                    playingCurrentPlaylist = true;
                }
                // Read before `playlist` is swapped. If the preferences are unavailable,
                // getRepeatMode and getShuffleMode fall back to the current playlist's modes.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentshuffleMode = getShuffleMode();
                Playlist loaded = Audio534079_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Ensure saved modes are respected.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentshuffleMode;
                    syncServicePlaylist(playlist);
                    // Make it available to the adapter
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Hands the freshly loaded list back to the playlist manager to be written to
                    // the json file.
                    savePlaylist();
                    // playingCurrentPlaylist can only be true when audioService was non-null, so
                    // the service calls below cannot see a null service.
                    if (playingCurrentPlaylist) {
                        // Tell the service that it needs to reload its playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the player UI, which will take the state of audioService into account.
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved, or it could not be read, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist))) {
                    // Service has no playlist or is playing the current playlist.
                    playingCurrentPlaylist = true;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentshuffleMode = getShuffleMode();
                Playlist loaded = Audio534079_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Ensure saved modes are respected.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentshuffleMode;
                    syncServicePlaylist(playlist);
                    // Make it available to the adapter
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No savePlaylist here: expandPlaylist sends SAVE_AFTER_EXPANDING, so the
                    // manager writes the expanded list itself.
                    if (playingCurrentPlaylist) {
                        // Tell the service that it needs to reload its playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Senders must use exact constant names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534079_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio534079.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534079_activity_title);

        // Inflate music controls using the ViewStub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // The layout did not inflate, so hide the stub.
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. This view is used without a null check here and
        // throughout the class.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means the icon id has not been looked up yet.
        if (this.appIconId == -1) {
            this.appIconId = AppInfo.getIconId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to auto-play. The request is consumed by refreshPlaylistAdapter or
            // onServiceConnected. A recreated screen has acted on it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playRequested = false;

        // A load or expansion started by an earlier instance is still running. Starting another
        // would race it, so only the flags and the refresh animation are restored.
        if (!Audio534079_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio534079_track_types,
                    R.array.Audio534079_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000): a saved list older than that is
                // expanded again.
                long maxAge = 86400000L;
                // With track info showing or pending, a max age of 0 counts every saved list as
                // expired.
                if (showingTrackInfo || showTrackInfo) {
                    maxAge = 0;
                }
                // Load the playlist and expand it, if expired.
                loadPlaylist(maxAge);
            } else {
                // Create the playlist immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name, source and modes as the list built in expandPlaylist.
                builder.name = "Audio534079/playlist_951614_794332_534079";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio534079_track_files,
                        R.array.Audio534079_track_titles,
                        R.array.Audio534079_track_descriptions,
                        R.array.Audio534079_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the flags were not restored above, so they are worked out from
            // the resource arrays again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio534079_track_types,
                        R.array.Audio534079_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio534079_PlaylistManager.isExpanding(this)) {
                // Activity paused and playlist is still expanding.
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Record the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(Color.WHITE);
    }

    private void applyToolbarTheme(int prefPrimaryColor) {
        // White means no custom primary color was chosen, so the tint comes from the toolbar theme
        // attribute. Any other color is used as the tint directly.
        if (prefPrimaryColor == Color.WHITE) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and the default tint stays.
            if (theme != 0) {
                normalTint = ThemeUtils.getTint(ThemeUtils.loadTheme(Audio534079.this, theme));
            }
        } else {
            normalTint = prefPrimaryColor;
        }
        // activeTint is a dimmed form of normalTint when a toolbar theme exists. The shuffle and
        // repeat indicators use it for their off look.
        activeTint = normalTint;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeTint = ThemeUtils.getDimmedTint(ThemeUtils.loadTheme(Audio534079.this, theme), normalTint);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.track_title);
        if (timeView != null) {
            timeView.setTextColor(normalTint);
        }
        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalTint);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(normalTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int prefPrimaryColor, int swatch) {
        // The control bar takes the toolbar color only for a custom, non-white primary color.
        if (prefPrimaryColor != Color.WHITE) {
            // Ensure the music controls match the toolbar color
            toolbarColor = prefPrimaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch, not the primary color, decides the tints. A white swatch falls back to the
        // theme tint.
        applyToolbarTheme(swatch);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlaybackMode(this);

        // Binding is skipped while a bind is outstanding, so a second onStart before the
        // connection arrives does not bind twice.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;

            Intent playIntent = new Intent("com.mivorio.dev794332.app951614.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop. The null checks keep each one
        // registered at most once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Register the RingtoneSet broadcast receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Register the Playlist Manager Receiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Bring the UI in line with the state the service is in.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed when the activity comes back. A list built straight
        // from resources needs nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio534079_PlaylistManager.getStatus(this);
            // EXPANDED re-runs the expansion; SAVED reloads with the 24-hour max age. Any other
            // status leaves the list alone.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist and expand it, if expired.
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is still busy with it.
        if (playlistExpandable && !Audio534079_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinding lets the service stop if nothing else holds it; a started service keeps
        // playing.
        if (this.serviceBound || this.bindingInProgress) {
            // Detach this activity from the AudioService instance
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropped so the next setTrackTitle and updatePlayerUi look the views up again.
        this.titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stops a running info lookup so its callbacks do not reach a destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        pendingItem = null;

        this.audioService = null;
        if (this.blinkHelper != null) {
            this.blinkHelper.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Key must stay in step with onCreate, which reads the same "LastBad7Html" key.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog is showing. Otherwise restoring uses
        // the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    private void expandPlaylist() {
        // Uses the application context, so the request does not refer to this activity instance.
        Intent expandIntent = new Intent("com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio534079_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio534079/playlist_951614_794332_534079";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager fills this empty list from the resource arrays given below. Name, source and
        // modes are set here so they survive the expansion.
        Audio534079_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534079_track_files);
        expandIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534079_track_titles);
        expandIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534079_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534079_track_types);
        expandIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio534079_playlist.json");
        // The manager saves to the same json file that loadPlaylist and savePlaylist use.
        expandIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // When the menu does not exist yet, the animation is deferred through
        // startProgressWhenReady.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Make it available to the adapter
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // view state across reloads.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534079);
            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences uses a file named after this activity class. listIndex comes from
        // savePlaylistState and defaults to the first row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        // Auto-play needs both the playlist and the service. Whichever of this method and
        // onServiceConnected first has both consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist. A paused
                // track of this playlist is left for the user to resume.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so an intent's AutoPlayTrack is acted on
                // at most once.
                autoPlayTrack = -1;
                playRequested = false;
            } else if (playRequested) {
                boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                playRequested = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Set the current track in the local playlist and tell the service.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local current track is set first, even when the adapter lookup below yields no
            // item.
            playlist.setCurrentTrack(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // A start position of 0 without position restore makes a tapped track play from
                // its beginning.
                this.audioService.startPosition = 0;
                this.audioService.setRestorePosition(false);
                // Tell the service to play now.
                Intent mediaIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                mediaIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", position);
                startService(mediaIntent);
                // Dropped so the next title update looks the view up again.
                titleView = null;
                // When the service is not bound yet, it is bound with the play intent, and the UI
                // is updated once onServiceConnected runs.
                if (!this.serviceBound) {
                    this.bindingInProgress = true;
                    bindService(mediaIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder gives access to the service through serviceReference.get(). Later uses
            // check audioService for null, not only serviceBound.
            Audio534079.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio534079.this.serviceBound = true;

            updatePlayerUi();

            if (Audio534079.this.audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    Audio534079.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Restore the correct playlist object to the audioService.
            if (Audio534079.this.playlist != null && Audio534079.this.audioService != null) {
                Playlist servicePlaylist = Audio534079.this.audioService.getPlaylist();
                // An empty or missing service list is replaced with ours, starting from the
                // beginning with no saved position restored.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    // The service has no playlist, or an empty one, so give it ours.
                    Audio534079.this.audioService.setPlaylist(Audio534079.this.playlist);
                    Audio534079.this.audioService.startPosition = 0;
                    Audio534079.this.audioService.setRestorePosition(false);
                } else {
                    // The service has a non-empty playlist; adopt it if it matches ours.
                    if (Audio534079.this.playlist.hasSameSource(servicePlaylist)) {
                        Audio534079.this.playlist = servicePlaylist;
                        Audio534079.this.audioService.startPosition = 0;
                        Audio534079.this.audioService.setRestorePosition(false);
                        // Make it available to the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistAdapter, a pending auto-play request here starts playback
                // whatever state the service is in. It is then cleared so it fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playRequested = false;
                } else if (playRequested) {
                    playTrack(0);
                    playRequested = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio534079.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio534079.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio534079.this.cacheBound = true;

            // Open the cache file for this activity.
            Audio534079.this.cacheService.selectCache("audio_cache.dat");
            Audio534079.this.cacheService.mergeCache("Audio534079_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio534079.this.cacheBound = false;
            Audio534079.this.cacheBinding = null;
        }
    };

    private SharedPreferences getPreferences2() {
        // Repeat and shuffle modes live in this named file, not in the per-activity file from
        // getPreferences. Any activity using the same file name sees the same modes.
        return getSharedPreferences("com.mivorio.dev794332.app951614.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode newrepeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newrepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newrepeatMode;
        }
        updateRepeatIndicator(newrepeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newrepeatMode.name());
                // commit() writes synchronously, so the next getRepeatMode call reads the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Every switch to SHUFFLE reshuffles the local list, even if it was already
                // shuffled.
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list already has the local order, it is not shuffled again. A
                // list shared with the local playlist is therefore shuffled only once.
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // A default is always supplied, so repeatMode is null here only when getPreferences2
            // returned null. valueOf throws if the stored text is no longer a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            // Same rule as getRepeatMode: the stored PLAYLIST_MODE text must stay a valid
            // ShuffleMode name, or valueOf throws.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
            // is saved as the first row.
            if (itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        // May be -1 when the playlist has no current track.
                        int currentTrack = this.playlist.getCurrentTrack();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action is always shown in the toolbar, with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A refresh requested before the menu
        // was created starts its animation now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                shuffle = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }
        shuffle = menu.findItem(R.id.repeat_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                int idToCheck = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }
                shuffle = subMenu.findItem(idToCheck);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Without a playlist the repeat items are not handled here and go to the base
                // class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false, so the base class also receives the shuffle items.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                savePlaylistState();
                // Refresh the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio534079.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text, leaving out the no-track placeholder,
                // and appends the URI when the item shows it.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = "";
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem playing = this.audioService.getCurrentItem();
                    if (playing != null) {
                        if (playing.showsUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += playing.uri;
                        }
                    }
                    message = nowPlaying;
                } else if (this.playlist != null && this.playlist.getCurrentTrack() != -1) {
                    message = getNowPlayingText(this.playlist.getCurrentItem());
                }
                // Falls back to the app label when nothing else gives a message.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getLabel(this, this.appIconId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent mediaIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(mediaIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.hasSameSource(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 opens track info. Groups 1 to 4 set ringtone, notification sound or
                    // alarm sound, or share. The item id carries the row position.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with a phone radio.
                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // onCreateItemContextMenu stores the row position as the menu item id and the action as
        // the group id, so the id is read back as a position.
        int position = item.getItemId();
        // INVALID_POSITION is -1. Such items are passed to the base class untouched.
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Set ringtone
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    // Set notification sound
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    // Set alarm sound
                    if (canWriteSettings()) {
                        requestWritePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem postItem = playlist.getItem(position);
                        if (postItem != null) {
                            String message = getNowPlayingText(postItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getLabel(this, this.appIconId));
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(Audio534079.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio534079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6: {
                if (this.playlist != null) {
                    AudioItem itemToShow = this.playlist.getItem(position);
                    if (itemToShow != null) {
                        // Show track info
                        itemToShow.type.isStream();
                        this.pendingItem = itemToShow;
                        // 3 is MY_DIALOG_GETTING_INFO. onPrepareDialog for that dialog starts the
                        // lookup from pendingItem.
                        this.showDialog(3);
                    }
                }
            }
            break;

            case 11: {
                // Download and play afterwards
                if (this.playlist != null) {
                    AudioItem addItem = this.playlist.getItem(position);
                    if (addItem != null && addItem.isDownloadable() && !addItem.type.isStream()) {
                        // Each PendingIntent gets its own request code. PendingIntents that differ
                        // only in extras would otherwise be treated as the same one and share
                        // extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String titleToPass = addItem.title;
                        Intent audioIntent = new Intent("com.mivorio.dev794332.app951614.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_MANAGER_PREFIX", Audio534079_PlaylistManager.getActionPrefix());

                        if (titleToPass != null && !titleToPass.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev794332.app951614.extra.TITLE", titleToPass);
                        }

                        // The play intent carries a PendingIntent to reload the saved playlist, so
                        // the service can rebuild the list when the download finishes.
                        Intent loadingIntent = Audio534079_PlaylistManager.createLoadIntent(this, "Audio534079_playlist.json");

                        // And pass this with the play intent.
                        audioIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadingIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // requested through an intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(addItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", addItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio534079.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                // Download without playing
                if (this.playlist != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);

                    if (cancelItem != null) {
                        if (cancelItem.isDownloadable()) {
                            if (!cancelItem.type.isStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(cancelItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", cancelItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                }
            }
            break;
            case 13:
                if (this.playlist != null) {
                    // Stop
                    if (this.cacheService != null) {
                        AudioItem stopItem = this.playlist.getItem(position);
                        if (stopItem != null) {
                            this.cacheService.cancelDownload(stopItem.uri);
                        }
                    }
                }
                break;
            case 14:
                // Start
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Start
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (this.audioService != null && this.playlist != null) {
                    // Pause, stop and reset act on the service only when this row is the current
                    // track of the playlist the service is playing.
                    if (isPlayingCurrentPlaylist() && this.playlist.isCurrentTrack(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        // Tell the audioService to pause the track.
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop
                if (this.audioService != null && this.playlist != null) {

                    if (isPlayingCurrentPlaylist() && this.playlist.isCurrentTrack(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (isPlayingCurrentPlaylist() && this.playlist.isCurrentTrack(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setRestorePosition(false);
                        // Set the seek position in the service.
                        this.audioService.seekTo(0);
                        // Reset the saved position in the cache as well.
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUriAt(position), 0);
                        }
                        reset = true;
                    } else {
                        // For any other track only the saved progress in the cache is reset;
                        // without a bound cache service nothing changes and the list is not
                        // redrawn.
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUriAt(position), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete local
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    if (deleteItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(deleteItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a guard above skipped the action.
        return true;
    }

    /**
     * Request codes 1, 2 and 3 set the track as ringtone, notification sound and alarm sound.
     */
    private void requestWritePermissionThenSet(int requestCode, int position) {
        // The request and row are remembered because the permission result and the rationale
        // dialog arrive asynchronously. -1 means nothing is pending.
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionIndex = position;
        // WRITE_EXTERNAL_STORAGE is needed before a track can be handed to SetRingtoneService.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                DialogInterface.OnClickListener processDialog = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio534079.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelDialog = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), processDialog, cancelDialog);
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Codes match the context menu groups: 1 ringtone, 2 notification sound, 3 alarm
                // sound.
                case 1:
                    setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener processDialog,
                                      DialogInterface.OnCancelListener cancelDialog) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, processDialog)
                .setNegativeButton(android.R.string.cancel, processDialog)
                .setOnCancelListener(cancelDialog)
                .create()
                .show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted and is treated as
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, including codes passed to the base
        // class.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    private void requestWriteSettingsThenSet(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionIndex = position;

        // Ask the user to allow the app to modify system settings.
        DialogInterface.OnClickListener processDialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Result is handled in onActivityResult() with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system page where the user lets this package modify system
                        // settings.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app951614"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelDialog = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), processDialog, cancelDialog);
    }

    private boolean canWriteSettings() {
        boolean permitted = true;
        // Below API 23 this permission is granted at install time, so no check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    void loadTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // Cleared first so the progress dialog's cancel listener can no longer cancel a task that
        // has already finished.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            final AudioItem iteminfo = item;
            final ShoutcastInfo shoutcastinfo = shoutcastInfo;
            // Task callbacks may run off the UI thread. handler was created with the activity on
            // the UI thread, so dialog work is posted there.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss 'Please wait' dialog
                    Audio534079.this.removeDialog(3);

                    if (shoutcastinfo == null || shoutcastinfo == ShoutcastInfo.empty()) {
                        Audio534079.this.trackInfoTitle = iteminfo.title;
                        Audio534079.this.trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A stream with a current song shows the item title, a blank line, then
                        // the song title.
                        if (shoutcastinfo.getSongTitle().length() > 0) {
                            Audio534079.this.trackInfoTitle = iteminfo.title + separator + separator + shoutcastinfo.getSongTitle();
                        } else {
                            Audio534079.this.trackInfoTitle = iteminfo.title;
                        }
                        StringBuilder filter = new StringBuilder();
                        // A streamStatus of 0 is shown as offline; any other value as online.
                        filter.append(Audio534079.this.getString(shoutcastinfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        filter.append(separator);
                        filter.append(Audio534079.this.getString(R.string.metadata_current_listeners, shoutcastinfo.currentListeners, shoutcastinfo.uniqueListeners));
                        filter.append(separator);
                        filter.append(Audio534079.this.getString(R.string.metadata_peak_listeners, shoutcastinfo.peakListeners));
                        filter.append(separator);
                        filter.append(Audio534079.this.getString(R.string.metadata_max_listeners, shoutcastinfo.maxListeners));
                        filter.append(separator);
                        filter.append(Audio534079.this.getString(R.string.metadata_bitrate, shoutcastinfo.bitrate));
                        Audio534079.this.trackInfoShoutcast = filter.toString();
                    }
                    Audio534079.this.trackInfoArtist = "";
                    Audio534079.this.trackInfoAlbum = "";
                    Audio534079.this.trackInfoYear = "";
                    Audio534079.this.trackInfoDescription = iteminfo.description;
                    Audio534079.this.trackInfoScrollY = 0;
                    Audio534079.this.showingTrackInfo = true;
                    Audio534079.this.showDialog(MY_DIALOG_TRACK_INFO);

                    Audio534079.this.isNewBadHtml(iteminfo.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        boolean result = false;
        if (html != null) {
            // True for a URI that is not the stream whose last lookup failed. Only one failing URI
            // is remembered, so a new failure replaces the old one.
            if (!html.equals(Audio534079.this.lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Created once and then reused by the activity's managed dialogs; the contents are
            // filled in onPrepareDialog each time it is shown.
            case MY_DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onSaveInstanceState can read the scroll position from it.
                this.trackInfoView = factory
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Audio534079.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio534079.this.showingTrackInfo = false;
                            }
                        }).create();

            case MY_DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait also drops the pending item, so a restored instance
                        // does not restart the lookup.
                        if (Audio534079.this.pendingTask != null) {
                            Audio534079.this.pendingTask.cancel(true);
                            Audio534079.this.pendingTask = null;
                            Audio534079.this.pendingItem = null;
                            removeDialog(MY_DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case MY_DIALOG_TRACK_INFO:
                // Each section below is shown only when its text is non-empty, and hidden together
                // with its heading and divider otherwise.
                if (this.showingTrackInfo) {
                    if (this.trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                                titleView.setText(this.trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeadView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistHeadLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.VISIBLE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(this.trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.GONE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        artistHeadView = trackInfoView.findViewById(R.id.album_heading);
                        artistHeadLineView = trackInfoView.findViewById(R.id.album_line);
                        artistView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.VISIBLE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(this.trackInfoAlbum);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.GONE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        artistHeadView = trackInfoView.findViewById(R.id.year_heading);
                        artistHeadLineView = trackInfoView.findViewById(R.id.year_line);
                        artistView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.VISIBLE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(this.trackInfoYear);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.GONE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        // Shown when the info comes from a shoutcast server
                        artistHeadView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        artistHeadLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        artistView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.VISIBLE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(this.trackInfoShoutcast);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.GONE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        artistHeadView = trackInfoView.findViewById(R.id.description_heading);
                        artistHeadLineView = trackInfoView.findViewById(R.id.description_line);
                        artistView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.VISIBLE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(this.trackInfoDescription);
                                artistView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted because the ScrollView has not been laid out yet, so
                                    // an immediate scrollTo would have no effect.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Audio534079.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (artistHeadView != null) {
                                artistHeadView.setVisibility(View.GONE);
                            }
                            if (artistHeadLineView != null) {
                                artistHeadLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case MY_DIALOG_GETTING_INFO:
                AudioItem itemToProcess = this.pendingItem;
                if (itemToProcess != null) {
                    String filePath = itemToProcess.uri;
                    // Streams are looked up live. Files and assets are read with
                    // MediaMetadataRetriever.
                    if (itemToProcess.type.isStream()) {
                        // Stream
                        if (isNewBadHtml(filePath)) {
                            this.pendingItem = itemToProcess;
                            final AudioItem streamItem = itemToProcess;
                            LiveTrackInfoTask.OnLiveDataLoadListener onLiveDataLoadListener = new LiveTrackInfoTask.OnLiveDataLoadListener() {
                                @Override
                                public void onLoadFinished(ShoutcastInfo shoutcastInfo, AudioItem item) {
                                    loadTrackInfo(streamItem, shoutcastInfo);
                                }

                                @Override
                                public void onLoadError(AudioItem item) {
                                    // Skip the lookup for this stream next time.
                                    lastBadHtml = streamItem.uri;
                                    loadTrackInfo(streamItem, ShoutcastInfo.empty());
                                }
                            };
                            LiveTrackInfoTask liveTask = new LiveTrackInfoTask(onLiveDataLoadListener);
                            this.pendingTask = liveTask;
                            // Kept in pendingTask so cancelling the progress dialog or destroying
                            // the activity can cancel it.
                            liveTask.execute(new String[]{filePath});
                        } else {
                            loadTrackInfo(itemToProcess, ShoutcastInfo.empty());
                        }
                    } else {
                        // Local file
                        this.pendingItem = itemToProcess;
                        final AudioItem infoItem = itemToProcess;
                        FileMetadataTask.OnMetadataLoadListener onMetadataLoadListener = new FileMetadataTask.OnMetadataLoadListener() {
                            @Override
                            public void onLoadFinished(final MediaMetadataRetriever mediaMetadata, AudioItem item) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss 'Please wait' dialog
                                            removeDialog(MY_DIALOG_GETTING_INFO);

                                            trackInfoTitle = infoItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            // extractMetadata returns null for missing keys.
                                            // onPrepareDialog treats null artist, album and year
                                            // as absent and hides those sections.
                                            if (mediaMetadata != null) {
                                                String title = mediaMetadata.extractMetadata(
                                                        MediaMetadataRetriever.METADATA_KEY_TITLE);
                                                if (title != null && title.length() > 0) {
                                                    trackInfoTitle = title;
                                                }
                                                trackInfoArtist = mediaMetadata.extractMetadata(
                                                        MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                                trackInfoAlbum = mediaMetadata.extractMetadata(
                                                        MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                                trackInfoYear = mediaMetadata.extractMetadata(
                                                        MediaMetadataRetriever.METADATA_KEY_YEAR);
                                                // Released once the strings are copied, since the
                                                // retriever holds native resources.
                                                try {
                                                    mediaMetadata.release();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = infoItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(MY_DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onLoadError(AudioItem item) {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss 'Please wait' dialog
                                            removeDialog(MY_DIALOG_GETTING_INFO);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        };
                        if (itemToProcess.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(onMetadataLoadListener);
                            this.pendingTask = assetTask;
                            try {
                                String assetFolder = playlist != null ? playlist.assetFolder : null;
                                // An empty or null asset folder, or no list yet after a restart,
                                // uses the URI as the asset path.
                                // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + filePath : filePath;
                                // openFd throws an IOException for a missing asset, and also for
                                // an asset stored compressed in the package.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss 'Please wait' dialog
                                            removeDialog(MY_DIALOG_GETTING_INFO);
                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                            // Asset items end here, so they never also start the plain-file task
                            // below.
                            return;
                        }

                        FileMetadataTask fileTask = new FileMetadataTask(onMetadataLoadListener);
                        this.pendingTask = fileTask;
                        fileTask.execute(new String[]{filePath});
                    }
                } else {
                    // With no pending item, the waiting dialog is removed and an error shown
                    // instead of leaving it open.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(MY_DIALOG_GETTING_INFO);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // 50 is the request code used for the write settings screen.
        if (requestCode == 50) {
            // The settings screen returns no useful result code, so access is checked again
            // directly.
            if (canWriteSettings()) {
                // Continues with the storage permission step for the request that sent the user to
                // the settings screen.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                    requestWritePermissionThenSet(this.pendingPermissionRequest,
                            this.pendingPermissionIndex);
                }
            } else {
                // Permission was not granted, so drop the pending request.
                this.pendingPermissionRequest = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is
            // treated as having one.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void setRingtoneForType(int position, int ringtoneType) {
        // Check external storage ready before proceeding
        String storageState = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise the user is told and nothing
        // is sent.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem ringtone = null;
            if (this.playlist.isValidIndex(position)) {
                ringtone = this.playlist.getItem(position);
            }
            if (ringtone != null) {
                // Live streams cannot be used as a sound.
                if (ringtone.type.isStream()) {
                    Toast.makeText(Audio534079.this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds work without telephony; only the ringtone
                    // needs a phone radio.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_ITEM", ringtone);
                        serviceIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        serviceIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(Audio534079.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(Audio534079.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio534079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types are accepted; callers pass nothing else.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused so quick toggles replace its text instead of queueing several
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible, with
            // progressVisible tracking the next state.
            if (Audio534079.this.currentTimeView != null) {
                if (Audio534079.this.progressVisible) {
                    Audio534079.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio534079.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio534079.this.progressVisible = !Audio534079.this.progressVisible;
            }
        }
    });

    private String getNowPlayingText(AudioItem pendingItem) {
        String nowPlayingText = "";
        if (pendingItem != null) {
            String title = pendingItem.title;
            if (title != null && title.length() > 0) {
                // Title present: append artist, album and year when known.
                nowPlayingText = title;
                String artist = pendingItem.artist;
                String album = pendingItem.album;
                String year = pendingItem.year;
                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)";
                // title alone gives "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText += " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // When the item shows its URI, it follows the text after a space.
                if (pendingItem.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += pendingItem.uri;
                }
            } else {
                // No title present, so use the URI.
                String path = pendingItem.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = pendingItem.uri;
                }
            }
        }
        // Every result goes through the listening_to format, including an empty text when the item
        // is null.
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTrackTitle(String trackTitle) {
        // Stored even when the view is missing, so onSaveInstanceState keeps the text and it is
        // restored on recreate.
        this.statusText = trackTitle;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(trackTitle);
        }
    }

    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or a service playing another list, the controls show the idle
            // state.
            if (this.audioService == null ||
                    !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    // The seek bar works in the same units as getCurrentPosition and seekTo, so
                    // progress maps straight to a seek target.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown text only when nothing, or the no-track
                    // placeholder, is shown.
                    if (this.titleView == null || this.statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Update the seek bar every second while playing.
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Reinstalled on every call. Only user drags seek, and only while this playlist is
                // the one playing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio534079.this.audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Set the audioService to the seek position.
                                Audio534079.this.audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadingIntent = new Intent(
                "com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.action.LOAD",
                null,
                this,
                Audio534079_PlaylistManager.class);
        loadingIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio534079_playlist.json");
        loadingIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadingIntent);
    }

    private void savePlaylist() {
        Intent savingIntent = new Intent(
                "com.mivorio.dev794332.app951614.Audio534079.PlaylistManager.action.SAVE",
                null,
                this,
                Audio534079_PlaylistManager.class);
        savingIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio534079_playlist.json");
        // The playlist reaches the manager through this static handoff, not through the intent, so
        // it must be set before startService.
        Audio534079_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(savingIntent);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's current track
     * and playback state when it is playing the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, carrying over the track the service is actually
        // playing. If the service holds a list from a different source, it returns early and the
        // service keeps that list untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is trusted only while it still points
                    // at the item the service reports as playing. Otherwise the index is looked up
                    // again in the new list.
                    int trackIndex = servicePlaylist.getCurrentTrack();
                    if (trackIndex == -1 ||
                            !AudioItem.equal(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Looks the item up by equality first, then by URI. For example, if
                            // the playing item sat at index 4 in the old list and at index 6 in
                            // the new one, the new list's current track becomes 6.
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                // Try to match by URI instead.
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current track unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentTrack(trackIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, including the
                // identical-list case, so the adapter shows the service's real state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Requires a bound cache service, a non-empty file name, and an existing file at the path
        // the service gives for it.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the pause button while the service is playing the current playlist,
     * otherwise the play button.
     *
     * @param requestedServicePlaying If the service has indicated it is in the playing state.
     */
    private void updatePlayPauseButtons(boolean requestedServicePlaying) {
        boolean isPlaying = false;
        // Shows pause only when the service reports playing and is playing this playlist;
        // otherwise play shows. Exactly one of the two is visible.
        if (requestedServicePlaying) {
            if (isPlayingCurrentPlaylist()) {
                isPlaying = true;
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (newRepeatMode) {
                // OFF uses the dimmed tint. ALL_TRACKS and ONE_TRACK use the full tint, and
                // ONE_TRACK also has its own icon.
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColor(Audio534079.this, R.attr.colorPrimary));
                    image.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE changes only the tint and keeps the current icon.
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void stopBlink() {
        if (this.blinkHelper != null) {
            if (this.currentTimeView != null) {
                this.blinkHelper.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Button.OnClickListener:
    @Override
    public void onClick(View v) {
        // A null view maps to NO_ID, which matches no branch.
        int id = v != null ? v.getId() : View.NO_ID;
        if (id == R.id.play) {
            // Tell the audioService to play the current track of the playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;

                Intent mediaIntent = new Intent(this.audioService.getPlayAction(), null, this,  this.audioService.getClass());
                // Plays the playlist's current track. Without a playlist, index 0 is sent.
                mediaIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentTrack() : 0);
                mediaIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                startService(mediaIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Tell the audioService to pause for the playlist.
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this,  this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            // Tell the audioService to stop playing for the playlist.
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this,  this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Tell the audioService to play the previous track.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this,  this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio534079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Tell the audioService to play the next track.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this,  this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio534079.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle the shuffle option
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through off, repeat one track and repeat all tracks.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void startRefreshAnimation() {
        // Without a refresh menu item yet, the request is remembered and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared in both cases, so a stopped animation is not replayed when the menu is created
        // later.
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the cached files and the
     * playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(). doInBackground reads the activity's fields from a worker
         * thread.
         */
        Audio534079 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread. The list is redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = ExternalStorage.isAvailable();
                boolean storageWritable = ExternalStorage.isWritable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled() is checked on every track, so cancel(true) in onStop stops the
                    // walk between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.matches(playingItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.available) {
                                    // A downloaded flag is dropped when storage is unavailable or
                                    // the cached file has gone missing.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cached.filename))) {
                                        activity.cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.filename)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                // Queued downloads are restarted only with writable storage, and
                                // never for streams or items that are not downloadable.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING, PLAYING or PAUSED. In
                            // any other state its status is left as it is and not counted as a
                            // change.
                            if (isCurrentPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag and DOWNLOADED status are
                    // reconciled; playback statuses are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.available) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cached.filename)) {
                                        activity.cacheService.setAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Integer identifier for dialogs.
    public static final int MY_DIALOG_TRACK_INFO = 2;
    /**
     * 3 is also used as a literal in showDialog and removeDialog calls above; change those
     * together with this value.
     */
    public static final int MY_DIALOG_GETTING_INFO = 3;
}
