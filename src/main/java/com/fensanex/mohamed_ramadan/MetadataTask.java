package com.fensanex.mohamed_ramadan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's details. Listeners are called on the main thread, and never
 * after the task was cancelled.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onMetadata(String title, String album, String artist, String year);
    }

    /**
     * The order fixes the positions readTags fills and deliver unpacks: title, album, artist,
     * year.
     */
    private static final int[] TAG_KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    /** Title, album, artist and year of the retriever's source, "" for each tag it lacks. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        String[] tags = new String[TAG_KEYS.length];
        for (int i = 0; i < tags.length; i++) {
            String value = retriever.extractMetadata(TAG_KEYS[i]);
            tags[i] = value != null ? value : "";
        }
        return tags;
    }

    static void deliver(Listener listener, String[] tags) {
        // A null listener drops the tags.
        if (listener != null) {
            // tags needs at least four entries, as readTags returns.
            listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
