/*
 * Runs the metadata read for an asset as an InfoLoadTask. load points a new MediaMetadataRetriever
 * at the asset's byte range, finish passes the retriever with the listener to
 * FileMetadataTask.deliver, and onCancelled frees it through FileMetadataTask.release instead.
 */
package com.mivorio.dev794332.app951614;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset (stored uncompressed in the package) with
 * {@link MediaMetadataRetriever}. The listener gets the retriever and releases it.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, MediaMetadataRetriever> {
    private final FileMetadataTask.OnMetadataLoadListener listener;

    public AssetInfoTask(FileMetadataTask.OnMetadataLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadataRetriever load(AssetFileDescriptor asset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's slice of the package file is read, starting at its offset and
            // running for its length.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return retriever;
        } catch (RuntimeException e) {
            // No caller receives a retriever that failed here, so it is released before the
            // exception is rethrown unchanged.
            retriever.release();
            throw e;
        } finally {
            // The asset descriptor is closed on every path, success included.
            asset.close();
        }
    }

    @Override
    protected void finish(MediaMetadataRetriever retriever) {
        FileMetadataTask.deliver(this.listener, retriever);
    }

    @Override
    protected void onCancelled(MediaMetadataRetriever retriever) {
        FileMetadataTask.release(retriever);
    }
}
