package com.mivorio.dev794332.app951614;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started and bound service that owns the current AudioCacheMap. It hands saving, loading,
 * downloading and updating to other services and reports results through LocalBroadcastManager, so
 * every broadcast stays inside this process. It runs in the foreground while downloads are counted
 * as active.
 */
public class AudioCacheService extends Service implements CacheConnectionHolder {
    private static final String ACTION_START = "com.mivorio.dev794332.app951614.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev794332.app951614.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev794332.app951614.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev794332.app951614.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev794332.app951614.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev794332.app951614.AudioCache.action.DELETE";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app951614.extra.FROM_URI";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev794332.app951614.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app951614.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev794332.app951614.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev794332.app951614.extra.ERROR_MESSAGE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev794332.app951614.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev794332.app951614.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev794332.app951614.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev794332.app951614.extra.AUTOPLAY_INTENT";

    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev794332.app951614.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev794332.app951614.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev794332.app951614.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev794332.app951614.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev794332.app951614.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.mivorio.dev794332.app951614.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev794332.app951614.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev794332.app951614.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev794332.app951614.AudioCache.broadcast.DOWNLOADED";

    private static final String AUDIO_CACHE_NOTIFICATINO_CHANNEL_ID = "audio_cache";

    /**
     * Shared by all instances and keyed by cache filename. Created lazily, so it stays null until
     * the first putCacheMap with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * savingFilename and loadingFilename hold the file whose save or load is running, or "" when
     * none, and stop a second one from starting.
     */
    private String savingFilename;
    private String loadingFilename;
    private String currentFilename = "";
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * "" means no load is deferred; otherwise the load starts when the running save finishes.
     */
    private String pendingLoadFilename = "";
    /**
     * Null whenever no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Clamped at zero by every handler that lowers it.
     */
    private int activeDownloads;

    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String message = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorFor(fromUri, message);
            }
        }
    };

    /**
     * Exists from construction; onCreate replaces it only if it is null or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener listener;

    private StatusListener cacheMapListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // Every status change in the map counts as a change for hasChanges.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev794332.app951614.extra.STATUS", status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(intent);
            // Read once, so the null check and the call use the same listener.
            StatusListener receiver = listener;
            if (receiver != null) {
                receiver.onStatusChanged(fromUri, status);
            }
        }
    };

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This channel must exist before
        // startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATINO_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaced so that the listener below is never attached to the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        cacheMap.statusListener = cacheMapListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app951614.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app951614.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app951614.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951614.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app951614.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951614.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app951614.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app951614.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app951614.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_START and ACTION_SET_ITEM only start the service. Unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current cache file. If both are empty, startSaver
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With EXTRA_ONLY_IF_CHANGED, nothing is saved unless a status changed since the last
            // successful save.
            boolean saveIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!saveIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; startLoader ignores an empty result.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }
        // After being killed, the service is not recreated unless start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    private void saveIfChanged() {
        if (hasChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips null or empty names, a null map, and a name whose save is already running; the saver
     * result handlers clear savingFilename. The map is registered under the filename first,
     * because the filename is the only thing the saver intent carries.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
                cacheMap != null &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;

            // ContextCompat uses startForegroundService on API 26 and later, and startService
            // before that.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores a name that is already loading. A matching deferred load is cleared, so the saver
     * result handlers do not start it again.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * A null or empty filename is ignored. A null map removes the registration.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for empty names, for unregistered names, and before anything is registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Filename must be non-null. Files marked not found in preferences are skipped, and so is the
     * current file. The loader runs with MERGE_AND_DELETE and its result is handled in
     * AudioCacheLoaderReceiver. This bypasses startLoader, so loadingFilename is neither checked
     * nor set.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            int filenameLen = filename.length();
            if (filenameLen > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    isNotFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.mivorio.dev794332.app951614.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the current cache. If no map is registered under it, a fresh empty map (with
     * migrate, the current map itself) is registered and a load is started; the LOADED broadcast
     * calls back here with migrate true. If a map is registered, its listeners are reattached,
     * since onDestroy may have cleared them. With migrate, the current entries are merged into it
     * first.
     */
    private void switchCache(String filename, boolean migrate) {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            if (!migrate || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = cacheMapListener;
            putCacheMap(filename, cacheMap);

            startLoader(filename);
        } else {
            newCacheMap.deleteListener = mapListener;
            newCacheMap.statusListener = cacheMapListener;
            if (migrate && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // Set after startLoader returns. The LOADED handler applies a load only while its filename
        // is still current.
        currentFilename = filename;
    }

    /**
     * Filename must be non-null. Re-selecting the current file does nothing. With no current file,
     * the new one is adopted with migrate true, so entries gathered before any file was chosen
     * carry over. Otherwise the current map is registered and saved under its old name, then the
     * switch happens without merging. A null cacheMap switches directly.
     */
    public final void selectCache(String filename) {

        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                else if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                else {
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Timestamps are in milliseconds. Example: a change at 5000 and a save at 4800 gives true.
     * Both start at 0, so a fresh instance reports no changes. lastSaveTime is stamped when the
     * SAVED broadcast arrives, not when the save starts.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet ignores duplicates, so repeated adds from the DOWNLOADING handler keep a single
     * entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isDownloadPending(String fromUri) {
        boolean isPending = pendingDownloads != null &&
                fromUri != null && pendingDownloads.contains(fromUri);
        return isPending;
    }

    public final boolean download(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            // Built once and reused, so progress updates change a single notification. The channel
            // id matches the one created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(context, AUDIO_CACHE_NOTIFICATINO_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already queued or downloading returns true with no second request, no counter
        // change and no notification.
        if (isDownloadPending(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The download is counted and the service moved to the foreground before any of the checks
        // below. The returns that request no download lower the count again.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file is still on disk is marked READY and reported
            // as already cached. An entry whose file is missing is downloaded again.
            if (!overwrite) {
                boolean hasEntry = cacheMap.hasEntry(fromUri);
                if (hasEntry) {
                    String toPath = cacheMap.getFilePath(fromUri);
                    File file = new File(toPath);
                    boolean exists = file.exists();
                    if (exists) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_ALREADY_IN_CACHE);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_FROM_URI, fromUri);
                        intent2.putExtra("com.mivorio.dev794332.app951614.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(intent2);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }
            // While offline, nothing is requested and false is returned.
            if (NetworkState.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                File destFolder = new File(cacheMap.getDirectory());
                // The result is not checked; mkdirs also returns false when the folder already
                // exists.
                destFolder.mkdirs();
                String destFilename = cacheMap.createFilename(fromUri);
                cacheMap.setFilename(fromUri, destFilename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.mivorio.dev794332.app951614.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev794332.app951614.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the owning cache file so FileDownloaderReceiver can match the result to
                // the cache that was current at that time.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                intent.putExtra("com.mivorio.dev794332.app951614.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html"); // Reject responses served as HTML
                intent.putStringArrayListExtra("com.mivorio.dev794332.app951614.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);

                // Later requests for this URI return early until a result handler removes it.
                addPendingDownload(fromUri);

                return true;
            }
        }
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            // Only queued or downloading items are cancelled. The outcome comes back as the
            // downloader's CANCELLED broadcast.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev794332.app951614.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                long now = System.currentTimeMillis();
                intent.putExtra("com.mivorio.dev794332.app951614.extra.TIMESTAMP", now);
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Requires connectivity and an existing entry; otherwise returns false. Returns true once
     * accepted, even if the path is empty and nothing is done.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkState.isConnected()
                && cacheMap.hasEntry(fromUri)) {
            final String toPath = cacheMap.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                boolean exists = file.exists();
                if (exists) {
                    // Deletion runs through FileDeleter. State changes and broadcasts happen in
                    // its callback.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                cacheMap.setAvailable(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                String message = getString(R.string.unable_to_delete_file, toPath);
                                broadcastErrorFor(fromUri, message);
                            }
                        }
                    });
                    deleter.execute(toPath);
                } else {
                    // A file that is already gone is marked unavailable without any broadcast.
                    cacheMap.setAvailable(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromUri);
        }
        return false;
    }

    public final void setAvailable(String fromUri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(fromUri, available);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getFilePath(final String fromUri) {
        String filePath = "";
        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(fromUri);
        }
        return filePath;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is set to null, because the download handlers
        // call cacheMap methods without a null check.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so this instance never handles the SAVED result. It
        // must run before cacheMap is cleared, because startSaver needs the map.
        saveIfChanged();

        // The map, and the earlier ones it replaced, can stay reachable through the static
        // cacheMaps registry, so their listeners are detached to stop them calling into this
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951614.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any name other than the save in progress are ignored. All three
                // outcomes clear savingFilename and start a deferred load.
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, so cancelled or failed saves
                    // leave hasChanges true.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.mivorio.dev794332.app951614.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Merge path: the map registered under filename absorbs the current
                            // entries, becomes current and is re-registered under currentFilename.
                            final AudioCacheMap newCacheMap = getCacheMap(filename);
                            // With no map registered under filename, nothing happens: the source
                            // file is neither deleted nor marked.
                            if (newCacheMap != null) {
                                if (newCacheMap != null) {
                                    newCacheMap.deleteListener = mapListener;
                                    newCacheMap.statusListener = cacheMapListener;
                                    if (newCacheMap != cacheMap && cacheMap != null) {
                                        newCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newCacheMap;
                                    putCacheMap(currentFilename, cacheMap);
                                }
                                // The merged source file is removed from app-private storage; the
                                // result of the deletion is ignored.
                                File file = getFileStreamPath(filename);
                                final String pathname = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    deleter.execute(pathname);
                                }
                                // Marked so mergeCache will not request this file again, then
                                // dropped from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Bumped so the merged result counts as unsaved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is dropped.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.dev794332.app951614.extra.MERGE_AND_DELETE", false);
                // Marked so mergeCache will not request this file again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.mivorio.dev794332.app951614.extra.MERGE_AND_DELETE", false);
                // A failed merge load is not marked, so a later mergeCache call retries it.
                if (mergeAndDelete) {
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // queueDownload stamped the cache filename on the request, so this tells whether the
            // result belongs to the cache that is current now, after any switches. Results for
            // other files are still handled when the current map tracks the URI.
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev794332.app951614.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_DOWNLOADING);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_FROM_URI, fromUri);
                    intent2.putExtra("com.mivorio.dev794332.app951614.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent2);
                }
            }
            if ("com.mivorio.dev794332.app951614.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.TO_PATH");
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            // The autoplay intent arrives in the downloader's extras. A cancelled
                            // PendingIntent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from the pending set below; after that,
                        // isDownloadPending would return false.
                        boolean activeDownload = isCurrentCache ||
                                isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only current-cache or pending downloads lower the counter, which is
                        // clamped at zero. Reaching zero saves changes and leaves the foreground,
                        // removing the notification.
                        if (activeDownload) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download queued under another cache file is handed to AudioCacheUpdater
                    // with the downloader's extras plus KEY and PATH, so the entry can be recorded
                    // in that file. If the current map also tracks the URI, the block above has
                    // already removed it from the pending set. The updater's SAVED result then
                    // only rebroadcasts and does not lower the counter a second time.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent intent2 = new Intent("com.mivorio.dev794332.app951614.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        intent2.putExtras(intent.getExtras());
                                    }
                                    intent2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                    intent2.putExtra("com.mivorio.dev794332.app951614.extra.KEY", fromUri);
                                    intent2.putExtra("com.mivorio.dev794332.app951614.extra.PATH", toPath);

                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app951614.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app951614.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.TO_PATH");
                    String contentText = "";
                    if (toPath != null) {
                        // Shows the last path segment, e.g. "/cache/a.mp3" gives "a.mp3".
                        // Backslashes are tried only when there is no slash.
                        int index = toPath.lastIndexOf('/');
                        if (index >= 0) {
                            contentText = toPath.substring(index + 1);
                        } else {
                            index = toPath.lastIndexOf('\\');
                            if (index >= 0) {
                                contentText = toPath.substring(index + 1);
                            } else {
                                contentText = toPath;
                            }
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev794332.app951614.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A download queued under an earlier cache file is not in the current map, but
                // its pending entry and the count are still cleared.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.isTracked(fromUri) || isDownloadPending(fromUri))) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrentCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A download queued under an earlier cache file is not in the current map, but
                // its pending entry and the count are still cleared.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCache || cacheMap.isTracked(fromUri) || isDownloadPending(fromUri))) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    }
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app951614.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before removal. Only pending keys lower the counter; other keys are
                    // only rebroadcast.
                    boolean activeDownload = isDownloadPending(key);
                    if (activeDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean activeDownload = isDownloadPending(key);
                    if (activeDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app951614.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean activeDownload = isDownloadPending(key);
                    if (activeDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // region broadcast methods
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.mivorio.dev794332.app951614.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.mivorio.dev794332.app951614.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is "" in this variant.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message goes in EXTRA_FILE. broadcastErrorFor instead puts the message in
     * EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE.
     */
    final void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    // end region

    private static void markNotFound(Context context, String filename) {
        // Sets the "notfound_" flag that mergeCache reads. apply() writes asynchronously.
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
}
