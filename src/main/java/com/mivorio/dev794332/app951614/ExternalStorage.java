/*
 * Reports from the storage state whether shared external storage can be read (mounted in either
 * mode) or written (mounted read-write only).
 */
package com.mivorio.dev794332.app951614;

import android.os.Environment;

/**
 * State of the shared external storage.
 */
public final class ExternalStorage {

    private ExternalStorage() {
    }

    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
