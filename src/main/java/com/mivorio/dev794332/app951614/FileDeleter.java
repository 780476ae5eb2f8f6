/*
 * Deletes the first path passed to execute in the background and gives the callback, on the main
 * thread, whether File.delete succeeded; a missing file reports false.
 */
package com.mivorio.dev794332.app951614;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is simply discarded.
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
