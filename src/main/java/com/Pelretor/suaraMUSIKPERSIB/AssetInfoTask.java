package com.Pelretor.suaraMUSIKPERSIB;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file: executed with the AssetFileDescriptor the asset was opened
 * with, which it closes once read. The callback gets the tags, or null when the file cannot be
 * read.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // Nothing is left to do with either.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
