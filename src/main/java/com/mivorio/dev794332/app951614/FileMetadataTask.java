/*
 * Loads metadata for one path or URL. load opens a MediaMetadataRetriever on it, finish passes it
 * to the listener through deliver, and onCancelled frees it through release. The static release
 * tolerates null and swallows the IOException that release can throw.
 */
package com.mivorio.dev794332.app951614;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a file path or URL with {@link MediaMetadataRetriever}. The listener
 * gets the retriever and releases it.
 */
public class FileMetadataTask extends InfoLoadTask<String, MediaMetadataRetriever> {

    public interface OnMetadataLoadListener {
        void onLoadFinished(MediaMetadataRetriever mediaMetadata, AudioItem item);

        void onLoadError(AudioItem item);
    }

    private final OnMetadataLoadListener listener;

    public FileMetadataTask(OnMetadataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadataRetriever load(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.contains("://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return retriever;
        } catch (RuntimeException e) {
            // The retriever is released before rethrowing, so a failed source does not keep its
            // native resources.
            retriever.release();
            throw e;
        }
    }

    @Override
    protected void finish(MediaMetadataRetriever retriever) {
        deliver(this.listener, retriever);
    }

    @Override
    protected void onCancelled(MediaMetadataRetriever retriever) {
        release(retriever);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            if (retriever != null) {
                retriever.release();
            }
        } catch (IOException e) {
            // nothing is left to free
        }
    }

    static void deliver(OnMetadataLoadListener listener, MediaMetadataRetriever retriever) {
        // A null retriever becomes onLoadError, and the item argument is null in both cases.
        if (retriever != null) {
            listener.onLoadFinished(retriever, null);
        } else {
            listener.onLoadError(null);
        }
    }
}
