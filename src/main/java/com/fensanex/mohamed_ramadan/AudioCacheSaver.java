package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, and reports
 * SAVED, or ERROR when there is no such map or the write failed (CANCELLED when the service was
 * stopped first), with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /** Set once the service is stopped: a result that comes later is reported as cancelled. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the saver and the updater, which are started with
     * startForegroundService. Its channel is the one AudioCacheService, their only starter, makes.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call has to be answered by startForeground.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // Answered on the main thread for each start; the intent then waits in the IntentService
        // queue for the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");
        // Only a map registered under this name is written; the saver never reads the file, so
        // with no such map it reports ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.ERROR";
        // Checked before the write: once the service is stopped nothing is saved.
        if (stopped) {
            action = "com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                action = "com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        // Receivers' filters must add CATEGORY_DEFAULT too, or they miss this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
