/*
 * Streams a URL's body into a ".part" file and renames it over the target at the end. Before
 * reading, it rejects non-2xx HTTP replies and unwanted content types. During reading, the
 * listener gets the total size and then byte counts, and it can cancel at any report. The listener
 * must not be null.
 */
package com.mivorio.dev794332.app951614;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URL to a file. The data goes to a ".part" file beside the target, which is renamed
 * to the target only once complete, so an existing target is always a whole file.
 */
public final class DownloadUtils {
    public interface DownloadListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to cancel the download
         */
        boolean onProgress(long bytes);
    }

    private DownloadUtils() {
    }

    /**
     * Every failure is thrown as an IOException whose message tells what went wrong. A download
     * cancelled through the listener returns normally and leaves no file.
     */
    public static void downloadFile(String fromUri, File toFile, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            connection.connect();
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Only HTTP connections have a status code; other URL schemes skip this check.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, so "audio/mpeg; charset=UTF-8" is
                // checked as "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the size is unknown, and the listener receives that
            // value as is.
            long totalBytes = connection.getContentLength();
            listener.setTotalBytes(totalBytes);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            boolean cancelled = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress is reported once at least a chunk has arrived since the last
                    // report; with a chunk size of 65536 and full 8192-byte reads, every eighth
                    // read reports.
                    if (bytes - reported >= listener.getChunkSize()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                if (!cancelled) {
                    // One last report gives the final count, which covers a remainder smaller than
                    // a chunk, and it can still cancel.
                    cancelled = listener.onProgress(bytes);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled) {
                // The old target is removed first because renameTo can fail when the destination
                // exists; on cancel the target is left as it was.
                toFile.delete();
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile);
                }
            }
        } finally {
            // After a successful rename the part file no longer exists, so this only removes what
            // a failure or a cancel left behind.
            partFile.delete();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
