package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread in onHandleIntent and read in onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    ProgressListener progressListener;

    /**
     * Set from the main thread by cancel requests and onDestroy, and read by the worker after
     * download returns.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    /**
     * A constant action per broadcastIntent for ACTION_DOWNLOADING
     */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev794332.app951614.FileDownloader.broadcast.DOWNLOADING";

    /**
     * A constant action per broadcastIntent for ACTION_DOWNLOADED
     */
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev794332.app951614.FileDownloader.broadcast.DOWNLOADED";

    /**
     * A constant action per broadcastIntent for ACTION_PROGRESS
     */
    public static final String ACTION_PROGRESS = "com.mivorio.dev794332.app951614.FileDownloader.broadcast.PROGRESS";

    /**
     * A constant action per broadcastIntent for ACTION_ERROR
     */
    public static final String ACTION_ERROR = "com.mivorio.dev794332.app951614.FileDownloader.broadcast.ERROR";

    /**
     * A constant action per broadcastIntent for ACTION_CANCELLED
     */
    public static final String ACTION_CANCELLED = "com.mivorio.dev794332.app951614.FileDownloader.broadcast.CANCELLED";

    /**
     * A constant action per intent for ACTION_CANCEL
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev794332.app951614.FileDownloader.action.CANCEL";

    /**
     * The parameter per intent for FROM_URI
     */
     public static final String PARAM_FROM_URI = "com.mivorio.dev794332.app951614.extra.FROM_URI";

    /**
     * The parameter per intent for TO_PATH
     */
    public static final String PARAM_TO_PATH = "com.mivorio.dev794332.app951614.extra.TO_PATH";

    /**
     * The parameter per intent for ACCEPT_HEADER
     */
    public static final String PARAM_ACCEPT_HEADER = "com.mivorio.dev794332.app951614.extra.ACCEPT_HEADER";

    /**
     * The parameter per intent for TOTAL_BYTES (sent in progress broadcast)
     */
    public static final String PARAM_TOTAL_BYTES = "com.mivorio.dev794332.app951614.extra.TOTAL_BYTES";

    /**
     * The parameter per intent for PROGRESS_BYTES (sent in progress broadcast)
     */
    public static final String PARAM_PROGRESS_BYTES = "com.mivorio.dev794332.app951614.extra.PROGRESS_BYTES";

    /**
     * The parameter per intent for ERROR_MESSAGE (sent in error broadcast)
     */
    public static final String PARAM_ERROR_MESSAGE = "com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE";

    /**
     * The parameter per intent for TIMESTAMP - the time at which the intent was sent
     */
    public static final String PARAM_TIMESTAMP = "com.mivorio.dev794332.app951614.extra.TIMESTAMP";

    /**
     * The parameter per intent for UNACCEPTABLE_MIME_TYPES
     * An optional parameter consisting of mime types that should not be loaded, e.g. text/html
     */
    public static final String PARAM_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev794332.app951614.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * An optional parameter, defaults to true
     * Indicates whether to download and replace file if it already exists or not
     */
    public static final String PARAM_OVERWRITE = "com.mivorio.dev794332.app951614.extra.OVERWRITE";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download as cancelled; ProgressListener reports this from onProgress
        // and stops its progress broadcasts.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUrl = intent.getStringExtra(PARAM_FROM_URI);
                long intentTimestamp = intent.getLongExtra(PARAM_TIMESTAMP, 0);
                // A zero timestamp on either side means "unknown" and always matches. Otherwise
                // the cancel must be at least as new as the current request. Example: download
                // sent at 1000; a cancel stamped 999 is ignored, while one stamped 1000 or 0
                // applies.
                boolean matchesTimestamp = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // A null URL cancels whatever is running. An empty URL never matches anything.
                if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(fromUri) && matchesTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast carries the URL of the current download, which is null for a
                    // null cancel URL when nothing has started.
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are also passed on, because the IntentService stops itself only once its
        // latest start has been handled. They are queued, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so cancel requests arriving on the main thread can be matched against the
        // current download.
        fromUri = intent.getStringExtra(PARAM_FROM_URI);
        timestamp = intent.getLongExtra(PARAM_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(PARAM_TO_PATH);
        final String acceptHeader = intent.getStringExtra(PARAM_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(PARAM_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(PARAM_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File download = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled run reports CANCELLED even if download
        // returned a file.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (download != null) {
            final String uri = fromUri;
            final String filePath = download.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // All request extras are copied so receivers can correlate the broadcast. FROM_URI
                // and TO_PATH are put afterwards and override them. TO_PATH becomes the resolved
                // absolute file path.
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(PARAM_FROM_URI, uri);
            broadcastIntent.putExtra(PARAM_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Downloads a file from network
     * @param fromUri The uri of the file to download
     * @param toPath The path of the file to download to - either a local filename or a directory
     * @param acceptHeader The value for the accept http request header
     * @param unacceptableMimeTypes An optional list of mime types to fail if sent from server
     */
    private File download(final String fromUri, final String toPath, final String acceptHeader,
                          final Collection<String> unacceptableMimeTypes, boolean overwrite,
                          Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // For a directory target, the file name is guessed from the URL.
        if (toFile.isDirectory()) {
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // skip downloading if not overwriting
        // but continue and return the file instead
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        final WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so a single release frees the lock however often it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String filePath = toFile.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(FileDownloader.PARAM_FROM_URI, fromUri);
            broadcastIntent.putExtra(FileDownloader.PARAM_TO_PATH, filePath);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Stored in the field so onStartCommand and onDestroy can flag it as cancelled while
            // downloadFile runs. It holds its own copy of the request intent.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            DownloadUtils.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (final IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
        } finally {
            // The lock is released on success, error and exception alike.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // A null return means an error broadcast has already been sent.
        return null;
    }

    /**
     * Broadcast a cancelled message using the passed in data
     *
     * @param uri The uri of the download
     */
    private void sendCancelled(final String uri, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A cancel-all request may carry no extras at all.
        if (intent != null && intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(PARAM_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error message using the passed in data
     *
     * @param uri     The uri of the download
     * @param message The error message
     */
    private void sendError(final String uri, final String message, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(PARAM_FROM_URI, uri);
        broadcastIntent.putExtra(PARAM_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private final class ProgressListener implements DownloadUtils.DownloadListener {
        private String fromUri;
        private Intent originalIntent;

        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further progress broadcasts go out. The flag is returned to the
            // caller of onProgress.
            if (!cancelled) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(FileDownloader.ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(FileDownloader.PARAM_FROM_URI, fromUri);
                broadcastIntent.putExtra(FileDownloader.PARAM_PROGRESS_BYTES, bytes);
                broadcastIntent.putExtra(FileDownloader.PARAM_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }
}
