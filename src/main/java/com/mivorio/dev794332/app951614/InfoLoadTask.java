/*
 * Runs a subclass's load on the background thread and hands its result, or null after any
 * exception, to the subclass's finish on the UI thread.
 */
package com.mivorio.dev794332.app951614;

import android.os.AsyncTask;
import android.util.Log;

/**
 * A track-info lookup run in the background. A lookup that throws yields a null result, which
 * the subclass reports to its listener as an error.
 */
abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        try {
            // Only the first parameter is used; with none, this throws and the catch below turns
            // it into a null result.
            return load(params[0]);
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), "Track info lookup failed", e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        finish(result);
    }

    protected abstract R load(P param) throws Exception;

    /** Called on the UI thread with the result, or null if the lookup failed. */
    protected abstract void finish(R result);
}
