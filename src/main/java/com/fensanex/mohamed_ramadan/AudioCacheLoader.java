package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and reports LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service was stopped
 * first, with FILENAME and MERGE_AND_DELETE, which only tells the receiver what the load is for.
 */
public class AudioCacheLoader extends IntentService {
    /** Set once the service is stopped: a map read later is dropped. */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");
        // A fresh map with no delete listener: records trimmed past capacity while loading lose
        // their files without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        String action;
        try {
            map.load(this, filename);
            action = "com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.ERROR";
        }
        // Checked after the read, so a map read while the service was going is reported CANCELLED
        // and never registered.
        if (stopped) {
            action = "com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.CANCELLED";
        } else if (action.endsWith(".LOADED")) {
            // Registered before the broadcast: the receiver finds the map by its name.
            AudioCacheService.registerCacheMap(filename, map);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", filename);
        // Passed on unchanged, false when the start did not carry it.
        result.putExtra("com.fensanex.mohamed_ramadan.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
