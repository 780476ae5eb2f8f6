/*
 * Derives a stream's status-page URL, fetches at most about 8 KB of it under 10-second timeouts,
 * and parses the text into a ShoutcastInfo. A failed request, a non-200 answer or a parse
 * exception becomes a null result through InfoLoadTask, and finish then calls onLoadError instead
 * of onLoadFinished.
 */
package com.mivorio.dev794332.app951614;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a stream's SHOUTcast server, http://host:port/7.html, built from the
 * stream URL, and parses it into a {@link ShoutcastInfo}.
 */
public class LiveTrackInfoTask extends InfoLoadTask<String, ShoutcastInfo> {

    public interface OnLiveDataLoadListener {
        void onLoadFinished(ShoutcastInfo shoutcastInfo, AudioItem item);

        void onLoadError(AudioItem item);
    }

    private final OnLiveDataLoadListener listener;

    public LiveTrackInfoTask(OnLiveDataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Protocol, host and port are kept and only the path changes; a stream URL without a port
        // has getPort -1, which makes URL use the protocol's default port.
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // SHOUTcast v1 servers answer /7.html with the audio stream unless the client is a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + statusPage);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The size check runs after each read, so the body can reach 8192 + 1023 = 9215 bytes
            // before reading stops.
            for (int n; (n = in.read(buffer)) != -1 && body.size() < 8192; ) {
                body.write(buffer, 0, n);
            }
            return ShoutcastInfo.parse(body.toString("UTF-8"));
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }

    @Override
    protected void finish(ShoutcastInfo info) {
        if (info != null) {
            this.listener.onLoadFinished(info, null);
        } else {
            this.listener.onLoadError(null);
        }
    }
}
