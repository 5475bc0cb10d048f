package com.fensanex.mohamed_ramadan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, then closes its descriptor. A file without tags, or one
 * that cannot be read, gives empty tags.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final MetadataTask.Listener listener;

    public AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; the task owns it and closes it.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects gives four empty tags instead of an error.
            return new String[]{"", "", "", ""};
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed even
            // after a failed read.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
