/*
 * Robolectric tests of AudioCacheService, the services it starts to download, save and load, and
 * AudioCacheMap's status and merge rules. A local HttpServer on a free port serves a 3000-byte wav
 * file and an HTML page. A LocalBroadcastManager receiver records every cache broadcast in
 * received, and last finds the newest one by action suffix. Requests go in through onStartCommand.
 * Robolectric only queues the services the cache service starts, so runStartedServices runs each
 * queued IntentService synchronously and idles the main looper; after that, broadcasts, files and
 * map state can be checked.
 */
package com.mivorio.dev794332.app951614;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by action, broadcast and extra names; X adds the extra. part.
     */
    private static final String P = "com.mivorio.dev794332.app951614.";
    private static final String X = P + "extra.";
    /**
     * Body served for /a.wav; its contents are compared byte for byte after a download.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final List<Intent> received = new ArrayList<Intent>();
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Accept header of the latest /a.wav request, captured by the server handler.
     */
    private String acceptHeader;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS choose a free port; base is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // /page.html answers with text/html, a type the refusal test expects to end in ERROR.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // Broadcasts that carry CATEGORY_DEFAULT match this filter only because it lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create runs onCreate only; each request later calls onStartCommand directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action, String extra, String value) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + extra, value);
    }

    private void start(Intent intent) {
        // Every call uses startId 1, and the main looper is idled so posted work and broadcasts
        // are handled before the test goes on.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** Runs each service the cache service started, as Android would run the IntentService. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent started;
        // Loops until the queue is empty, since a service run here may start further services.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(started.getComponent().getClassName());
            // handleIntent runs onHandleIntent on the test thread; destroy then ends that service
            // instance.
            Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Searches newest first, and endsWith lets a short suffix such as ERROR match the full
        // action name.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith(action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private File download(String uri) throws Exception {
        start(intent("DOWNLOAD", "FROM_URI", uri));
        runStartedServices();
        // The returned file is where the service says the URI is cached, whether or not the
        // download succeeded.
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndFiresAutoplay() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(intent("DOWNLOAD", "FROM_URI", base + "/a.wav").putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay));
        runStartedServices();

        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(base + "/a.wav", downloaded.getStringExtra(X + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), service.getFilePath(base + "/a.wav"));
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getItem(base + "/a.wav");
        assertTrue(item.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The autoplay PendingIntent sends through the application, not the local manager, so its
        // broadcast is the first one the shadow application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondOrOfflineDownloadFetchesNothingAndLeavesTheForeground() throws Exception {
        File file = download(base + "/a.wav");
        // A second request for a cached URI answers ALREADY_IN_CACHE with the same path, starts no
        // download service, marks the entry READY and leaves the foreground.
        start(intent("DOWNLOAD", "FROM_URI", base + "/a.wav"));

        assertEquals(file.getAbsolutePath(), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItem(base + "/a.wav").state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // With no active network, a new URI fails before any download service starts, and the
        // service again leaves the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(intent("DOWNLOAD", "FROM_URI", base + "/b.wav"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelRequestsRunNoDownloadAndNeedNoExtras() throws Exception {
        start(intent("DOWNLOAD", "FROM_URI", base + "/a.wav"));
        // The download is cancelled before the queued service runs, so running it later must
        // produce no ERROR.
        service.cancelDownload(base + "/a.wav");
        runStartedServices();
        assertNull(last("ERROR"));

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel intent with no extras must not fail; the downloader just stops itself.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = download(base + "/a.wav");
        start(intent("DELETE", "FROM_URI", base + "/a.wav"));
        // DELETED may arrive after start returns, so this polls up to 200 times at 10 ms, about
        // two seconds, idling the looper so the broadcast can be delivered.
        for (int i = 0; i < 200 && last("DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(file.getAbsolutePath(), last("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(base + "/a.wav").available);
    }

    @Test
    public void saveThenLoadRoundTripsTheMap() throws Exception {
        File file = download(base + "/a.wav");
        // Progress 42 is set before saving to check that it survives the round trip.
        service.setProgress(base + "/a.wav", 42);
        start(intent("SAVE_CACHE", "FILENAME", "saved.cache"));
        runStartedServices();
        assertEquals("saved.cache", last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));

        AudioCacheMap saved = AudioCacheService.getCacheMap("saved.cache");
        // Clearing the in-memory map forces LOAD_CACHE to read the saved file; assertNotSame then
        // proves a new map was built.
        AudioCacheService.putCacheMap("saved.cache", null);
        start(intent("LOAD_CACHE", "FILENAME", "saved.cache"));
        runStartedServices();

        assertNotNull(last("AudioCacheLoader.broadcast.LOADED"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved.cache");
        assertNotSame(saved, loaded);
        CacheItem item = loaded.getItem(base + "/a.wav");
        assertEquals(file.getAbsolutePath(), loaded.getFilePath(base + "/a.wav"));
        assertTrue(item.available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
    }

    @Test
    public void refusedMimeTypeAndUnreachableUrlReportError() throws Exception {
        // The HTML page is refused by its content type: the ERROR broadcast's FILE extra names
        // text/html, and neither the target file nor its .part file remains.
        File page = download(base + "/page.html");
        assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertFalse(page.exists() || new File(page + ".part").exists());
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "/page.html").state);

        // Binding and then closing a socket gives a local port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        String unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/b.wav";
        socket.close();
        // Clearing received makes sure the ERROR found next comes from this download.
        received.clear();
        download(unreachable);
        assertNotNull(last("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(unreachable).state);
    }

    @Test
    public void downloadsForAnotherCacheFileAreRecordedThereOrCleared() throws Exception {
        service.selectCache("first.cache");
        // Both downloads are queued while first.cache is selected and run only after the switch to
        // second.cache.
        start(intent("DOWNLOAD", "FROM_URI", base + "/a.wav"));
        start(intent("DOWNLOAD", "FROM_URI", base + "/page.html"));
        service.selectCache("second.cache");
        runStartedServices();

        assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));
        // The finished download is recorded in first.cache on disk and is not tracked by the map
        // now selected.
        assertFalse(service.isTracked(base + "/a.wav"));
        AudioCacheMap first = AudioCacheMap.load(app.getFileStreamPath("first.cache"));
        assertTrue(first.getItem(base + "/a.wav").available);
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(base + "/a.wav"));
        assertTrue(new File(first.getFilePath(base + "/a.wav")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A new request for page.html starts a service again, so its entry from the earlier cache
        // no longer blocks the download.
        service.download(base + "/page.html");
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFromBeforeTheFirstCacheFileCarriesOver() throws Exception {
        // A download started before any cache file was selected shows up in the map chosen
        // afterwards.
        start(intent("DOWNLOAD", "FROM_URI", base + "/a.wav"));
        service.selectCache("new.cache");
        runStartedServices();

        assertTrue(service.getItem(base + "/a.wav").available);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapRules() {
        // Maps are built directly, without the service, to test status, lookup and merge rules on
        // their own.
        AudioCacheMap map = new AudioCacheMap(null);
        final List<String> changes = new ArrayList<String>();
        map.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                changes.add(fromUri + " " + status);
            }
        };
        // QUEUED status tracks the URI and notifies the listener once but creates no entry; a null
        // URI is not tracked.
        map.setStatus("u", CacheItem.CacheState.QUEUED);
        assertTrue(map.isTracked("u"));
        assertFalse(map.hasEntry("u"));
        assertFalse(map.isTracked(null));
        assertEquals("[u QUEUED]", changes.toString());
        // An unknown URI gives an item in state NONE rather than null.
        assertEquals(CacheItem.CacheState.NONE, map.getItem("other").state);
        assertEquals(map.getDirectory() + "/f.wav", map.getFilePath("f.wav"));

        map.setFilename("u", "old.wav");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilename("u", "new.wav");
        other.setAvailable("u", true);
        other.setFilename("v", "v.wav");
        // The first merge replaces u's filename with new.wav from other and adds v; after other
        // changes u to newer.wav, a second merge leaves new.wav in place.
        map.mergeFrom(other);
        assertEquals("new.wav", map.getItem("u").filename);
        assertTrue(map.hasEntry("v"));
        other.setFilename("u", "newer.wav");
        map.mergeFrom(other);
        assertEquals("new.wav", map.getItem("u").filename);
    }
}
