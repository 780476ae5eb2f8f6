/*
 * Records a completed download in a cache file. The request names the file, the key and the
 * downloaded path. The service takes the map registered with AudioCacheService, or else reads the
 * file, then marks the key's entry and saves the whole map back to the file. It broadcasts the
 * result with all of the request's extras.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (EXTRA_KEY, its file at EXTRA_PATH) as downloaded in the cache file
 * EXTRA_AUDIO_CACHE_FILENAME, which is not the current one, and writes that file back. The map
 * registered under the name is updated if there is one; otherwise the file is read. Broadcasts
 * SAVED or ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev794332.app951614.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // The registered map is used first, so any changes it holds that the file lacks are
            // kept; a missing file starts an empty map.
            if (cacheMap == null) {
                cacheMap = file.isFile() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // Only the last path segment is stored: a path ending in /files/abc.mp3 stores
            // abc.mp3.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setAvailable(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev794332.app951614.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras are copied, so receivers can match the result to its key, path and filename.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
