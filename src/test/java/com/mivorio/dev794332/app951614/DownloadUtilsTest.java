/*
 * Checks DownloadUtils.downloadFile against a local HTTP server that answers every path with 10000
 * zero bytes, except /missing, which gets a 404 with no body. A Listener sets a 4000-byte chunk
 * size, records each progress report and can ask for a cancel once a byte count is reached. The
 * tests check the progress sequence, the finished file, and that a cancel or an HTTP failure
 * leaves no partial file and keeps a file that was already there.
 */
package com.mivorio.dev794332.app951614;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            // A response length of -1 means no body at all, which the 404 path relies on; the 200
            // path promises exactly 10000 bytes.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : 10000);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!missing) {
                    out.write(new byte[10000]);
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Records progress in chunks of 4000 bytes, and cancels once cancelAt bytes have arrived. */
    private static class Listener implements DownloadUtils.DownloadListener {
        final List<Long> progress = new ArrayList<Long>();
        long totalBytes;
        final long cancelAt;

        Listener(long cancelAt) {
            this.cancelAt = cancelAt;
        }

        public int getChunkSize() {
            return 4000;
        }

        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public boolean onProgress(long bytes) {
            progress.add(bytes);
            // Returning true asks for a cancel: Listener(Long.MAX_VALUE) never cancels, while
            // Listener(4000) cancels at the first report of 4000 or more bytes.
            return bytes >= cancelAt;
        }
    }

    @Test
    public void reportsProgressByChunkAndAtTheEnd() throws IOException {
        File target = new File(folder.getRoot(), "a.wav");
        Listener listener = new Listener(Long.MAX_VALUE);
        DownloadUtils.downloadFile(base + "/a.wav", target, null, null, listener);

        assertEquals(10000, target.length());
        assertEquals(10000, listener.totalBytes);
        List<Long> progress = listener.progress;
        // The last report is the full 10000 bytes, and each earlier report is at least one chunk
        // past the one before, as in 4000, 8000, 10000; the short final step of 2000 is not
        // checked.
        assertEquals(10000L, (long) progress.get(progress.size() - 1));
        for (int i = 0; i < progress.size() - 1; i++) {
            assertTrue(progress.get(i) - (i > 0 ? progress.get(i - 1) : 0) >= 4000);
        }
    }

    @Test
    public void cancelAndFailureLeaveNoPartialFile() throws IOException {
        File target = new File(folder.getRoot(), "a.wav");
        DownloadUtils.downloadFile(base + "/a.wav", target, null, null, new Listener(4000));
        // An empty folder means that neither the target nor any leftover file from the cancelled
        // download remains.
        assertEquals(0, folder.getRoot().list().length);

        // A two-byte file already at the target must come through the failed download unchanged
        // and stay the only entry in the folder.
        Files.write(target.toPath(), new byte[] {1, 2});
        try {
            DownloadUtils.downloadFile(base + "/missing", target, null, null, new Listener(Long.MAX_VALUE));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("404"));
        }
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(target.toPath()));
        assertEquals(1, folder.getRoot().list().length);
    }
}
