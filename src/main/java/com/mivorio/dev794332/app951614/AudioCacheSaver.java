/*
 * Saves one cache map to disk on request. onHandleIntent takes the filename extra and looks up the
 * map AudioCacheService has registered under that name. It writes the map to the file of that name
 * and reports the outcome as a local broadcast whose action ends in SAVED or ERROR.
 * AudioCacheUpdater shows the same notification through buildNotification.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under EXTRA_FILENAME to that file in the app's files dir,
 * then broadcasts SAVED or ERROR with the filename. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache file service shows while it runs in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate, before any intent is handled, lets the service call
        // startForeground in time when it is started with startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no registered map there is nothing to write, and the result stays ERROR.
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev794332.app951614.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
