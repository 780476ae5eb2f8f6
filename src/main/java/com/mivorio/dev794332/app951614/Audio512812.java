/*
 * Runs a music-player screen for one fixed playlist. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives playback through a bound AudioService. Taps,
 * transport buttons, the options menu and row context menus become intents started on
 * AudioService, AudioCacheService, SetRingtoneService or the playlist manager service. Results
 * come back as local broadcasts, which three inner receivers turn into UI updates. The playlist
 * object is passed to the manager through its static current-playlist slot and handed to the
 * service, and syncServicePlaylist keeps the service's current track when a reloaded list replaces
 * it. Binding and receiver registration happen in onStart and are undone in onStop, so each
 * service-dependent path checks audioService for null first.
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

/**
 * Also receives row taps and row long-presses from PlaylistAdapter. The row's playlist position
 * arrives as index, and for context-menu entries it is stored as the MenuItem id so
 * onContextItemSelected can read it back.
 */
public class Audio512812 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener{

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop. It reads the action but changes no screen state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app951614.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Routes playlist manager broadcasts to the matching handler. LOADED swaps in the loaded list,
     * NOT_LOADED falls back to expanding the list from resources, and EXPANDED swaps in the
     * expanded list. SAVED needs no UI work, so only ERROR reaches the status check below.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                handlePlaylistLoaded();
            } else if ("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                handleNoSavedPlaylist();
            } else if ("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                handlePlaylistExpanded();
            } else if (!"com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus constant name, converted with valueOf. Only
                // ERROR_EXPANDING has a handler, which stops the refresh spinner. A missing extra
                // skips the lookup, because Enum.valueOf throws on null.
                String status = intent.getStringExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            handleExpandError();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the transport bar and list. Every branch is guarded by
     * isPlayingThisPlaylist, so while the service plays a list from another source, all of its
     * events leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                    // The STATE extra carries a PlaybackState constant name; valueOf turns it back
                    // into the enum used by the switch.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Playing refreshes seek bar, times and title from the service, shows the
                        // pause button, and stops the elapsed-time blink so the time stays
                        // visible.
                        case Playing:
                            updateNowPlaying();
                            setPlayPauseVisible(true);
                            startTimeBlink();
                            break;
                        // Paused shows the play button and starts the blink timer, so the frozen
                        // elapsed time flashes until playback resumes or stops.
                        case Paused:
                            setPlayPauseVisible(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Stopped resets the bar to the start. The seek bar is looked up again
                        // here because onStop nulls the field, and a broadcast can arrive before
                        // updateNowPlaying has run.
                        case Stopped:
                            if (Audio512812.this.seekBar == null) {
                                Audio512812.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (Audio512812.this.seekBar != null) {
                                Audio512812.this.seekBar.setProgress(0);
                            }
                            Audio512812.this.setElapsedTime("0:00");
                            Audio512812.this.setPlayPauseVisible(false);
                            Audio512812.this.startTimeBlink();
                            // The title is blanked unless it already shows the no-track text. For
                            // example, "Song" becomes "", while the no-track text stays as it is.
                            if (Audio512812.this.statusText != null && !Audio512812.this.statusText.equals(getString(R.string.no_track))) {
                                Audio512812.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text right away and shows the
                        // pause button, so the user can cancel while the track loads. Position and
                        // elapsed time start from zero.
                        case Preparing:
                            if (Audio512812.this.audioService != null) {
                                Audio512812.this.setTrackTitle(Audio512812.this.audioService.getNowPlayingText());
                            }
                            Audio512812.this.setPlayPauseVisible(true);
                            Audio512812.this.startTimeBlink();
                            if (Audio512812.this.seekBar != null) {
                                Audio512812.this.seekBar.setProgress(0);
                            }
                            Audio512812.this.setElapsedTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so the adapter can show the current
                    // track's new state.
                    RecyclerView.Adapter adapter = Audio512812.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio512812.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev794332.app951614.extra.SEEK_POSITION", 0);
                        Audio512812.this.seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setElapsedTime(timeText);
                    }
                } else if ("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no-track string. Non-empty text on a stopped
                    // service is replaced by "" while the title shows something else, matching the
                    // Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = Audio512812.this.getString(R.string.no_track);
                    } else {
                        if (Audio512812.this.audioService != null) {
                            if (Audio512812.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (Audio512812.this.statusText != null && !Audio512812.this.statusText.equals(Audio512812.this.getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    Audio512812.this.setTrackTitle(text);
                } else if ("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev794332.app951614.broadcast.ERROR".equals(action)) {
                    // A service error message takes the title slot; a broadcast without the extra
                    // leaves the title untouched.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio512812.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records for each playlist entry with the
     * files on external storage and with the service's playback state. It returns Boolean.TRUE
     * when anything changed, so onPostExecute redraws the list. It reads the owner's playlist,
     * cacheService and audioService from a worker thread and checks isCancelled on each loop pass,
     * so onStop's cancel(true) ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning screen whose playlist, services and list view the task reads. It must be set
         * before execute, because doInBackground dereferences it at once.
         */
        Audio512812 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                // haveCache gates the checks for existing files, and canDownload, which tests
                // writability, gates starting queued downloads.
                boolean haveCache = ExternalStorage.isAvailable();
                boolean canDownload = ExternalStorage.isWritable();
                if (activity.audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty().
                    // Every later use of sameAsCurrent is combined with samePlaylist, so in that
                    // case no entry is treated as current.
                    boolean samePlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (samePlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem validItem = activity.playlist.getItem(i);
                        if (validItem != null) {
                            String url = validItem.uri;
                            boolean sameAsCurrent = validItem.matches(currentTrack);
                            // Untracked URLs skip the cache repairs but still reach the
                            // current-track update further down.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // An entry marked available whose file is gone, or whose storage
                                // is unreadable, is marked unavailable.
                                if (item.available) {
                                    if (!(haveCache && activity.isCachedFileExists(item.filename))) {
                                        activity.cacheService.setAvailable(url, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveCache && activity.isCachedFileExists(item.filename)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // state comes from the CacheItem fetched before the repairs above.
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading only when storage is writable
                                // and the item is downloadable and not a stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (validItem.isDownloadable() && !validItem.type.isStream()) {
                                        activity.cacheService.download(validItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameAsCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track of this playlist gets STREAMING, PLAYING
                            // or PAUSED from the service's live state.
                            if (samePlaylist && sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status, and continue skips marking the pass as changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only availability is repaired, with the same
                    // file-existence rules as above; no play states are touched.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem validItem = activity.playlist.getItem(i);
                        if (validItem != null) {
                            String url = validItem.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.available) {
                                    if (haveCache && activity.isCachedFileExists(item.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setAvailable(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveCache && activity.isCachedFileExists(item.filename)) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. A cancelled task, or a pass that changed nothing, skips the
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updateNeeded = (Boolean)result;
            if (this.isCancelled() || !updateNeeded) {
                return;
            }
            if (activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binding callback for AudioService. It stores the service, refreshes the transport bar,
     * reconciles the two playlists, and then consumes any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference.get(), which can yield null;
            // the null checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                // Reopening the screen while this list is paused restarts the elapsed-time blink
                // that the Paused broadcast would otherwise have started.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this screen's list. A service already on the same source
                // keeps its own list, and the screen adopts it so the rows show the service's
                // current track. A service on another list is left alone. In both handover cases,
                // playback restarts from position 0 with position restore off.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else if (playlist.hasSameSource(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio512812.this.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // A positive AutoPlayTrack index plays that track once and is then cleared;
                // otherwise reloadPending plays the first track. Both are consumed only when the
                // playlist and service are both present.
                if (autoPlayIndex >= 0) {
                    Audio512812.this.playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    reloadPending = false;
                } else {
                    if (reloadPending) {
                        Audio512812.this.playTrackAt(0);
                        reloadPending = false;
                    }
                }
            }
            // Indicators are redrawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences.
            Audio512812.this.updateShuffleIndicator(getShuffleMode());
            Audio512812.this.updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. It selects the shared audio_cache.dat file and then
     * merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio512812_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping serviceHelper together with cacheBound leaves no holder pointing at the
            // disconnected cache service.
            Audio512812.this.serviceHelper = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, and timeBlinkOn records
     * which one comes next. The timer is started while paused; startTimeBlink stops it and leaves
     * the view visible. Ticks do nothing until setElapsedTime has looked up currentTimeView.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio512812.this.currentTimeView != null) {
                if (Audio512812.this.timeBlinkOn) {
                    Audio512812.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio512812.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio512812.this.timeBlinkOn = !Audio512812.this.timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and elapsed label, then reposts itself on the seek bar. It stops reposting once isPlaying is
     * false, and updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio512812.this.audioService == null) {
                return;
            }
            if (Audio512812.this.seekBar != null) {
                int position = Audio512812.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio512812.this.seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setElapsedTime(timeText);
                } else {
                    Audio512812.this.seekBar.setProgress(position);
                    setElapsedTime("0:00");
                }
                if (Audio512812.this.audioService.isPlaying()) {
                    Audio512812.this.seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen through the static field.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio512812_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 until onCreate fills it from AppInfo.getIconId. It is passed to AppInfo.getLabel when
     * share text falls back to the app label.
     */
    int themeIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHolder serviceHelper;
    /**
     * Cancelled and dropped in onStop, so a pass never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * trackInfoShowing is true while track-info dialog 2 is shown. It, the scroll offset and the
     * track strings below survive recreation through onSaveInstanceState, so onPrepareDialog can
     * refill the dialog.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the row whose info is being fetched. It is set before showDialog(3) and
     * cleared when the info arrives or the fetch is cancelled. pendingTask is that fetch, kept so
     * it can be cancelled.
     */
    AudioItem pendingItem;
    InfoLoadTask pendingTask;
    /**
     * Compared by isNewUrl to decide whether a stream's info needs a new fetch. It is volatile, so
     * a write from a worker thread is seen by the UI thread.
     */
    volatile String lastHtml;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu exists, or when the refresh entry was
     * removed because refreshNeeded is false.
     */
    private MenuItem refreshItem;

    /**
     * The last text passed to setTrackTitle. Several paths compare it with the no-track string to
     * decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * The ringtone request (code 1 to 3 and the playlist index) held across the permission
     * prompts; -1 in either field means none is pending.
     */
    private int pendingCode = -1;
    private int pendingIndex = -1;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * A single Toast reused by showToast, so rapid taps replace the shown text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyToolbarTheme resolves a tint from the toolbar
     * theme or receives a contrast color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate both which context-menu entries are added and whether their handlers act.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Set when bindService is called and cleared in onStop. It stops onStart from binding a second
     * time while a bind is still pending.
     */
    private boolean bindRequested = false;

    /**
     * refreshNeeded decides whether the refresh menu entry is kept. playlistExpandable records
     * whether the list is built by the playlist manager rather than straight from resources.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean cacheBound;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound;
    /**
     * Records that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it later.
     */
    private boolean startProgressPending;
    /**
     * Set while the framework retains the instance across a configuration change, and cleared in
     * onPause.
     */
    private boolean retainingConfig;
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so runnables posted from track-info callbacks run on the
     * activity's thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * Returns "audio_event".
     */
    private static String getAudioEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * autoPlayIndex is the track to play once the service and list are both ready, or -1 for none.
     * reloadPending requests playing track 0 instead.
     */
    private int autoPlayIndex = -1;
    private boolean reloadPending;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // A swatch color of -1 means no swatch, and the controls keep their background. The
        // contrast color is forwarded either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastColor);
    }

    /**
     * Colors the transport controls. A contrast color of -1 takes the primary color from the
     * toolbar theme's tint. Any other value is used directly, and secondaryColor becomes a dimmed
     * tint of it. Example: with no toolbar_theme attribute, the id is 0, the primary color keeps
     * its prior value, and secondaryColor equals primaryColor.
     */
    private void applyToolbarTheme(int contrastColor) {
        if (contrastColor == -1) {
            int toolbarThemeID = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeID != 0) {
                primaryColor = ThemeUtils.getTint(ThemeUtils.loadTheme(this, toolbarThemeID));
            }
        } else {
            primaryColor = contrastColor;
        }

        secondaryColor = primaryColor;
        int toolbarThemeID = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeID != 0) {
            secondaryColor = ThemeUtils.getDimmedTint(ThemeUtils.loadTheme(this, toolbarThemeID), primaryColor);
        }

        // Buttons and time labels use the primary color, while the shuffle and repeat indicators
        // start dimmed. updateShuffleIndicator and updateRepeatIndicator switch them to primary
        // when a mode is active.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio512812_activity_title);

        // Inflates the transport controls into the stub. With an inflated id of NO_ID, the
        // inflated root keeps the id from its own layout. If inflation yields no view, the stub is
        // hidden.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }


        // The activity is the click listener for all six controls, and onClick dispatches on the
        // view id. Play and pause are cached in fields because setPlayPauseVisible toggles them
        // often.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton)findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter updates do not change its own bounds, which
        // keeps the frequent notifyDataSetChanged calls cheap.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getIconId(this);
        }

        boolean infoPending;
        // infoPending becomes true when the info dialog was showing, or when an info fetch was
        // under way at recreation. It decides the maximum age used for loading below.
        if (savedInstanceState != null) {
            infoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = infoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            infoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track to autoplay; the index is consumed on service connect or in
            // updateRefreshPlaylistAdapter. A recreated screen has acted on it already.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // reloadPending is never carried across recreation; it starts false on each create.
        reloadPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file, while a
        // fixed list is built straight from the four resource arrays and shown at once.
        if (!Audio512812_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio512812_track_types, R.array.Audio512812_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The maximum age is one day in milliseconds, or 0 while a track-info dialog is
                // showing or pending.
                long maxAge = (!trackInfoShowing && !infoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // The fixed list is named, marked AUTOMATIC, and given the stored shuffle and
                // repeat modes plus this class name. The same fields are set in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio512812/playlist_951614_794332_512812";
                builder = builder.addTracks(this, R.array.Audio512812_track_files, R.array.Audio512812_track_titles, R.array.Audio512812_track_descriptions, R.array.Audio512812_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                updateRefreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio512812_track_types, R.array.Audio512812_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner, or marks it pending if the menu is not built
            // yet.
            if (Audio512812_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 means no contrast color yet, so the colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback mode is reread on each start, so a preference changed elsewhere takes effect
        // when the screen returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // BIND_AUTO_CREATE creates the service if needed. The intent carries the START action and
        // player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audio = new Intent("com.mivorio.dev794332.app951614.audio.action.START", null, this, AudioService.class);
            audio.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
            bindService(audio, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so start and stop stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app951614.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app951614.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the idle no-track state until the service connection supplies real playback data.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen, an expandable list is refreshed from the manager's
        // status: EXPANDED triggers a new expansion, and SAVED reloads the saved file, accepting
        // it up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio512812_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback cursor on every pause, so
        // updateRefreshPlaylistAdapter can restore the scroll position.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop, unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio512812_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or pending bind is undone; bindRequested is cleared so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on next use. A null titleView also makes updateNowPlaying
        // rewrite the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // An info fetch still running is cancelled, so its callback cannot reach a destroyed
        // screen. The blink timer is stopped for the same reason.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the same keys that onCreate reads back, including the info dialog's scroll offset and
     * the refresh and expandable flags.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is captured only while the info dialog is up; otherwise the last
        // stored value is written.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Parks an empty named playlist, carrying the stored modes, in the manager's static slot. It
     * then asks the manager to fill it from the four resource arrays and save it to the same file
     * used by load and save. The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until handlePlaylistExpanded or handleExpandError stops it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio512812_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio512812/playlist_951614_794332_512812";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist pending = builder.build();
        Audio512812_PlaylistManager.setCurrentPlaylist(pending);
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILES_RES_ID", R.array.Audio512812_track_files);
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio512812_track_titles);
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio512812_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio512812_track_types);
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio512812_playlist.json"); //same filename as save/load
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use, and restores
     * the saved scroll position. It then starts any pending auto-play when the service allows it.
     */
    private void updateRefreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio512812);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row that saveListState wrote on the last pause;
            // 0 when never saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 2 with the service stopped plays index 2. With the service
            // paused on this same list, nothing starts, and the index is still cleared.
            if (autoPlayIndex >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.hasSameSource(serviceList);
                // Playback is started only when the service isStopped, or when it is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (reloadPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.hasSameSource(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the method returns here and reloadPending keeps its value.
                return;
            }
            reloadPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAudioEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor to index, then has the service play that track. The service
     * connection must be up; without it, only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentTrack(index);
        }

        // The adapter's item, not the playlist, checks the index. A null item stops here, after
        // the cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service always gets this screen's list, starting at position 0 with restore off,
            // before the play intent names the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next updateNowPlaying rewrite the title from the
            // service.
            titleView = null;
            // If the service is not bound, the play intent itself is used to bind. Once the
            // connection completes, onServiceConnected refreshes the bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }


    /**
     * A named preferences file is keyed by its name, not by this activity, so every screen using
     * the same name shares REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app951614.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the list, the indicator and the stored preference, in
     * that order, then shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling the screen's list reorders it at once. The service's list gets the same mode, but
     * is shuffled only when hasSameOrder reports that its order differs from the screen's list, so
     * a list that already matches is not reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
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
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored repeat mode, OFF when unset. The fallback chain of list, then service, then
     * OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state and cursor, in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == android.support.v7.widget.RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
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

        // The share entry is pinned to the action bar with its icon, or removed when sharing is
        // off.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable lists. A spinner requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry matching the stored shuffle mode; any mode other than SEQUENTIAL
        // checks the on entry.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS pick their entries; OFF and anything else keep the off
                // entry.
                switch (mode) {
                    case ONE_TRACK: repeatId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatId = R.id.repeat_mode_all; break;
                    case OFF: default: break;
                }
                MenuItem item = repeatMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first, because the expanded list replaces the adapter's
            // data and the position is restored from preferences.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAudioEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat changes from the menu apply only once a playlist exists.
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

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlaying = "";
                // With a current service track, the text is the listening_to string around the
                // now-playing text, with the item URI appended when showsUri is true. Otherwise
                // the text is built from the screen list's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentTrack() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(currentItem);
                    }
                }
                // Empty text falls back to the listening_to string around the app label chosen by
                // themeIndex.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getLabel(this, themeIndex));
                }
                Intent send = new Intent(android.content.Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop goes through the service's own stop action, so the service changes state itself
            // and broadcasts the change.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Ids not handled here go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and hasSameSource matches the service's list to this screen's
     * list. Most playback broadcasts and controls depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.hasSameSource(serviceList)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a row's context menu. Each entry uses the playlist index as its id and a group number
     * for the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected switches on.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that isPhoneCapable accepts.
        if (canSetRingtone && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set when the entry was added; -1 is passed to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean update = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 first need the write-settings permission, then
            // setRingtoneWithPermission checks storage. A missing write-settings grant goes
            // through the system settings screen first.
            case 1:
                if(canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if(canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if(canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Shares the long-pressed row's text. A missing item or playlist shows an error toast
            // instead, and sharer stays null.
            case 4:
                if(canShare) {
                    Intent sharer = null;
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            String nowPlaying = getNowPlayingText(listItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getLabel(this, themeIndex));
                            }
                            sharer = new Intent(android.content.Intent.ACTION_SEND);
                            sharer.setType("text/plain");
                            sharer.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharer != null) {
                        startActivity(sharer);
                    }
                }
                break;

            // Stores the row as pendingItem and shows progress dialog 3. onPrepareDialog starts
            // the fetch, and onTrackInfoReady swaps in info dialog 2.
            case 6:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(index);
                    if (listItem != null) {
                        boolean isLive = listItem.type.isStream();
                        pendingItem = listItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 to 19 carry cache and playback actions for the row at index.
            default: switch (item.getGroupId()) {
                // Group 11 downloads a non-stream item and plays it once the download finishes.
                // The play request is wrapped in a PendingIntent for AudioService, with track
                // index, playlist id, manager prefix, title, and a nested PendingIntent that
                // reloads the saved playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct. Intents differing only in extras would otherwise match an
                            // existing PendingIntent.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlistNow = playlist;
                            String trackTitle = listItem.title;
                            Intent pendingIntent = new Intent("com.mivorio.dev794332.app951614.audio.action.PLAY", null, this, AudioService.class);
                            pendingIntent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", index);
                            pendingIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                            if (playlistNow != null) {
                                pendingIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_ID", playlistNow.id);
                            }
                            pendingIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_MANAGER_PREFIX", Audio512812_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                pendingIntent.putExtra("com.mivorio.dev794332.app951614.extra.TITLE", trackTitle);
                            }
                            Intent reloadPlaylistIntent = Audio512812_PlaylistManager.createLoadIntent(this, "Audio512812_playlist.json");
                            pendingIntent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), reloadPlaylistIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, pendingIntent, 0);
                            if (intent != null) {
                                // A bound cache service queues directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with
                                // autoplay set.
                                if (cacheService != null) {
                                    cacheService.queueDownload(listItem.uri, false, true, intent);
                                } else {
                                    Intent dlIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", listItem.uri);
                                    dlIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY_INTENT", intent);
                                    startService(dlIntent);
                                }
                                getAudioEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null && listItem.isDownloadable() && !listItem.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.download(listItem.uri);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", listItem.uri);
                                dlIntent.putExtra("com.mivorio.dev794332.app951614.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;

                // Group 13 cancels only through a bound cache service; without one, nothing
                // happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            cacheService.cancelDownload(listItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(index);
                    getAudioEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getAudioEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                // Like stop below, pausing also needs the row to be the list's current track, and
                // resets the start position.
                case 16:
                    // pause only if the playlist matches the service playlist
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.hasSameSource(serviceList)) {
                            if (playlist.isCurrentTrack(index)) {
                                audioService.startPosition = 0;
                                audioService.setRestorePosition(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 17:
                    // stop only if the playlist matches the service playlist
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.hasSameSource(serviceList)) {
                            if (playlist.isCurrentTrack(index)) {
                                audioService.startPosition = 0;
                                audioService.setRestorePosition(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Rewinding the service's current track seeks to 0 and clears its cached progress.
                // Any other row only has its cached progress cleared, and only when the cache
                // service is bound.
                case 18:
                    // rewind track
                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
                        if (playlist.hasSameSource(serviceList) && playlist.isCurrentTrack(index)) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(index), 0);
                            update = true;
                        }
                        // The rows are redrawn only when something was reset.
                        if (update) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(listItem.uri);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev794332.app951614.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev794332.app951614.extra.FROM_URI", listItem.uri);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        // Each handled group reports true; unknown groups already returned the superclass result.
        return true;
    }

    /**
     * code 1, 2 or 3 picks ringtone, notification or alarm (RingtoneManager types 1, 2 and 4);
     * index is the playlist position. Both stay in pendingCode and pendingIndex across the
     * permission prompt, and the permission request code equals code so onRequestPermissionsResult
     * can map back.
     */
    private void setRingtoneWithPermission(int code, int index) {
        pendingCode = code;
        pendingIndex = index;

        // Without storage permission, a rationale dialog is shown first when Android asks for one;
        // otherwise the permission is requested at once.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingCode, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio512812.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingCode);
                                        break;
                                    // Declining or cancelling the rationale drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingCode = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // With permission already granted, the code maps straight to a RingtoneManager type,
            // and the pending request is cleared at once.
            switch (code) {
                case 1:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(index, RingtoneManager.TYPE_ALARM);
                    break;
                default: break;
            }
            pendingCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel, and switches on which button was pressed.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Grant results can be empty when the request is interrupted, so length is checked before
        // reading index 0. Codes 1 to 3 use the index stored before the request.
        switch (requestCode) {
            case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromPlaylist(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;

            case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromPlaylist(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;

            case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromPlaylist(pendingIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingCode = -1;
        pendingIndex = -1;
    }

    /**
     * Opens the system screen for granting this package write-settings access. It returns through
     * onActivityResult with request code 50, where the stored code and index resume the request.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        pendingCode = code;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app951614"));
                                startActivityForResult(intent,50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingCode = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * The runtime write-settings check exists only from Android M; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean retVal = Settings.System.canWrite(this);
            result = retVal;
        }
        else
            result = true;
        return result;
    }

    /**
     * Receives fetched track info and shows it in dialog 2. The pending fields are cleared at
     * once, so a later cancel finds no task. The UI work is posted to the handler, so it runs on
     * the activity's thread whatever thread delivers the info.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio512812.this.removeDialog(3);
                    String lineBreak = System.getProperty("line.separator");

                    // The empty ShoutcastInfo is compared by identity, so only that exact shared
                    // instance counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Example: item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title keeps just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            Audio512812.this.trackTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            Audio512812.this.trackTitle = item.title;
                        }

                        // A non-zero stream status reads as online. The listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        Audio512812.this.trackShoutcast = Audio512812.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        Audio512812.this.trackShoutcast = Audio512812.this.trackShoutcast + lineBreak;
                        Audio512812.this.trackShoutcast += Audio512812.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        Audio512812.this.trackShoutcast = Audio512812.this.trackShoutcast + lineBreak;
                        Audio512812.this.trackShoutcast += Audio512812.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        Audio512812.this.trackShoutcast = Audio512812.this.trackShoutcast + lineBreak;
                        Audio512812.this.trackShoutcast += Audio512812.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        Audio512812.this.trackShoutcast = Audio512812.this.trackShoutcast + lineBreak;
                        Audio512812.this.trackShoutcast += Audio512812.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio512812.this.trackTitle = item.title;
                        Audio512812.this.trackShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are cleared, and
                    // the scroll offset restarts at the top.
                    Audio512812.this.trackArtist = "";
                    Audio512812.this.trackAlbum = "";
                    Audio512812.this.trackYear = "";
                    Audio512812.this.trackDescription = item.description;
                    Audio512812.this.trackInfoScrollY = 0;

                    Audio512812.this.trackInfoShowing = true;
                    Audio512812.this.showDialog(2);
                    Audio512812.this.isNewUrl(item.uri);
                }
            });
        }
    }


    /**
     * True for a non-null URL that differs from lastHtml; for example, the same URL as last time
     * gives false, and null always gives false.
     */
    private boolean isNewUrl(String newUrl) {
        return newUrl != null && !newUrl.equals(lastHtml);
    }


    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown during a fetch;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int action) {
                                // Closing the dialog by OK or by cancel clears trackInfoShowing,
                                // so it is not reshown after recreation.
                                Audio512812.this.trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio512812.this.trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                String message = getString(R.string.getting_track_info);
                progDialog.setMessage(message);
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears the pending
                // fields, so onTrackInfoReady is not expected for it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio512812.this.pendingTask != null) {
                            Audio512812.this.pendingTask.cancel(true);
                            Audio512812.this.pendingTask = null;
                            Audio512812.this.pendingItem = null;
                            Audio512812.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section shows only when its text is non-empty.
        if(id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if(!this.trackInfoShowing || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text instead of a blank line.
                if (trackTitle != null && trackTitle.length() > 0) {
                    titleText.setText(this.trackTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist != null && this.trackArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear != null && this.trackYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription != null && this.trackDescription.length() > 0) {
                if(descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }

                if(descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }

                if(descText != null) {
                    descText.setText(this.trackDescription);
                    descText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted, so it runs after the description has been laid
                    // out; before layout, the scroll range would still be too short.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio512812.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }

                if(descLine != null) {
                    descLine.setVisibility(View.GONE);
                }

                if(descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts the fetch for pendingItem; a null item posts the error handler
            // instead.
            AudioItem item = this.pendingItem;
            if(item != null) {
                if (item.type.isStream()) {
                    // A stream with a new URL starts a live info fetch. A URL equal to lastHtml
                    // skips the fetch and shows the dialog with empty info at once.
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        LiveTrackInfoTask task = new LiveTrackInfoTask(new Audio512812_TrackLoadListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.onTrackInfoReady(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Non-stream items read file metadata, from a packaged asset through its file
                    // descriptor or from the item URI.
                    Audio512812_TrackInfoLoadedListener metadataCallback = new Audio512812_TrackInfoLoadedListener(this, item);
                    if(item.isAsset()) {
                        AssetInfoTask fmt = new AssetInfoTask(metadataCallback);
                        this.pendingTask = fmt;
                        String filename = item.uri;
                        String playlistFolder = playlist != null ? playlist.assetFolder : null;
                        // Example: folder "audio" and URL "a.mp3" open asset "audio/a.mp3"; a null
                        // or empty folder, or no list yet after a restart, uses the URL as is.
                        if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                            filename = playlistFolder + "/" + filename;
                        }
                        try {
                            fmt.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio512812_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask remoteTask = new FileMetadataTask(metadataCallback);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Audio512812_TrackInfoErrorHandler(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write-settings screen re-checks the grant. A granted request resumes
        // through setRingtoneWithPermission, which then checks storage permission; a denied one is
        // dropped.
        if(requestCode == 50) {
            if(!canWriteSettings()) {
                pendingCode = -1;
                pendingIndex = -1;
            } else if(pendingCode != -1 && pendingIndex != -1) {
                setRingtoneWithPermission(pendingCode, pendingIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE
        // returns false.
        if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * Sends the row to SetRingtoneService as the given RingtoneManager type. Mounted external
     * storage, a valid item and a non-stream item are required, and a plain ringtone also needs a
     * phone-capable device. Each failed check shows a toast and sends nothing.
     */
    private void setRingtoneFromPlaylist(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_ITEM", item);
                    // The asset folder travels with the item, because asset URIs are relative to
                    // it, as in the track-info lookup.
                    intent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev794332.app951614.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only these three types are valid; the error toasts above call this too.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds share text for an item. A non-empty title gets any album, artist and year in
     * parentheses, comma-separated, for example "Song (Live, Band)" or "Song (Band)", plus the URI
     * when showsUri is true. With no title, the URI alone is used. The result is wrapped in the
     * listening_to string, even when the text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                text = title;
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int target = view.getId();

            // Play hands this screen's list to the service and plays from the list's cursor, or
            // index 0 with no list, starting at position 0.
            if (target == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int cursor = playlist != null ? playlist.getCurrentTrack() : 0;

                    intent.putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", cursor);
                    intent.putExtra("com.mivorio.dev794332.app951614.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAudioEventPrefix();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if(target == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (target == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (target == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (target == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (target == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (target == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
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
    }

    /**
     * With the menu entry present, the entry shows the progress view. Otherwise the request is
     * remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending request to start one.
     */
    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Redraws the transport bar from the service. The seek bar is looked up on each call, because
     * onStop nulls it.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another list, the bar shows a disabled seek bar,
            // zero times, the no-track title and the play button.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setElapsedTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasCurrentTrack();
                if (hasTrack) {
                    // The seek bar's maximum is the track duration, so its progress and the
                    // reported positions share the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when the title view was reset,
                    // no title is recorded, or the no-track text is showing. This keeps a
                    // broadcast title from being overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setElapsedTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeText = TimeFormat.format(duration);
                        setTotalTime(timeText);
                    } else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second updater is started only while playing; it stops itself
                    // when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service plays this list; the elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormat.format(progress);
                                setElapsedTime(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, passing the maximum accepted age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.action.LOAD", null, this, Audio512812_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio512812_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void handleNoSavedPlaylist() {
        // With no usable saved list, the list is rebuilt from resources.
        expandPlaylist();
    }

    /**
     * Adopts the manager's loaded list, carrying over the stored repeat and shuffle modes. It
     * hands the list to the service, refreshes the rows and indicators, and saves the list back.
     */
    private void handlePlaylistLoaded() {
        // wasPlaying is true when the service has no list or a list from the same source as the
        // current one, checked before the list is replaced.
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
        Playlist.RepeatMode repeatState = getRepeatMode();
        Playlist.ShuffleMode shuffleState = getShuffleMode();
        Playlist newPlaylist = Audio512812_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = repeatState;
            playlist.shuffleMode = shuffleState;
            syncServicePlaylist(playlist);

            updateRefreshPlaylistAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            savePlaylist();
            // A service that was on this list also gets the new list and restarts from position 0.
            if (wasPlaying) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
            updateNowPlaying();
            if (audioService != null) {
                // A paused service on this list restarts the elapsed-time blink after the redraw.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
        }
    }

    /**
     * Same adoption as handlePlaylistLoaded, without the save, because the expand request already
     * asks the manager to save. The spinner stops even when the manager returned no list.
     */
    private void handlePlaylistExpanded() {
        boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
        Playlist.RepeatMode repeatState = getRepeatMode();
        Playlist.ShuffleMode shuffleState = getShuffleMode();
        Playlist newPlaylist = Audio512812_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.repeatMode = repeatState;
            playlist.shuffleMode = shuffleState;
            syncServicePlaylist(playlist);

            updateRefreshPlaylistAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            if (wasPlaying) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
        stopRefreshAnimation();
    }

    // Carries the service's current track position and playback state over to the new playlist,
    // then hands the new playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                // A service already holding an identical list skips the re-indexing, and only the
                // playback state is copied.
                if (!oldPlaylist.isIdentical(playlist)) {
                    // A list from another source is not handed to the service at all.
                    if (!oldPlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    int oldCurrentIndex = oldPlaylist.getCurrentTrack();
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched for in the new list, by equality and then by
                    // URI. Example: a current item at index 3 that now sits at index 5 moves the
                    // cursor to 5; an item not found leaves the cursor as it is.
                    if (oldCurrentIndex == -1 || !AudioItem.equal(oldPlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (oldCurrentIndex == -1) {
                                oldCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldCurrentIndex)) {
                        newPlaylist.setCurrentTrack(oldCurrentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The list is parked in the manager's static slot before the SAVE request starts, because the
     * manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev794332.app951614.Audio512812.PlaylistManager.action.SAVE", null, this, Audio512812_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev794332.app951614.PlaylistManager.extra.FILENAME", "Audio512812_playlist.json");
        Audio512812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void handleExpandError() {
        stopRefreshAnimation();
    }

    /**
     * True only for a bound cache service, a non-empty filename and an existing file at the
     * service's path for it.
     */
    private boolean isCachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Stops any blinking and leaves the elapsed time visible. It does nothing until the time view
     * has been looked up.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * true shows pause and hides play. The request is forced to false unless the service plays
     * this list, so another list's playback shows the play button here.
     */
    private void setPlayPauseVisible(boolean visible) {
        visible &= isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL or any other mode uses the dimmed shuffle icon. SHUFFLE only switches the current
     * icon to the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the dimmed repeat icon, ONE_TRACK the repeat-one icon in primary, and ALL_TRACKS
     * the repeat icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));

                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing. The Toast is created once and then only gets new text.
     */
    private void showToast(String text) {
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
     * The view is looked up lazily, and text is dropped while it cannot be found.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also stores currentTimeView, which the blink timer and startTimeBlink need before they act.
     */
    private void setElapsedTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later checks against the
     * no-track text still see the latest value.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}
