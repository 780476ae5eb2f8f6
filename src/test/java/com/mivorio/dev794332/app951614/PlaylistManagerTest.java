/*
 * Runs Audio534079_PlaylistManager requests on the test thread and checks the local broadcasts,
 * the saved status and the static current playlist that they leave behind. ArraysManager replaces
 * the app's string arrays with the test's own, and handle passes resource ids 1 to 4 for files,
 * titles, descriptions and track types, so ids map straight onto ArraysManager.arrays. handle
 * calls onHandleIntent directly, idles the main looper so broadcasts are delivered, and returns
 * the last one. The current playlist is static, shared with the player service, and each test sets
 * or clears it before a request.
 */
package com.mivorio.dev794332.app951614;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audio534079_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivorio.dev794332.app951614.PlaylistManager.extra.";

    /**
     * The manager with the track arrays of this test in place of the app's resources.
     */
    public static class ArraysManager extends Audio534079_PlaylistManager {
        /**
         * Static, because the instance is built by Robolectric; a test must set it before a
         * request that reads the arrays, and resource id n returns arrays[n - 1].
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            final Resources resources = super.getResources();
            // Keeps the real assets, metrics and configuration, and changes only how string arrays
            // are looked up.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio534079_PlaylistManager manager;
    private HttpServer server;

    @Before
    public void setUp() {
        manager = Robolectric.buildIntentService(ArraysManager.class).create().get();
        final IntentFilter filter = new IntentFilter();
        // One receiver takes all five result broadcasts, so the tests can check both the last one
        // and earlier ones.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Intent handle(String action, String filename) {
        final Intent intent = new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
        // Puts resource id i under the i-th key: FILES gets 1, TITLES 2, DESCRIPTIONS 3,
        // TRACK_TYPES 4.
        for (int i = 1; i <= 4; i++) {
            intent.putExtra(EXTRA + new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i - 1] + "_RES_ID", i);
        }
        // Every request asks for a save after expanding; EXPAND then ends with PLAYLIST_SAVED as
        // its last broadcast.
        manager.onHandleIntent(intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier broadcasts stay in the list, which lets the expand test read the first one.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        final Playlist playlist = PlaylistTest.playlist(2, Playlist.RepeatMode.OFF);
        // SAVE writes the current static playlist, so it is set first and cleared afterwards,
        // which forces the LOAD to read the file.
        Audio534079_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle("SAVE", "list.json").getAction());
        assertEquals(PlaylistStatus.SAVED, Audio534079_PlaylistManager.getStatus(manager));
        Audio534079_PlaylistManager.setCurrentPlaylist(null);

        final Intent loaded = handle("LOAD", "list.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        // The loaded broadcast carries the list's id, which the builder set to "list".
        assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio534079_PlaylistManager.getStatus(manager));
        assertTrue(Audio534079_PlaylistManager.getCurrentPlaylist().isIdentical(playlist));
    }

    @Test
    public void missingFileIsReportedNotFound() {
        final Intent notLoaded = handle("LOAD", "missing.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        // A missing file is reported with NOT_LOADED and the status NOT_FOUND, not with ERROR.
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheFeedAndSavesTheList() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String url = PlaylistTest.serve(server, PlaylistTest.FEED, null);
        // Resource ids 1 to 4 select these arrays: one asset tone followed by a podcast entry
        // pointing at the served feed.
        ArraysManager.arrays = new String[][]{{"tone.wav", url}, {"Tone", "Feed"}, {"", ""}, {"asset", "podcast"}};
        final Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(manager);
        seed.name = "Audio534079/expanded";
        // The seed gives the current list the name that the player's request names as its playlist
        // id, and the expanded list is expected to keep it as its id.
        Audio534079_PlaylistManager.setCurrentPlaylist(seed.build());
        // A play request for the feed's second entry waits for this list.
        final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.withIntent(new Intent(player.get().getPlayAction()).putExtra("com.mivorio.dev794332.app951614.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_ID", "Audio534079/expanded")
                .putExtra("com.mivorio.dev794332.app951614.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(manager, 0,
                        Audio534079_PlaylistManager.createLoadIntent(manager, "expanded.json"), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);

        // The player is left waiting for this list; EXPAND then broadcasts PLAYLIST_EXPANDED
        // before PLAYLIST_SAVED.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle("EXPAND", "expanded.json").getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        final Playlist expanded = Audio534079_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio534079/expanded", expanded.id);
        // Three items: the asset tone plus the feed's two entries.
        assertEquals(3, expanded.size());
        assertEquals("About the feed", expanded.description);
        assertEquals(PlaylistStatus.SAVED, Audio534079_PlaylistManager.getStatus(manager));
        // The waiting player receives the same expanded instance and moves to its item 2, the
        // feed's second entry.
        assertSame(expanded, player.get().getPlaylist());
        assertSame(expanded.getItem(2), player.get().getCurrentItem());
        player.destroy();
    }

    @Test
    public void cancelEndsTheNextLoadAsCancelled() {
        // CANCEL goes through onStartCommand, not onHandleIntent, before the LOAD is handled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        final Intent error = handle("LOAD", "missing.json");
        // Even though the file is missing, the cancelled load ends with ERROR and
        // CANCELLED_LOADING rather than NOT_FOUND.
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }
}
