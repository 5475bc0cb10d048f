/*
 * Groups the cache's calls by key, which is a track's uri. The calls cover queueing, cancelling
 * and deleting downloads; setting a record's progress, state and downloaded flag; and reading
 * records, file paths, names and the cache directory.
 */
package com.fensanex.mohamed_ramadan;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheController {
    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent actionIntent);

    void mergeAndDeleteCache(String cacheToMergeFilename);

    void switchTo(String filename);

    void updateProgressStatus(String key, int progress, CacheItem.CacheState state);

    boolean downloadItem(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState state);

    void setDownloaded(String key, boolean downloaded);

    boolean deleteItem(String fromUri);

    void cancelDownload(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getItemName(String key);
}
