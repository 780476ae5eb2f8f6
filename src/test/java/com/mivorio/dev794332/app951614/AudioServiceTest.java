/*
 * Drives AudioService through Robolectric's service controller and checks the states it
 * broadcasts, its foreground notification and the track it lands on. setUp creates the service,
 * takes the same instance back through its binder and registers a local receiver that sorts every
 * broadcast into the states or errors list. The helpers must run in order: playlist registers its
 * tracks with the shadow media player and hands the list to the service, start sends one command
 * and drains the main looper, and play moves the looper clock forward so the shadow player
 * advances and completes tracks.
 */
package com.mivorio.dev794332.app951614;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every intent extra key the service reads and writes, such as TRACK_INDEX and
     * STATE.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app951614.extra.";

    /**
     * State names in the order they were broadcast; the first test compares the whole sequence, so
     * any extra state broadcast would fail it.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        controller = Robolectric.buildService(AudioService.class).create();
        // The binder's reference yields the instance the controller drives, so direct calls and
        // start commands act on one service; the cast is unchecked, hence the suppression.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent())).serviceReference.get();
        final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev794332.app951614.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with a STATE extra counts as a state change; any other broadcast
                // that passed the filter is taken as an error and its message is recorded.
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    /**
     * A playlist of one-second tracks that the shadow player knows.
     */
    private Playlist playlist(int tracks, Playlist.RepeatMode repeatMode) {
        final Playlist playlist = PlaylistTest.playlist(tracks, repeatMode);
        for (int i = 0; i < tracks; i++) {
            // Each URI gets a 1000 ms duration and no preparation delay, so a track prepares as
            // soon as the looper idles and completes after one second of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUriAt(i)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        service.setPlaylist(playlist);
        return playlist;
    }

    private void start(String action, int track) {
        // Every action carries a track index; pause, stop, next and previous pass 0.
        controller.withIntent(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", track)).startCommand(0, 1);
        // Runs the work the command posted to the main thread, so preparation and the broadcasts
        // have happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(long millis) {
        // idleFor moves the paused looper's clock; once 1000 ms pass on a track, the shadow player
        // reports it complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStops() {
        playlist(2, Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        final Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent reopens the screen and marks that it came from the
        // notification.
        assertEquals("com.mivorio.dev794332.app951614.Audio534079", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // Plays 400 ms, pauses, then lets 300 ms pass; the position must not move while paused,
        // and the second play action must resume from the paused position rather than restart
        // track 1.
        play(400);
        start(service.getPauseAction(), 0);
        final int pausedAt = service.getCurrentPosition();
        play(300);
        start(service.getPlayAction(), 1);
        assertEquals("resumed, not restarted", pausedAt, service.getCurrentPosition());
        start(service.getStopAction(), 0);
        // Resuming broadcasts Playing with no new Preparing, which leaves exactly five states.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void advancesAtTheEndOfEachTrackByTheRepeatMode() {
        final Playlist playlist = playlist(2, Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 0);
        // One second finishes track 0 and moves to track 1; another second ends the list, because
        // with OFF there is no track after the last.
        play(1000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        play(1000);
        assertTrue("the list ended", service.isStopped());

        // Changing the repeat mode while a track plays changes what happens at its end: ONE_TRACK
        // replays track 1, then ALL_TRACKS wraps from track 1 back to track 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 1);
        play(1000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1000);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousSkip() {
        final Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 0);
        start(service.getNextAction(), 0);
        start(service.getNextAction(), 0);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        start(service.getPreviousAction(), 0);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackStopsWithAnError() {
        service.setPlaylist(PlaylistTest.playlist(1, Playlist.RepeatMode.OFF));
        // Registering an IOException for the URI makes the shadow player throw when the service
        // sets it as the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getUriAt(0)), new IOException("gone"));
        start(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // Exactly one error broadcast, and its message carries the exception's text.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("gone"));
    }

    @Test
    public void playRequestForAMissingPlaylistReloadsItAndPlays() {
        // The service starts with no playlist, so a play request naming "list" must fire the
        // supplied load intent; the started-service check shows that it did.
        final Intent load = Audio534079_PlaylistManager.createLoadIntent(service, "list.json");
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "list")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(load.getAction(), started.getAction());

        final Playlist playlist = PlaylistTest.playlist(2, Playlist.RepeatMode.OFF);
        // Only track 1 is played, so only its URI needs media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUriAt(1)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Delivering the loaded list completes the waiting request: after the looper idles, the
        // service holds this same instance and plays the requested track 1.
        AudioService.playlistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
