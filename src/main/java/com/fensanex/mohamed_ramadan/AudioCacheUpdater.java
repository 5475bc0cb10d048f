package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the file's
 * records), saves it, and reports SAVED, ERROR, or CANCELLED when the service was stopped first,
 * with the start's extras (KEY, PATH, AUTOPLAY...).
 */
public class AudioCacheUpdater extends IntentService {
    /** Set once the service is stopped: a result that comes later is reported as cancelled. */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call has to be answered by startForeground.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.fensanex.mohamed_ramadan.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.KEY");
        String action = "com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This map is only saved, never registered, so a registered map made later does
                // not hold these marks until it reads the file.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache that was never saved starts empty.
                }
            }
            // Path and flag come before the state, so a listener that hears DOWNLOADED finds both
            // set. A null key marks nothing, yet the save still runs.
            map.setPath(key, intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after marking and before writing: once stopped nothing is written, though a
            // registered map keeps the marks in memory.
            if (stopped) {
                action = "com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.save(this, filename);
                action = "com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            // A failed load (other than a missing file) or a failed save leaves ERROR.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the start is copied, so the receiver gets KEY, PATH and anything else it
        // carried.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
