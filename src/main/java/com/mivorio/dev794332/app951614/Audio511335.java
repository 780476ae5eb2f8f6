/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView,
 * binds to AudioService to play tracks and to AudioCacheService for cached copies, and mirrors
 * player state in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators.
 * Playback commands mostly go out as intents started on the bound service's class, and state comes
 * back as local broadcasts to the inner receivers, which onStart registers and onStop unregisters.
 * Expandable playlists are loaded, expanded and saved by Audio511335_PlaylistManager, which
 * returns its result through a shared cached playlist plus a broadcast. Track context menus lead
 * to a metadata dialog, sharing, cache actions and a permission chain for setting a ringtone,
 * notification or alarm sound.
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

public class Audio511335 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable passes it this
     * activity and a fixed key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    
    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog's text and scroll
     * offset; onCreate reads them back so onPrepareDialog can refill a dialog that the system
     * restores after recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Name given to every playlist this activity builds, both the resource-built one in onCreate
     * and the seed playlist that expandPlaylist hands to the manager.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio511335/playlist_951614_794332_511335";
    /**
     * File the playlist manager is told to load from, save to and expand into for this screen;
     * loadPlaylist, savePlaylist, expandPlaylist and the download-then-play action all pass it.
     */
    private static final String PLAYLIST_FILENAME = "Audio511335_playlist.json";

    /**
     * Merged into the cache service's selected cache as soon as the cache connection is
     * established.
     */
    private static final String CACHE_FILENAME = "Audio511335_cache.dat";

    /**
     * SharedPreferences file used by getPrefs for the shuffle and repeat choices, kept apart from
     * the per-activity store that savePlaybackState writes through getPreferences.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev794332.app951614.AudioActivity";

    /**
     * -1 means not yet chosen; onCreate fills it from AppInfo.getIconId, and it later picks the
     * label used in share text when nothing is playing.
     */
    int themeIndex = -1;
    /**
     * Set from the toolbar swatch and painted behind the music controls; a swatch colour of -1
     * leaves it unchanged.
     */
    private int toolbarColor;
    
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Ids for the two managed dialogs: DIALOG_METADATA is the indeterminate progress shown while
     * track info loads, DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;
    /**
     * Bundle key for pendingItem; finding it on restore tells onCreate that a metadata lookup was
     * in progress.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the getPrefs store; values are the enum constant names, read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Keys in the per-activity store written by savePlaybackState; PREF_PLAYLIST_INDEX is read
     * back by refreshPlaylistView to restore the scroll position.
     */
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYLIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Launch intent extra naming a track to start automatically; absent means -1, meaning none.
     */
    private static final String EXTRA_AUTO_PLAYER_TRACK_INDEX = "AutoPlayTrack";
    /**
     * These three values serve both as permission request codes and as context menu group ids, so
     * one number carries the chosen sound type from the menu, through a permission request, into
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * saved sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context menu group id for the Track info item; the item's id is the track index.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Text last assembled by showTrackInfoDialog; kept in fields rather than only in the views so
     * the dialog can be refilled from the saved bundle after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up for DIALOG_METADATA; onPrepareDialog dismisses the
     * progress dialog when this is null.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoLoadTask infoTask;
    /**
     * Stream uri that isTrackChanged compares against; a stream whose uri equals it gets no live
     * lookup. Declared volatile so that a write on one thread is seen by a read on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available; every
     * path that acts on it clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHolder pendingMetadata;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no sound request is waiting. The code and track are stored before asking for a
     * permission because the permission and settings callbacks carry no track index.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackType = PlaybackMode.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast replaces its text instead of building a
     * new toast per message.
     */
    private Toast toast = null;
    /**
     * ARGB defaults until applyThemeColors replaces them; textColor tints active controls,
     * inactiveColor tints the shuffle and repeat indicators when they are off.
     */
    private int textColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so a bind already in flight is not repeated, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private String statusText;
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Track index from the launch intent, or -1; cleared once it has been played.
     */
    private int autoPlayTrack = -1;
    /**
     * On connection, adopts the service, refreshes the controls and reconciles the activity's
     * playlist with the one the service holds before any pending auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // The binder carries a reference to the running service object, which is fetched here.
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            
            // Runs before the playlist reconciliation below, so the controls show the service's
            // state at once.
            updatePlayerUi();

            // The Paused broadcast for a service that was already paused before this bind has come
            // and gone, so the time blinking is started here instead.
            if (audioService != null && isPlayingPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist. Otherwise, when both lists come
                // from the same source, the activity adopts the service's list so the screen shows
                // the order and current track that are really playing; a different source leaves
                // both sides unchanged.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Playback of the handed-over list starts from position 0, without restoring a
                    // saved position.
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                else {
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track named by the launch intent takes priority over the generic auto-play of
                // track 0; both markers are cleared so a later reconnection does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy clears
        // it.
        @Override public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Adopts the cache service and prepares its cache files as soon as it is connected.
        @Override public void onServiceConnected(ComponentName component, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sb.serviceReference.get();
            cacheServiceBound = true;
            // Selects a cache file on the service, then merges this activity's own cache file into
            // it, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_FILENAME);
        }

        @Override public void onServiceDisconnected(ComponentName component) {
            // Dropped with the connection.
            cacheServiceBound = false;
            pendingMetadata = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick toggles the current time's visibility. With titleBlinkVisible starting false,
        // the first tick hides the label and sets the flag to true, and the next tick shows it
        // again.
        @Override public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after use, so it always names what the next tick will do.
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once, then reposts itself 1000 ms later only while the
     * service reports playing; once playback stops the chain ends. updatePlayerUi starts the
     * chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            // A position of -1 means the service has no position to report.
            int position = audioService.getCurrentPosition();
            // For -1, the bar is still given the raw value, which ProgressBar clamps to its
            // minimum, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Posting on the seek bar ties the callback to that view's message queue.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Delegates to the shared static checker with this activity and a fixed key.
     */
    @Override protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The title resource also serves as the analytics value in the click handlers.
     */
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio511335_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the audio_main layout as this activity's content view.
     */
    @Override protected void setContentView() {
        int layoutX;
        layoutX = R.layout.audio_main;

        setContentView(layoutX);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the controls, restores dialog and refresh state from the bundle, then decides how to
     * get a playlist: while the playlist manager is busy it waits for the manager's broadcast, an
     * expandable playlist is requested from the manager, and otherwise one is built at once from
     * the resource arrays.
     */
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio511335_activity_title);

        // The controls live in a ViewStub that is inflated here; if inflation yields no view, the
        // stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because setControlsPlaying toggles them
        // often; the null checks let either method look them up first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Unlike the other views, the list is used without a null check, so the layout has to
        // provide it.
        recyclerView = findViewById(R.id.recycler);
        // Row changes will not change the list's own size, letting RecyclerView skip a full
        // relayout on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Left alone if something set it before onCreate ran.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getIconId(this);
        }

        boolean showInfo = false;
        // Restores the dialog and refresh state from the saved bundle.
        if (b != null) {
            showInfo = b.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInfo;

            lastBadHtml = b.getString(LAST_BAD_7_HTML);
            // A surviving pendingItem means a metadata lookup was running, so showInfo is forced
            // true; that makes the playlist load below accept no age allowance.
            pendingItem = b.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showInfo = true;
            }

            trackInfoTitle = b.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = b.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = b.getString(TRACK_INFO_ARTIST);
            trackInfoYear = b.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = b.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = b.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = b.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restoring the status also puts it back into the title view.
            statusText = b.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restored so that onCreateOptionsMenu can show the spinner and keep or remove the
            // refresh item as before.
            startProgressWhenReady = b.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = b.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = b.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not start the same
        // track again.
        if (intent != null && b == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAYER_TRACK_INDEX, -1);

            boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // While the manager is busy, no new request is sent; the result arrives later through
        // PlaylistManagerReceiver.
        if (Audio511335_PlaylistManager.isBusyLoading(this)) {
            if (b == null) {
                // Expandability is recomputed only on a fresh start, since a restored bundle
                // already holds it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio511335_track_types, R.array.Audio511335_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner appears only for an expansion, not for a plain load or save.
            if (Audio511335_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            // Not busy: decide again from the resource arrays whether this playlist needs the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio511335_track_types, R.array.Audio511335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved file up to a day old; when the info dialog is
                // showing or was being prepared, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showInfo ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // Non-expandable: the playlist is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_STORAGE_KEY;
                // addTracks returns the builder that build() is called on, so source, modes and
                // class name are set on that returned builder.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio511335_track_files,
                                                                           R.array.Audio511335_track_titles,
                                                                           R.array.Audio511335_track_descriptions,
                                                                           R.array.Audio511335_track_types);
                // Modes come from the saved preferences so a rebuilt list keeps the user's
                // choices.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // Loads a content ad into the layout slot; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, adLayout);

        // The default display's rotation is recorded when it is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the foreground and dimmed colours and tints every control. A value of -1, which as an
     * ARGB int is opaque white, selects the toolbar theme's tint; any other value is used as
     * given.
     */
    private void applyThemeColors(int themeTextColor) {
        // When there is no toolbar theme, the previous textColor stays.
        if (themeTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTint(ThemeUtils.loadTheme(this, toolbarThemeId));
            }
        }
        else {
            textColor = themeTextColor;
        }
        // inactiveColor starts equal to textColor and is replaced by a dimmed form of it only when
        // a toolbar theme exists.
        inactiveColor = textColor;

        // The theme attribute is looked up again here because the branch above may not have needed
        // it.
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedTint(ThemeUtils.loadTheme(this, toolbarThemeId), textColor);
        }

        // Playback buttons, title and times use the full colour; shuffle and repeat start dimmed
        // and are recoloured by their update methods.
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(textColor);
        }

        txt = findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(textColor);
        }

        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Dimmed until updateShuffleIndicator or updateRepeatIndicator shows an active mode.
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txt = findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(textColor);
        }
    }

    /**
     * Called with colours picked from the toolbar; a swatch colour of -1 leaves the controls'
     * background as it is, while the text colour is always applied.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Passing the swatch text colour through means -1 here also falls back to the theme tint.
        applyThemeColors(swatchTextColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String buildEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the player service and registers the three local receivers. Each step is guarded by
     * its field, so a second onStart without onStop does not bind or register twice; onStop clears
     * the fields again.
     */
    @Override protected void onStart() {
        super.onStart();

        // The playback mode is read again on every start, so a preference change takes effect on
        // return.
        playbackType = PodcastPreferences.getPlaybackMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
        // finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            Intent startService = new Intent("com.mivorio.dev794332.app951614.audio.action.START", null, this, AudioService.class);
            startService.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
            bindService(startService, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service state, now-playing text, position, track changes and errors all reach
            // AudioServiceReceiver through this filter.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Drawn at once so the screen shows an idle state until the service connects.
        updatePlayerUi();
    }

    /**
     * On return to a stopped activity, only an expandable playlist is refreshed: status EXPANDED
     * leads to a new expansion, SAVED to a load that accepts a file up to a day old, and any other
     * status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on the same condition.
        if (playlistExpandable) {
            AdManager.refresh();

            // The manager reports where its last run ended.
            PlaylistStatus status = Audio511335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playback marker on every pause.
     */
    @Override protected void onPause() {
        super.onPause();
        // Written before the activity can be killed, so refreshPlaylistView can restore the
        // position later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Tears down in this order: save the playlist, cancel background work, unbind, unregister the
     * receivers, drop view references and stop the spinner.
     */
    @Override protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves are not queued.
        if (playlistExpandable && !Audio511335_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Covers a bind that was requested but never connected, as well as a connected one.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These two are looked up again when null, by setTitleText and updatePlayerUi, after the
        // next start.
        titleView = null;
        seekBar = null;
        // Only the action view is cleared; refreshMenuItem itself stays.
        hideRefreshProgress();
    }

    /**
     * Cancels any info lookup and stops the blinker before the activity goes away.
     */
    @Override protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // Stops the blinker's timer.
        progressBlinker.stop();

        super.onDestroy();
    }

    /**
     * Flags that a configuration change is keeping state across the restart.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and status state that onCreate reads back.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a lookup is running.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no offset is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // The info text is written even when null, restoring a blank dialog state.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    /**
     * Seeds the manager with a track-less playlist carrying this screen's name, source, modes and
     * class, then asks it to expand the resource arrays, save the result to PLAYLIST_FILENAME and
     * broadcast PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio511335_PlaylistManager.class);

        // Set on the builder before build() so the expanded list inherits them.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = PLAYLIST_STORAGE_KEY;
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.activityClassName = getClass().getName();
        // The manager reads this cached playlist when it handles the EXPAND intent, so it has to
        // be set before startService.
        Audio511335_PlaylistManager.setCachedPlaylist(pb.build());

        // Resource ids travel rather than contents; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", R.array.Audio511335_track_files);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio511335_track_titles);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio511335_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio511335_track_types);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks for the expanded list to be written to disk afterwards, so a later start can load
        // it instead of expanding again.
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The service is started with the application context's class target, independent of this
        // activity's lifetime.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The scroll position
     * saved by savePlaybackState is restored. Any pending auto-play then starts if the service is
     * stopped or is paused on a different playlist.
     */
    private void refreshPlaylistView() {
        // Called before the list exists, nothing happens.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio511335);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The per-activity store holds the first fully visible row written by savePlaybackState; 0
        // when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_PLAYLIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a connected service; without them the pending
        // markers stay for onServiceConnected to handle.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean playing;

        // A named track starts only when the service is stopped, or paused on a different
        // playlist, so a track already playing is not interrupted. If the service is paused on
        // this same playlist, nothing starts, yet autoPlayTrack is still cleared.
        if (autoPlayTrack >= 0) {
            playing = playlist.hasSameSource(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (!autoPlayPending) {
            return;
        }
        else {
            // autoPlayTrack < 0
            playing = playlist.hasSameSource(audioService.getPlaylist());
            
            // Same rule as above, applied to track 0.
            if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                playTrack(0);
            }
        }

        // Reached only after one of the two auto-play branches ran.
        autoPlayPending = false;
    }

    /**
     * Row taps start that track; RecyclerView reports NO_POSITION as -1, which the guard below
     * drops.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = buildEventKey();
        String value = getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the activity's playlist, checks that the adapter has an item at
     * that index, then hands the whole playlist to the service and starts its play action for that
     * index. If no service is connected nothing is sent, although the current track has already
     * moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentTrack(trackIndex);
        }

        // The adapter's item decides whether the index is usable; an index without an item stops
        // here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        // The service is given the playlist before the play intent so the index refers to this
        // list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Starts from the beginning of the track rather than a restored position.
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            // Uses the service's own action name and class, so the command reaches whichever
            // service is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes updatePlayerUi take the title from the service again.
            titleView = null;
            // If the connection was lost, the same intent is used to bind again and
            // onServiceConnected redraws; otherwise the controls are redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat choices live in this named file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, updates the indicator, stores the
     * mode name and shows the status text if any. A null or empty status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The indicator follows the requested mode even when there is no service or playlist.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit() writes synchronously, so the choice is on disk before the method
                // returns.
                editor.commit();
            }
        }

        // Menu choices pass null here, while indicator taps pass a message.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the status text if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL just changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Without a service playlist, only the activity's list is affected.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity list or it is
                // not already in the activity's order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Drawn from the requested mode, not read back from the playlist.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Stored preference first, with OFF as the default name. Enum.valueOf throws
     * IllegalArgumentException for a name it does not know rather than returning null, so the
     * fallbacks below apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // An absent key gives the OFF name and so the OFF constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: the activity's playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default; valueOf throws for an unknown
     * stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // An absent key gives SEQUENTIAL.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list scroll position and the playlist's playback state and current track in the
     * per-activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // RecyclerView returns NO_POSITION (-1) when no row is fully visible, as with an empty
        // list; 0 is stored instead.
        int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePos == RecyclerView.NO_POSITION) {
            firstVisiblePos = 0;
        }

        // getPreferences uses a file private to this activity class.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_PLAYLIST_INDEX, firstVisiblePos);

                if (playlist != null) {
                    // The playback state is stored as its enum name.
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK_INDEX, playlist.getCurrentTrack());
                }

                // Written synchronously before returning.
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items by the current
     * flags.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the action bar with its own icon; when disabled it is
        // removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int drawableId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(drawableId);
                }
            }
        }
        else {
            // Removing the item keeps the disabled action out of the overflow as well.
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while a refresh action is wanted; showRefreshProgress and
        // hideRefreshProgress work on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is applied now that the item is known.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the stored modes each
     * time the menu opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                // SEQUENTIAL checks the off entry; any other mode checks on.
                MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS pick their own entries.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result true marks the item consumed; anything left false, including the shuffle choices and
     * repeat choices made while there is no playlist, is also passed to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Refresh stores the scroll position, then starts an expansion; the new list arrives
            // as PLAYLIST_EXPANDED.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                String event = buildEventKey();
                String value = getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Builds share text from what the service is playing, else from the playlist's current
            // track, else from the app label.
            case R.id.share: {
                String nowPlayingText = "";

                // With a current service track, the text is listening_to with the title, unless
                // the title is empty or the no-track placeholder, followed by the item's uri when
                // the item shows it.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // Example: title "Tune" and an item that shows uri "u" give the listening_to
                    // text for "Tune", a space, then "u".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    // If the title was rejected, the uri alone is used, without a leading space.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentTrack() != -1) {
                    // -1 means the playlist has no current track.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Fallback: listening_to with the label selected by themeIndex.
                if (nowPlayingText.length() == 0) {
                    String themeName = AppInfo.getLabel(this, themeIndex);
                    nowPlayingText = getString(R.string.listening_to, themeName);
                }

                // Sent as plain text through the system share chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);

                result = true;
                break;
            }
            // Shows the no-current-track message and consumes the item.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }
            // Shuffle choices apply immediately without a toast.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices are applied only when a playlist exists; without one the item is not
            // consumed.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // Stop goes to the service as its stop action; the item is consumed even without a
            // service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;
            }
        }

        // Anything this switch did not consume goes to the base class.
        if (result) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True when both exist and the service plays a list from the same source as this activity's;
     * it guards nearly every UI update from the service, so other playback is not shown here.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Builds the per-track context menu. Every item's id is the track index and its group id the
     * action, which onContextItemSelected decodes; an invalid index gives no items.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Covers both a missing playlist and an out-of-range index.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // A null item still yields a menu, titled generically and without the info entry.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group MENU_GROUP_TRACK_INFO opens the metadata dialog for this index.
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(PERMISSIONS_REQUEST_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        // The sound entries use the permission request codes as their groups.
        if (notificationMenuEnabled) {
            menu.add(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(PERMISSIONS_REQUEST_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Group 4 is the share action handled in onContextItemSelected.
        if (shareMenuEnabled) {
            // Share group
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context item by group id, with the item id as the track index. An id of -1 and
     * unknown groups go to the base class; every case handled here returns true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The item id holds the track index, not a resource id.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id names the action.
        int menuId = item.getGroupId();
        switch (menuId) {
            // Opens the progress dialog; onPrepareDialog starts the actual lookup for pendingItem.
            case MENU_GROUP_TRACK_INFO: {
                if (playlist == null) {
                    break;
                }

                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.type.isStream();
                    // Stored before showDialog because onPrepareDialog reads it.
                    pendingItem = infoItem;
                    showDialog(DIALOG_METADATA);
                }

                break;
            }
            // Each sound type first checks system-settings write access, then storage permission,
            // before the sound is set.
            case PERMISSIONS_REQUEST_RINGTONE: {
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // With write access already granted, only storage permission remains; otherwise
                // the settings screen comes first and onActivityResult continues the chain.
                if (canWriteSettings()) {
                    requestStorageThenSetSound(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                }
                else {
                    requestSettingsThenSetSound(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                }

                break;
            }

            case PERMISSIONS_REQUEST_NOTIFICATION: {
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageThenSetSound(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                }
                else {
                    requestSettingsThenSetSound(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                }

                break;
            }

            case PERMISSIONS_REQUEST_ALARM: {
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStorageThenSetSound(PERMISSIONS_REQUEST_ALARM, trackIndex);
                }
                else {
                    requestSettingsThenSetSound(PERMISSIONS_REQUEST_ALARM, trackIndex);
                }

                break;
            }
            // Shares the selected track's text, falling back to the app label.
            case 4: {
                // Share the selected track
                if (!shareMenuEnabled) {
                    break;
                }

                // Stays null on failure, so the guard below sends nothing after the error toast.
                Intent intent = null;

                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String nowPlayingText = buildNowPlayingText(shareItem);
                        if (nowPlayingText.length() == 0) {
                            String themeName = AppInfo.getLabel(this, themeIndex);
                            nowPlayingText = getString(R.string.listening_to, themeName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

                break;
            }
            // Builds a PLAY intent for this track and hands it to the cache as a PendingIntent so
            // playback can follow the download; streams and non-downloadable items are skipped.
            case 11: {
                // Download to the cache, then play
                if (playlist == null) {
                    break;
                }

                AudioItem playItem = playlist.getItem(trackIndex);
                // Only downloadable, non-stream items can be cached.
                if (playItem == null || !playItem.isDownloadable() || playItem.type.isStream()) {
                    break;
                }

                // Separate request codes from IdGenerator keep this PendingIntent and the load one
                // below distinct, since PendingIntent.getService would otherwise return an
                // existing match.
                int requestCode = IdGenerator.nextId();
                Playlist playPlaylist = playlist;
                String title = playItem.title;
                // Targets AudioService directly with PLAY and player type 0.
                Intent serviceIntent = new Intent("com.mivorio.dev794332.app951614.audio.action.PLAY", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);

                if (playPlaylist != null) {
                    serviceIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_ID", playPlaylist.id);
                }

                // Lets the player address this playlist manager's actions.
                serviceIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_MANAGER_PREFIX", Audio511335_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    serviceIntent.putExtra("com.mivorio.dev794332.app951614.extra.TITLE", title);
                }

                // A second PendingIntent lets the player reload this playlist from
                // PLAYLIST_FILENAME.
                Intent loadIntent = Audio511335_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                // Flags 0: default PendingIntent behaviour.
                PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                serviceIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT", loadPending);

                // A null PendingIntent shows the service error toast instead.
                PendingIntent playPending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                if (playPending != null) {
                    // A bound cache service takes the request directly; otherwise a DOWNLOAD
                    // intent with autoplay and the PendingIntent is started.
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(playItem.uri, false, true, playPending);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", playItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY_INTENT", playPending);
                        startService(cacheIntent);
                    }

                    String eventKey = buildEventKey();
                    String eventMessage = getActivityTitleForAnalytics();
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }

                break;
            }
            // Plain download of a non-stream, downloadable item, with autoplay off.
            case 12: {
                // Download to the cache
                if (playlist == null) {
                    break;
                }

                AudioItem downloadItem = playlist.getItem(trackIndex);
                // Same eligibility rule as download-then-play.
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isStream()) {
                    break;
                }

                // Direct call when bound, DOWNLOAD intent otherwise.
                if (audioCacheService != null) {
                    audioCacheService.download(downloadItem.uri);
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", downloadItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }

                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13: {
                // Cancel a download
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                AudioItem cancelItem = playlist.getItem(trackIndex);
                if (cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.uri);
                }

                break;
            }
            // Groups 14 and 15 both play the track.
            case 14:
            case 15: {
                // Play
                playTrack(trackIndex);

                String eventKey = buildEventKey();
                String eventMessage = getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when this row is the current track of the list the service is playing.
            case 16: {
                // Pause the current track
                if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    // The position is reset before pausing, so no saved position is restored.
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            }
            case 17: {
                // Stop the current track
                if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }
            // Resets the saved position of a track and redraws the list if anything changed.
            case 18: {
                // Reset the playback position
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean reset = false;

                // For the playing track, the player seeks to 0 and, if the cache is bound, its
                // stored progress is zeroed too.
                if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                    }

                    reset = true;
                }
                else if (audioCacheService != null) {
                    // For any other track, only the cache's stored progress is zeroed, and only
                    // when the cache is bound.
                    audioCacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                    reset = true;
                }

                // Redraws only when something was actually reset.
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            // Deletes the cached copy, directly when bound or through a DELETE intent otherwise.
            case 19: {
                // Delete from the cache
                if (playlist == null) {
                    break;
                }

                AudioItem deleteItem = playlist.getItem(trackIndex);
                if (deleteItem == null) {
                    break;
                }

                // The intent path runs even when no cache service is bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(deleteItem.uri);
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", deleteItem.uri);
                    startService(cacheIntent);
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return result;
    }

    /**
     * Asks for storage permission if needed, then sets the sound. Granted: the sound is set at
     * once and the saved request cleared. Previously refused: a rationale dialog asks first.
     * Otherwise the system request is made directly and onRequestPermissionsResult continues.
     */
    private void requestStorageThenSetSound(int requestCode, int trackIndex) {
        // Saved first, because the dialog and permission callbacks only have these fields to go
        // on.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Storage write access is needed to set a sound from a track.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user refused before without choosing not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio511335.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Ignore requests, clear saved requests
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // Clear any saved requests
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else {
                // The sound constant doubles as the permission request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type; an unknown code sets nothing.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION:
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM:
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear any saved requests
            permissionRequestCode = -1;
            // Cleared because the request was completed synchronously.
            permissionTrackIndex = -1;
        }
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share one listener, which tells them apart by its
     * which argument, and back or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                     .setPositiveButton(android.R.string.ok, clickListener)
                     .setNegativeButton(android.R.string.cancel, clickListener)
                     .setOnCancelListener(cancelListener)
                     .create()
                     .show();
    }

    /**
     * Finishes a storage request using the saved track index. An empty results array, as when the
     * request is interrupted, counts as a refusal.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissionCodes, int[] permissionResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // Only the first result is checked, as a single permission was requested.
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_NOTIFICATION: {
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_ALARM: {
                if (permissionResults.length > 0 && permissionResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Unknown codes go to the base class, and the saved request below is cleared for them
            // too.
            default: super.onRequestPermissionsResult(requestCode, permissionCodes, permissionResults);
        }

        // Clear any saved requests
        permissionRequestCode = -1;
        // Cleared after every answer, granted or not.
        permissionTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for it;
     * onActivityResult picks the chain up.
     */
    private void requestSettingsThenSetSound(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // The request is saved before the dialog so onActivityResult can resume it.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app951614"));
                        // The result arrives in onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Ignore requests, clear saved requests
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                // Clear any saved requests
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Below API 23 (M) access is reported as granted, since Settings.System.canWrite only exists
     * from M; from M on the system decides.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite is only called when the API level has it.
        boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
        return result;
    }

    /**
     * Fills the track info fields from the item and the optional stream info, then shows
     * DIALOG_TRACK_INFO. The task fields are cleared at once, while the dialog work is posted to
     * handler, which was created with the activity and so runs on the thread that built it.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // Clearing these first stops the progress dialog's cancel listener from cancelling a
        // finished task.
        infoTask = null;
        pendingItem = null;

        // The dialog step is posted, so it runs after the current callback returns.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_METADATA);

                    // System line separator used between the info lines.
                    String br = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference and counts as no info, like
                    // null.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item "Radio" with song title "Tune" gives "Radio", two line
                            // separators, then "Tune".
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus reads as online.
                        String onlineOffline = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate.
                        String status = onlineOffline + br
                                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
                                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + br
                                                + getString(R.string.metadata_max_listeners, info.maxListeners) + br
                                                + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = status;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Empty strings make onPrepareDialog hide these sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, since onPrepareDialog fills the views only while this
                    // is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isTrackChanged(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml; null gives false. Example:
     * lastBadHtml null and url "a" give true; lastBadHtml "a" and url "a" give false.
     */
    private boolean isTrackChanged(String url) {
        boolean result = false;

        // equals against a null lastBadHtml is false, so any non-null url counts as changed.
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Managed dialogs: each id is created here once and reused by showDialog until removeDialog
     * discards it, while onPrepareDialog runs before every showing.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so a later save does not restore the
                // dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                                       .setView(trackInfoView)
                                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                           @Override public void onClick(DialogInterface dialog, int which) {
                                               showingTrackInfo = false;
                                           }
                                       })
                                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                           @Override public void onCancel(DialogInterface dialog) {
                                               showingTrackInfo = false;
                                           }
                                       })
                                       .create();
                break;
            }
            // The progress dialog is cancelable; its cancel listener stops the running lookup.
            case DIALOG_METADATA: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // The dialog is removed, not just hidden, so the next showDialog builds it
                        // again and onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the stored fields, or starts the metadata lookup for the progress
     * dialog.
     */
    @Override protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Also runs when the system restores a managed dialog after recreation; nothing is
                // filled when the flag is off or the view is missing.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                View infoSectionView;
                TextView txt;

                // An empty title shows the no-title text.
                txt = trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txt.setText(trackInfoTitle);
                    }
                    else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section is a heading, a divider line and a text view that are shown
                // together when their value is non-empty and all hidden otherwise; the same
                // pattern follows for album, year, stream info and description.
                View v = trackInfoView.findViewById(R.id.artist_heading);
                infoSectionView = trackInfoView.findViewById(R.id.artist_line);
                txt = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                infoSectionView = trackInfoView.findViewById(R.id.album_line);
                txt = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                infoSectionView = trackInfoView.findViewById(R.id.year_line);
                txt = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoSectionView = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                infoSectionView = trackInfoView.findViewById(R.id.description_line);
                txt = trackInfoView.findViewById(R.id.description_text);
                // Only the description restores the saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.VISIBLE);
                    }

                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // ScrollView.scrollTo clamps to the content's current height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (infoSectionView != null) {
                        infoSectionView.setVisibility(View.GONE);
                    }

                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // Starts the info lookup for pendingItem; the progress dialog stays up until a
            // callback replaces or removes it.
            case DIALOG_METADATA: {
                final AudioItem item = pendingItem;
                // No pending item, as when a restored dialog has lost its lookup: the dialog is
                // removed in a posted step after this call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(DIALOG_METADATA);
                            }
                        });
                    }

                    break;
                }

                // Streams go through the live lookup, other items through file or asset metadata.
                if (item.type.isStream()) {
                    // A stream whose uri equals lastBadHtml skips the network and shows the dialog
                    // at once with no stream info.
                    if (!isTrackChanged(item.uri)) {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                    else {
                        pendingItem = item;
                        // Both outcomes come back through this listener; an error just removes the
                        // progress dialog.
                        LiveTrackInfoTask.OnLiveDataLoadListener callback = new LiveTrackInfoTask.OnLiveDataLoadListener() {
                            @Override public void onLoadFinished(final ShoutcastInfo result, AudioItem loaded) {
                                showTrackInfoDialog(item, result);
                            }

                            @Override public void onLoadError(AudioItem loaded) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_METADATA);
                                        }
                                    });
                                }
                            }
                        };

                        // Stored in infoTask so cancelling the dialog or destroying the activity
                        // can cancel it.
                        LiveTrackInfoTask liveTask = new LiveTrackInfoTask(callback);
                        infoTask = liveTask;
                        liveTask.execute(new String[] {item.uri});
                    }
                }
                else {
                    // Only the title and description appear for files, so the retriever is
                    // released straight away.
                    pendingItem = item;
                    FileMetadataTask.OnMetadataLoadListener callback = new FileMetadataTask.OnMetadataLoadListener() {
                        @Override public void onLoadFinished(MediaMetadataRetriever result, AudioItem loaded) {
                            // Released before the dialog is shown; none of its fields are read
                            // here.
                            FileMetadataTask.release(result);
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }

                        @Override public void onLoadError(AudioItem loaded) {
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(DIALOG_METADATA);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are opened as descriptors; other items pass their uri as a
                    // path to FileMetadataTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            String assetName = item.uri;

                            // The playlist's asset folder prefixes the name; example: folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty folder
                            // leaves the name alone.
                            String folder = playlist != null ? playlist.assetFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            // openFd throws for a missing asset or one stored compressed, which
                            // lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // On failure the task state is cleared and the dialog still opens with
                            // the title and description only.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Stored in infoTask for cancellation, like the other lookups.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * On return from the write-settings screen, a granted access resumes the saved sound request
     * at the storage step; a refusal clears it.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // The result code is not used; access is checked directly.
            if (canWriteSettings()) {
                // Check for a saved request
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    // Both parts must be set, so a request that was already cleared does nothing.
                    requestStorageThenSetSound(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                // Refused, so the saved request is dropped.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // The base class also sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device has a phone radio; if no TelephonyManager is available it assumes one.
     */
    private boolean hasTelephony() {
        boolean result = true;

        // PHONE_TYPE_NONE marks a device without a phone radio.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Checks storage, the item, its type and the device, then asks SetRingtoneService to set the
     * sound; that service answers through broadcasts that SetRingtoneReceiver receives.
     */
    private void startSetSound(int trackIndex, int soundType) {
        // Only continue if we have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Stays null for an invalid index, which leads to the error toast below.
            AudioItem item = null;

            if (playlist != null) {
                // An invalid index does not return early; it falls through to the error toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // A live stream has no file to copy, so it is refused with a toast naming the sound
            // type.
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    // A ringtone on a device without a phone radio is refused too.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist's asset folder and the sound type travel as extras.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                serviceIntent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_TYPE", soundType);

                startService(serviceIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No mounted external storage: a toast names the sound type that could not be set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; other values throw, and the callers here
     * pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Formats a share line for an item, always wrapped in listening_to; a null item or one with
     * neither title nor uri passes an empty string to it.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String text = "";

        if (currentItem != null) {
            String title = currentItem.title;
            // Without a title, the uri alone is used.
            if (title == null || title.length() <= 0) {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    text = currentItem.uri;
                }
            }
            else {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                // Only non-empty parts are shown, comma-separated in the order album, artist,
                // year.
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // Example: title "T" with album "A", artist "B" and year "Y" gives "T (A, B, Y)";
                // with artist "B" and year "Y" only, "T (B, Y)"; with none of them, just "T".
                if (showAlbum || showArtist || showYear) {
                    title += " (";

                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showArtist) {
                        title += artist;
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Items that show their uri get it appended after a space.
                if (currentItem.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += currentItem.uri;
                }

                text = title;
            }
        }

        // The result always goes through listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the control bar: play, pause, stop, previous, next and the shuffle and repeat
     * indicators. Views without an id matched here do nothing.
     */
    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the playlist to the service and plays its current track, or index 0 without a
        // playlist; unlike playTrack, it leaves the service's restore-position setting as it is.
        if (id == R.id.play) {
            if (audioService != null) {
                // The list is handed over before the play intent so the index refers to it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentTrack may give -1 when nothing is current; that value is sent as is.
                intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrack() : 0);
                intent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                startService(intent);

                String event = buildEventKey();
                String value = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist it is asked to go back; otherwise only the
            // list's current marker moves and the rows are redrawn, without playing anything.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // The local step does not start playback.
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
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // MANUAL marks the step as user-driven for the playlist.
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
            // The indicator toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // each with its own toast.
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
                default:
                    break;
            }
        }
    }

    /**
     * Puts a spinner in the refresh item; if the menu has not been built yet, the flag records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears the pending flag, so a later onCreateOptionsMenu does not
     * bring it back.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Cleared even when there was no menu item.
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause from the service when it plays this
     * playlist; otherwise resets everything to the no-track state and redraws the list.
     */
    private void updatePlayerUi() {
        // Looked up on every call, since onStop drops the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        boolean playing = false;

        // isPlayingPlaylist already needs a service; the extra null check keeps this branch
        // explicit.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when its view was dropped, no status exists yet, or
                // the status is the no-track placeholder, so a stream title or error set by a
                // broadcast is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // -1 means no position; the bar and label then show the start.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total.
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // Keep updating the progress bar while playing
                if (audioService.isPlaying()) {
                    // Starts the one-second progress chain; progressUpdater keeps it going while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every call; only user drags seek, and only while the
            // service plays this playlist, though the time label follows the drag regardless.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    // fromUser screens out changes made by setProgress in code.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seek) {}
                @Override public void onStopTrackingTouch(SeekBar seek) {}
            });

            // setControlsPlaying checks isPlayingPlaylist again before showing pause.
            playing = audioService.isPlaying();
            setControlsPlaying(playing);
        }
        else {
            // Without matching playback the bar is disabled and everything shows 0:00 and the
            // no-track title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setControlsPlaying(playing);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            stopTitleBlink();

            // Redraws rows so they no longer show a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than maxAge
     * milliseconds; PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.action.LOAD", null, this, Audio511335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Callers pass a day in milliseconds or 0.
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its cached slot and asks it to save to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.action.SAVE", null, this, Audio511335_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before startService so the manager finds the list when it handles SAVE.
        Audio511335_PlaylistManager.setCachedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; a playing state counts only while the service plays
     * this playlist.
     */
    private void setControlsPlaying(boolean playing) {
        boolean isPlaying = playing;
        // Example: the service playing another screen's list gives play, not pause.
        if (playing && !isPlayingPlaylist()) {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon in full colour; SEQUENTIAL and any other mode reset the
     * shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // The mode must not be null, as switching on a null enum throws.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // No drawable is set here, so the icon last set stays.
                case SHUFFLE:
                    btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon dimmed, ONE_TRACK the single-repeat icon in full colour, and
     * ALL_TRACKS the plain icon in full colour, so OFF and ALL_TRACKS differ only by colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            switch (repeatMode) {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The later SRC_IN filter replaces the earlier one, leaving the icon in textColor.
                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    imgView.setColorFilter(colorPrimary);
                    imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty messages; otherwise shows the text in the shared short toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        // Created with an empty text and filled below.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Each text setter looks its view up lazily and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view is missing, so onSaveInstanceState keeps it and
     * updatePlayerUi can compare against it.
     */
    private void setTitleText(String text) {
        // Written before the view check so the saved state always reflects the last title asked
        // for.
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blinking and makes the current time visible again, since stopping mid-cycle could
     * leave it hidden; without the time view nothing is done.
     */
    private void stopTitleBlink() {
        if (progressBlinker == null || currentTimeView == null) return;

        // Stops the blink timer.
        progressBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file at the path the service
     * maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Needs both a service and a loaded list.
        if (audioService == null || loadedPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkConsistency();

            // When the service's list is not this activity's list but comes from the same source
            // as the loaded one, the service's current track is carried over; a different source
            // returns without touching the service.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.hasSameSource(loadedPlaylist)) {
                    return;
                }

                // The service's index is kept while the item at that index still equals the item
                // it plays. Example: index 3 holding the playing item gives the loaded list index
                // 3.
                int serviceIndex = servicePlaylist.getCurrentTrack();
                // Otherwise the playing item is searched in the loaded list, first by equality and
                // then by uri; no current item gives -1.
                if (serviceIndex == -1 || !AudioItem.equal(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        serviceIndex = loadedPlaylist.indexOf(currentItem);
                        if (serviceIndex == -1) {
                            serviceIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        serviceIndex = -1;
                    }
                }
                // An index outside the loaded list leaves its current track unchanged.
                if (loadedPlaylist.isValidIndex(serviceIndex)) {
                    loadedPlaylist.setCurrentTrack(serviceIndex);
                }
            }

            // Copied whenever the service has a list, even an identical one.
            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }

        // The service ends up holding the loaded list and starting from position 0.
        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * playlist, so playback from another screen leaves them alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Checked on every broadcast, including errors and position updates.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);

                // valueOf needs a known state name; the state extra is passed to it as received.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing: shows the new title and the pause button and resets the bar to
                    // 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        setControlsPlaying(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Playing: a full redraw, which also restarts the progress chain.
                    case Playing:
                    {
                        updatePlayerUi();
                        setControlsPlaying(true);
                        stopTitleBlink();
                        break;
                    }

                    // Stopped: resets bar and time, shows play, stops blinking and blanks any
                    // status other than the no-track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        setControlsPlaying(false);

                        stopTitleBlink();

                        // The placeholder, or no status, is left as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        }
                        else {
                            setTitleText("");
                        }

                        break;

                    // Paused: shows play and blinks the current time.
                    case Paused:
                        setControlsPlaying(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label; 0 is used when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app951614.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track placeholder.
                String text = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, a real status is blanked rather than replaced. Example:
                    // status "Tune" and text "Next" while stopped give an empty title.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            }
            else if ("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev794332.app951614.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String text = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the activity's
     * list, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reload is decided against the old playlist, before it is replaced: false with no
                // service or when the service plays another source, true when the service has no
                // list.
                boolean reload = true;

                // A service with a null playlist keeps reload true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist))) {
                    reload = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in the shared cached slot.
                Playlist loadedPlaylist = Audio511335_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Modes come from the stored preferences, not from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track into the new list before the rows are
                    // drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves the loaded list back through the manager.
                    savePlaylist();

                    // The service is pointed at the new list when it was idle or playing this
                    // source.
                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Start progress blinking again if we need to
                    if (audioService != null && isPlayingPlaylist() && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                        // A service already paused on this playlist gets its blinking back after
                        // the redraw.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, minus the save and UI redraw, and the spinner is
                // hidden afterwards.
                boolean reload = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist))) {
                    reload = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null cached list only hides the spinner.
                Playlist loadedPlaylist = Audio511335_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not a list arrived.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev794332.app951614.Audio511335.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra names a PlaylistStatus constant.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

                    switch (plStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // Only an expansion error needs the spinner removed.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * player is doing, on a background thread. It returns whether anything changed, and
     * onPostExecute redraws the rows only then and only if not cancelled. It reaches the activity
     * through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio511335 activity;

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The Boolean result is unboxed here.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected final void onCancelled() {
        }

        /**
         * Does nothing and reports no change unless the activity has a playlist and a bound cache
         * service.
         */
        @Override protected final Object doInBackground(Object[] params) {
            // Read once, though the loops below read activity.playlist again.
            Playlist activityPlaylist = activity.playlist;
            boolean updated = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean isWifi = NetworkState.isConnected();
                boolean isConnected = NetworkState.isConnected();
                // With a player service: check availability, start queued downloads, clear stale
                // playing marks and set the current item's mark.
                if (activity.audioService != null) {
                    boolean songMatches = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in so no row
                    // matches it.
                    AudioItem currentItem = songMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every step so cancel(true) ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // Only tracks the cache already knows about are reconciled.
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // Availability and download state are reconciled first.
                                if (cacheItem.available) {
                                    // An entry stays available only while connected with its file
                                    // present; otherwise it is marked unavailable.
                                    if (!(isWifi && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.audioCacheService.setAvailable(trackUrl, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unavailable entry becomes available when
                                    // the check passes; otherwise its state is reset to NONE.
                                    // Either way the change is reported.
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setAvailable(trackUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // The state is read from the snapshot taken before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded while connected, if its item is
                                // downloadable and not a stream.
                                if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!songMatches || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // current one is reset to STOPPED.
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (songMatches && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    // A stopped player leaves the mark alone and reports no change
                                    // for this row.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only availability is reconciled; unchanged rows
                    // skip past the update flag with continue.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUrl = item.uri;
                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // An available entry keeps its state when the check passes and is
                                // marked unavailable otherwise.
                                if (cacheItem.available) {
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(trackUrl, false);
                                }
                                else {
                                    // Only downloaded entries that are unavailable are rechecked.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.audioCacheService.setAvailable(trackUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because AsyncTask passes Objects between its steps.
            return new Boolean(updated);
        }
    }

}
