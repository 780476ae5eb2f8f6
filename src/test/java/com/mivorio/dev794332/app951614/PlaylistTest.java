/*
 * Tests Playlist navigation by repeat and shuffle mode, the save and load round trip through
 * PlaylistLoader, and the expansion of a podcast entry from a feed served on localhost. The static
 * FEED, serve and playlist helpers are shared with AudioServiceTest and PlaylistManagerTest. Each
 * test that serves a feed creates its own server, which tearDown stops.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static com.mivorio.dev794332.app951614.Playlist.AdvanceReason.COMPLETED;
import static com.mivorio.dev794332.app951614.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * An RSS feed with an iTunes author, a channel image and two items with audio enclosures; the
     * first item's description is CDATA, so its markup arrives as text.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed</title><description>About the feed</description><itunes:author>Someone</itunes:author>"
            + "<image><url>http://127.0.0.1/cover.png</url><title>Feed</title></image>"
            + "<item><title>One</title><description><![CDATA[First <b>one</b>]]></description>"
            + "<enclosure url=\"http://127.0.0.1/audio/one.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/audio/two.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    /**
     * Serves the body at /feed.xml on localhost (404 for a null body) and returns its URL.
     */
    static String serve(HttpServer server, final String body, final CountDownLatch hold) {
        server.createContext("/feed.xml", exchange -> {
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A null body gives a 404, and any empty body is sent with length -1, meaning no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    private String serve(String body, CountDownLatch hold) throws IOException {
        // Port 0 picks a free port; the server is kept so that tearDown can stop it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        return serve(server, body, hold);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds a list with id "list" whose tracks i are localhost URIs ending in i.wav; the URIs are
     * passed again as titles, and "remote" as both the descriptions and the track types.
     */
    static Playlist playlist(int tracks, Playlist.RepeatMode repeatMode) {
        final String[] files = new String[tracks];
        final String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://127.0.0.1/audio/" + i + ".wav";
            types[i] = "remote";
        }
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Audio534079/list");
        builder.repeatMode = repeatMode;
        builder.activityClassName = "com.mivorio.dev794332.app951614.Audio534079";
        return builder.addTracks(files, files, types, types).build();
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        final Playlist playlist = playlist(2, Playlist.RepeatMode.OFF);
        // The first next on a new list lands on track 0 and the second on track 1; with OFF, a
        // completed last track returns false, while a manual next wraps to track 0.
        assertTrue(playlist.next(COMPLETED));
        assertEquals(0, playlist.getCurrentTrack());
        assertTrue(playlist.next(COMPLETED));
        assertFalse("the end of the list stops", playlist.next(COMPLETED));
        assertTrue("a manual next wraps around", playlist.next(MANUAL));
        assertEquals(0, playlist.getCurrentTrack());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats track 0 on completion, but a manual next still moves on to track 1;
        // ALL_TRACKS then wraps from track 1 to track 0 on completion.
        assertTrue(playlist.next(COMPLETED));
        assertEquals(0, playlist.getCurrentTrack());
        assertTrue(playlist.next(MANUAL));
        assertEquals(1, playlist.getCurrentTrack());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(COMPLETED));
        assertEquals(0, playlist.getCurrentTrack());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessAllRepeat() {
        final Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentTrack(1);
        // From track 1, two steps back stop at track 0 under OFF; under ALL_TRACKS, one more step
        // wraps to the last track, 2.
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentTrack());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentTrack());
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentTrack(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final Set<Integer> played = new HashSet<>();
        boolean sequential = true;
        int last = 7;
        played.add(last);
        // With OFF, next returns false after the last track of the shuffled order, so the loop
        // visits the whole order once; a duplicate makes add return false and fails the test.
        while (playlist.next(COMPLETED)) {
            sequential &= playlist.getCurrentTrack() == last + 1;
            last = playlist.getCurrentTrack();
            assertTrue(played.add(last));
        }
        // All 20 tracks, the starting track 7 included, are played, and not in plain ascending
        // steps.
        assertEquals(20, played.size());
        assertFalse(sequential);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws IOException {
        final Playlist playlist = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        playlist.description = "About";
        playlist.getItem(1).artist = "Artist";
        final long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "saved.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        final Playlist loaded = loader.createPlaylist(context);
        // The loader's timestamp must lie between the moment before saving and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isIdentical(playlist));
        assertEquals("About", loaded.description);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Repeat mode, description, a track's artist and the asset folder all come back from the
        // file.
        assertEquals("Audio534079", loaded.assetFolder);
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws IOException {
        new Playlist.PlaylistLoader().load(context, "missing.json");
    }

    @Test
    public void podcastEntryExpandsIntoTheFeedsItems() throws IOException {
        final String url = serve(FEED, null);
        final Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(
                new String[]{"tone.wav", url}, new String[]{"Tone", "Feed"},
                new String[]{"", ""}, new String[]{"asset", "podcast"}).build();
        // The asset tone stays as item 0 and the feed's two entries follow it, giving 3 items.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("http://127.0.0.1/audio/one.wav", playlist.getUriAt(1));
        assertEquals("First <b>one</b>", playlist.getItem(1).description);
        assertTrue(playlist.getItem(2).isDownloadable());
        assertEquals("Two", playlist.getItem(2).title);
        // Channel description, iTunes author and image URL fill the playlist's own fields.
        assertEquals("About the feed", playlist.description);
        assertEquals("Someone", playlist.artist);
        assertEquals("http://127.0.0.1/cover.png", playlist.imageUrl);
    }

    @Test
    public void unreadableFeedBuildsNoPlaylist() throws IOException {
        final String url = serve(null, null);
        // A 404 for the feed makes build return null instead of a list without the entry.
        assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{url},
                new String[]{""}, new String[]{""}, new String[]{"podcast"}).build());
    }

    @Test
    public void cancelFromAnotherThreadEndsAWaitingExpansion() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        final String url = serve(FEED, hold);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // addTracks blocks in the feed request, because the server holds the response until the
        // latch is released.
        final Thread worker = new Thread(() -> builder.addTracks(new String[]{url},
                new String[]{""}, new String[]{""}, new String[]{"podcast"}));
        worker.start();
        // Polls until the builder reports running, then gives the request 200 ms to be in flight
        // before cancelling.
        while (!builder.isRunning()) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        builder.cancel();
        // The latch is released only after the join, so the worker can have ended through the
        // cancel alone; the release then lets the server's handler finish.
        worker.join(5000);
        hold.countDown();
        assertFalse(worker.isAlive());
        assertTrue(builder.isCancelled());
        // A cancelled builder is marked cancelled and builds nothing.
        assertNull(builder.build());
    }
}
