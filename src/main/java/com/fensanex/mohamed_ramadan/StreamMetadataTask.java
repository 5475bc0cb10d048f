/*
 * Reads the tags of a remote file in doInBackground through a MediaMetadataRetriever opened with
 * an empty header map, using readTags. onPostExecute passes the tags, or four empty strings on
 * failure, to deliver with the listener.
 */
package com.fensanex.mohamed_ramadan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL. One that cannot be read gives empty tags.
 */
public class StreamMetadataTask extends MetadataTask<String, String[]> {
    private final MetadataTask.Listener listener;

    public StreamMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[]{"", "", "", ""};
        } finally {
            try {
                // Release runs whether or not setDataSource succeeded; its IOException is ignored
                // so it cannot replace the tags already being returned.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
