/*
 * Runs one MediaMetadataRetriever over the URL on AsyncTask's worker thread, then passes the
 * resulting TrackMetadata, or null, to the callback from onPostExecute on the main thread.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file: executed with its URL. The callback gets the tags, or null
 * when the file cannot be read.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL needs the overload with headers; the one without takes a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackMetadata.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on every path; the SDK declares it to throw IOException, hence the
                // catch.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
