/*
 * Plays a playlist track by track. onStartCommand turns action intents into play, pause, stop,
 * next and previous. startTrack makes a fresh MediaPlayer for the current item and prepares it
 * asynchronously; onPrepared starts it and goes foreground, and onCompletion advances or stops.
 * Every failure ends in fail. State lives in playbackState, is mirrored into the playlist and is
 * broadcast on each change. A play request for a list not yet set waits in the pending fields
 * until setPlaylist, or a static hook reaching the service through running, delivers that list.
 */
package com.mivorio.dev794332.app951614;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Started and bound service that plays a {@link Playlist} with a {@link MediaPlayer}: asset files
 * from the playlist's asset folder, files and URLs, and live streams. It follows the playlist's
 * repeat and shuffle modes at the end of each track, runs in the foreground while playing, and
 * reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Starts at Stopped; Preparing lasts from startTrack until onPrepared, and Paused is only
     * entered from Playing.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.mivorio.dev794332.app951614.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev794332.app951614.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev794332.app951614.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev794332.app951614.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev794332.app951614.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev794332.app951614.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app951614.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev794332.app951614.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app951614.extra.";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, reached by the playlist manager's hooks.
     */
    private static volatile AudioService running;

    /**
     * Where the next track starts, in milliseconds, when position restore is on.
     */
    int startPosition;
    private boolean restorePosition;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Bound to the main looper, so work from the static hooks runs on the main thread, like the
     * lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null when no track is loaded; startTrack replaces it with a new player for every track.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item last handed to a player; it stays set after stop, so getNowPlayingText still names
     * it.
     */
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * A play request that waits for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    /**
     * The -1 default is not a valid index, so play falls back to the current or first track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called on the playlist manager's worker thread after a playlist was loaded. A play request
     * waiting for it plays once it is here.
     */
    static void playlistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the service cannot turn null between the check and
        // the post.
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id is checked when the runnable runs on the main thread, so a load that
                    // no longer matches the waiting request is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called on the playlist manager's worker thread after an expansion, with the expanded list. A
     * play request waiting for it plays once it is here.
     */
    static void playlistExpanded(Playlist expanded) {
        playlistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the hooks reach only a live service.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26 on; low importance keeps the playback notification
            // silent.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that later hooks find no service, and the handler removal below drops
        // runnables they already posted.
        running = null;
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With playlist "a" set, a request for "b" that carries a load intent waits for "b". A
            // request without a load intent plays at once on whatever list is set, if any.
            if (loadIntent != null && (playlist == null || !TextUtils.equals(playlist.id, playlistId))) {
                // The list is not here, e.g. the app was closed while the track downloaded: it is
                // loaded again and the track plays when it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the id means a later delivery of that list does not start playback,
                    // and the request is dropped.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored while Preparing or Stopped; the player is paused only once it runs.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                // Passing false keeps the notification on screen while the service leaves the
                // foreground.
                stopForeground(false);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                // A new track starts only when the playlist reports that it moved.
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist, or resumes it when it is the paused one. An invalid index
     * plays the current track, or the first one in play order.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            // An empty or missing list leaves the state and the playlist untouched.
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Index -1 with no current track advances to the first track in play order and plays
            // it; with a current track, that track plays.
            if (playlist.getCurrentTrack() == -1) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentTrack();
        }
        playlist.setCurrentTrack(index);
        // Comparing items instead of indexes lets a reloaded list resume the paused track. A
        // Playing or Preparing track is left alone, so a repeated request does not restart it.
        if (playbackState != PlaybackState.Stopped && AudioItem.equal(playlist.getItem(index), currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            return;
        }
        startTrack();
    }

    /**
     * Starts the playlist's current track from the beginning, or from startPosition when position
     * restore is on.
     */
    private void startTrack() {
        // The previous player is released first, so at most one player exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // The track and text broadcasts go out before preparing, so listeners see the new track
        // while it loads.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        // Preparing makes hasCurrentTrack false, so position and duration queries do not touch the
        // player before it is prepared.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(currentItem.getAssetPath(playlist.assetFolder));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The finally block closes the descriptor even when setDataSource throws.
                    fd.close();
                }
            } else {
                // Non-asset items pass their uri as is, whether a file path or a URL.
                player.setDataSource(currentItem.uri);
            }
            // Asynchronous preparation keeps network sources from blocking the main thread;
            // playback continues in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the IllegalArgumentException and IllegalStateException that
            // setDataSource can throw.
            fail(currentItem.uri + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek happens only with restore on and a positive position; a position of 0 starts at
        // the beginning.
        if (restorePosition && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat mode; when it reports no next track,
        // playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail((currentItem != null ? currentItem.uri : "") + ": error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stopping first makes the STATE_CHANGED broadcast for Stopped arrive before ERROR.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    /**
     * Stops playing; the service then lives on only while it is bound.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state; setPlaylist seeds a new list the same
            // way.
            playlist.playbackState = state;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must include CATEGORY_DEFAULT, since every category of an intent has
        // to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification reopens the playlist's activity, or the app's launcher activity when the
     * playlist does not name one.
     */
    private Notification buildNotification() {
        // The launch intent can be null, in which case the notification opens nothing.
        Intent open = playlist != null && playlist.activityClassName != null
                ? new Intent().setClassName(this, playlist.activityClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (open != null) {
            open.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; a play request waiting for this list plays it.
     */
    public void setPlaylist(Playlist playlist) {
        // A null list is accepted; the mode getters then report OFF and SEQUENTIAL.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
            if (playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
                pendingPlaylistId = null;
                // The waiting request is cleared before play, so it runs only once.
                play(pendingTrackIndex);
            }
        }
    }

    /**
     * @param restorePosition whether the next track starts at startPosition
     */
    public void setRestorePosition(boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, so it must be set after setPlaylist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * @return true when the current track comes over the network
     */
    public boolean isStreaming() {
        return !isStopped() && currentItem != null && !currentItem.isAsset();
    }

    /**
     * @return true when a track is playing or paused
     */
    public boolean hasCurrentTrack() {
        return isPlaying() || isPaused();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getCurrentPosition() {
        // Returns -1 whenever no track is playing or paused, because the player is queried only in
        // those states.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }
}
