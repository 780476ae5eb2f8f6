/*
 * Loads one saved AudioCacheMap per request on the IntentService worker thread, which handles
 * requests one at a time, and reports the outcome as a local broadcast.
 */
package com.mivorio.dev794332.app951614;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files dir and registers the map
 * with AudioCacheService.putCacheMap before broadcasting LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Each result carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // The result word ends the action name; a missing file, for example, sends an action
        // ending in broadcast.FILE_NOT_FOUND.
        String result = "LOADED";
        if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.load(file));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev794332.app951614.AudioCacheLoader.broadcast." + result);
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras come back with the result, so a receiver can tell which file the
        // result is for.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
