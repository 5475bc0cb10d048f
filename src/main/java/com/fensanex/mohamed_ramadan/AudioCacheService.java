/*
 * Keeps an in-memory AudioCacheMap for the current cache file and drives the helper services that
 * fill and persist it: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader write
 * and read whole cache files, and AudioCacheUpdater records finished downloads in a cache file
 * that is no longer current. Requests come in as start intents or through the CacheController
 * methods of the bound service. Results come back as local broadcasts to the four inner receivers,
 * which update the map and re-announce them as AudioCache.broadcast.* intents. The filename
 * fields, the pending-download set with its counter, and the static cacheMaps registry hold the
 * shared state. The counter keeps the service in the foreground while downloads run, and dirty
 * tracking decides whether the map must be saved again.
 */
package com.fensanex.mohamed_ramadan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fensanex.mohamed_ramadan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a ServiceBinder that wraps this instance. The CacheController methods at
 * the end of the class run against whichever map cacheMap holds at the time of the call, and they
 * do nothing, or return empty values, once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements CacheController {

    /* Capacity of a newly created cache map. */
    static int getDefaultCapacity() {
        // The field initializer, the fallback in onCreate and the new-map branch of switchCache
        // all use this value, so changing it affects every map the service creates.
        return 1024;
    }

    /**
     * When non-null, it receives each status change right after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private CacheListener listener;
    /**
     * Name of the cache file that cacheMap belongs to, set only by switchCache. SAVE_CACHE and
     * LOAD_CACHE fall back to it when they get no filename. It also tags each download as
     * "active", which decides whether a download result updates this map or is forwarded to
     * AudioCacheUpdater.
     */
    private String currentFilename = "";

    /**
     * Name of the file a save is running for, or "" when none is; it starts as null until onCreate
     * registers the saver receiver. Only one save is tracked at a time, and saveCache skips a
     * second save of the same name.
     */
    private String savingFilename;
    /**
     * Name of the file AudioCacheLoader is loading. loadCache refuses to start a second load of
     * the same name while this matches, and it is reset to "" once that load's result arrives.
     */
    private String loadingFilename;
    /**
     * A load requested while the same file was being saved. The saver receiver starts it once the
     * save succeeds, is cancelled or fails.
     */
    private String pendingFilename = "";

    /**
     * lastSaveTime is set when a save is confirmed. isDirty compares it against lastRequestTime,
     * which moves forward on every status change and on every load or merge that completes.
     */
    private long lastSaveTime;
    private long lastRequestTime;

    /**
     * Posts progress updates under the same id that startForeground uses, so the foreground
     * notification changes in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download results should reduce activeDownloads. The set is created on first use
     * and set back to null when it empties, so every check tests it for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads that put the service in the foreground. Each finished, cancelled or
     * failed queued download takes one off, and when the count reaches zero or less it is clamped
     * to 0 and the foreground state is dropped.
     */
    private int activeDownloads;

    private void startForegroundNotification(Notification notification) {
        // The counter goes up once per call, so every startForeground has a matching decrement in
        // one of the receivers.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update changes the text and bar of a single
        // notification rather than piling up new ones.
        if (notificationBuilder == null) {
            // "audio_cache" must match the channel id created in onCreate; on Android 8 and later
            // a notification posted on a channel that does not exist is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so they
     * stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is registered once in onCreate and unregistered and set to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /* Callback for removal events that broadcast changes. */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            // A successful removal becomes a DELETED broadcast with the key and path. A failure
            // becomes an ERROR broadcast that carries a localized message naming the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the service object is built, before onCreate runs; onCreate replaces it only if
     * it is null or the EMPTY sentinel.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /* Callback for item status changes. Broadcasts the change and forwards it to the
     * registered CacheListener, if any.
     */
    private CacheListener itemListener = new CacheListener() {
        @Override
        public final void onStatusChanged(String filename, CacheState state) {
            // Stamping the time here makes isDirty true after any change of status, so the next
            // saveCurrentIfChanged writes the map out.
            lastRequestTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name; receivers must map it back with
            // CacheState.valueOf.
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.STATUS", state.name());
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * Setup runs in a fixed order: the static helpers and the download directory come first, then
     * the broadcast manager, which the status listener and every receiver depend on, then the
     * notification channel, the map, and finally the receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        DeviceStatus.init(this);
        // The directory is a static field, so it applies to every AudioCacheMap, including maps
        // created later by switchCache.
        AudioCacheMap.directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8. Low importance makes the notification silent, and
        // secret visibility keeps it off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guards against a map that is missing or is the shared EMPTY sentinel, so the listener
        // below is never attached to the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        // From here on, every status change in the map reaches itemListener, which rebroadcasts it
        // and marks the cache dirty.
        cacheMap.statusListener = itemListener; // Listen for changes.

        // Covers the whole download life cycle: started, progress, finished, cancelled and failed.
        // Registering with CATEGORY_DEFAULT means the downloader's intents must carry that
        // category to match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Hears when a save ends. savingFilename is reset to "" so the receiver's equals checks
        // compare against a non-null value.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        // Hears load results, including FILE_NOT_FOUND, which a merge load uses to mark a file as
        // gone.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Hears AudioCacheUpdater's results for downloads that were forwarded to a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action; an action not listed here is ignored. START and SET_ITEM
     * only make sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.fensanex.mohamed_ramadan.AudioCache.action.START")) {
            // Nothing to do: starting the service is enough.
        } else if (action.equals("com.fensanex.mohamed_ramadan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");
            // If the intent names no file, the current cache file is used. If there is no current
            // file either, filename stays null or empty and saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change or load happened
            // after the last confirmed save. Without it, the save always runs.
            if (!intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.ONLY_IF_CHANGED", false) ||
                    isDirty()) {
                saveCacheItem(filename);
            }
        } else if (action.equals("com.fensanex.mohamed_ramadan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.fensanex.mohamed_ramadan.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.fensanex.mohamed_ramadan.AudioCache.action.DOWNLOAD")) {
            // Passes the caller's overwrite and autoplay choices and its optional PendingIntent
            // straight to enqueueDownload; the boolean result is dropped here.
            enqueueDownload(intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI"),
                            intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.fensanex.mohamed_ramadan.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI"));
        }

        // After the system kills the service it is not recreated just to redeliver a null intent;
        // each request arrives in its own explicit start.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each bind gets a new binder that wraps this service, through which clients reach the
     * CacheController methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the platform call onRebind, rather than onBind, when clients bind again
     * after all of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first, so no helper result can change the map during teardown.
     * Because the saver receiver is already gone, the save started below is not confirmed to this
     * instance; savingFilename is "" by then, so saveCache does start it.
     */
    @Override
    public void onDestroy() {
        // Receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save current set before quitting
        saveCurrentIfChanged();

        // Maps kept in the static cacheMaps registry can outlive this service, so their callbacks
        // are detached to stop them from calling into a destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Shared by the downloader and updater receivers, so clients see one DOWNLOADED event whether
     * the result was written to the current map or to another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", fromUri);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every branch needs a non-empty FROM_URI and acts on the map only when the download is active
     * (tagged with currentFilename) or its URI is already in the map. The actions are tested one
     * after another with separate ifs, but an intent has one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.AUDIO_CACHE_FILENAME");
            // For example, with currentFilename "set_a", a download tagged "set_a" is active and
            // one tagged "set_b" is not. A missing tag is never active.
            boolean active = (filename != null && filename.equals(currentFilename));

            if ("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from_uri = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (active || cacheMap.contains(from_uri)) {
                        String to_path = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH");

                        // Update status
                        cacheMap.setStatus(from_uri, CacheState.DOWNLOADING);

                        // Adding the URI here also covers downloads started outside
                        // enqueueDownload, so isQueued reports them and their final result is
                        // counted.
                        addPending(from_uri);
                        broadcastDownloading(from_uri, to_path);
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (active || cacheMap.contains(from_uri)) {
                        String to_path = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH");

                        // Update status
                        cacheMap.setDownloaded(from_uri, true);
                        cacheMap.setStatus(from_uri, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", false);
                        // The caller's PendingIntent is fired only when AUTOPLAY is set. If its
                        // owner has cancelled it, it is skipped without error.
                        if (autoPlay) {
                            PendingIntent action_intent = intent.getParcelableExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY_INTENT");
                            if (action_intent != null) {
                                try {
                                    action_intent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // Worked out before the removal below, because isQueued would return false
                        // once the URI has left pendingDownloads.
                        boolean queuedByActiveSet = (active || isQueued(from_uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Only downloads counted when queued reduce activeDownloads. On the last
                        // one the counter is clamped at 0, a pending save is flushed, and
                        // stopForeground(true) removes the notification.
                        if (queuedByActiveSet) {
                            activeDownloads--;

                            // Leave the foreground state after the last download
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged(); // See if anything still needs to be saved
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was started for a different cache file, or carries no tag. Its
                    // result is handed to AudioCacheUpdater so that file records it, and this runs
                    // even when the URI is also in the current map.
                    if (!active) { // Download belongs to another cache file
                        String to_path = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 &&
                                from_uri != null && from_uri.length() > 0 &&
                                to_path != null && to_path.length() > 0) {
                            Intent updaterIntent = new Intent("com.fensanex.mohamed_ramadan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra the downloader sent, such as the autoplay
                                // flag and its PendingIntent, then sets the filename, key and path
                                // the updater needs.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fensanex.mohamed_ramadan.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.fensanex.mohamed_ramadan.extra.KEY", from_uri);
                            updaterIntent.putExtra("com.fensanex.mohamed_ramadan.extra.PATH", to_path);
                            // On Android 8 and later this starts the updater as a foreground
                            // service, which has to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from_uri = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (active || cacheMap.contains(from_uri)) {
                        long bytes_read = intent.getLongExtra("com.fensanex.mohamed_ramadan.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.fensanex.mohamed_ramadan.extra.TOTAL_BYTES", 0);

                        // Update notifications with progress
                        String to_path = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH");
                        // Shows only the last path segment, for example "b.mp3" for
                        // "/storage/x/b.mp3".
                        String to_file = (to_path != null ? fileNameOf(to_path) : "");
                        Notification notification = getNotificationBuilder()
                            .setContentText(to_file)
                            .setProgress((int)total_bytes, (int)bytes_read, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from_uri = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (active || cacheMap.contains(from_uri)) {

                        // Update status.
                        cacheMap.setStatus(from_uri, CacheState.CANCELLED);

                        // Cancelling an active download lowers the counter even if its URI was
                        // never in pendingDownloads; for other cache files the counter drops only
                        // when the URI is queued.
                        if (active || isQueued(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--; // Cancelled

                            // Stop now if this was the last download
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged(); // See if anything still needs to be saved
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from_uri = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0) {
                    if (active || cacheMap.contains(from_uri)) {

                        // Update status
                        cacheMap.setStatus(from_uri, CacheState.ERROR);

                        // Pass along the error message if there is one
                        String error = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.fensanex.mohamed_ramadan.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (active || isQueued(from_uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--; // Errored download

                            // Stop now if this was the last download
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged(); // See if anything still needs to be saved
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. "a/b.mp3"
     * and "a\\b.mp3" both give "b.mp3", a path with no separator comes back unchanged, "dir/"
     * gives "", and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";

        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Reacts only to results for the file named in savingFilename, so results for a save that was
     * superseded are ignored. Each outcome clears savingFilename and then starts any load that was
     * waiting for this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Keep track of time to detect changes
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);
                    // Must be cleared before loadCache below; otherwise loadCache would see the
                    // same name still saving and put the load back into pendingFilename.
                    savingFilename = "";

                    // Queue another load if requested
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Queue another load if requested
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Queue another load if requested
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A merge result is applied whatever the current file is. A plain load is applied only
            // if the user has not switched away from that file since asking for it.
            if ("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCacheFile(filename)) {
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCache takes the map registered under this name and merges the
                        // entries of the map in use into it. If no map is registered, it starts an
                        // empty map, and its call to loadCache does nothing because
                        // loadingFilename still names this file.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Loading finished.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");
                // A merge source that is missing is recorded in shared preferences, so
                // mergeAndDeleteCache will not ask for it again.
                if (intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.fensanex.mohamed_ramadan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped silently; only a failure of the plain load
                // being tracked is broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Gets AudioCacheUpdater's results for downloads that were forwarded to another cache file.
     * Only URIs still in pendingDownloads lower activeDownloads, and its handling of the end of
     * the last download matches the downloader receiver's.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent action_intent = intent.getParcelableExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY_INTENT");
                        if (action_intent != null) {
                            try {
                                action_intent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // Checked before the URI is removed, for the same reason as in the downloader
                    // receiver.
                    boolean queuedByActiveSet = isQueued(key);
                    if (queuedByActiveSet) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(key, path);

                    if (queuedByActiveSet) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged(); // See if anything still needs to be saved
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--; // Cancelled
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged(); // See if anything still needs to be saved
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.fensanex.mohamed_ramadan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--; // Errored
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged(); // See if anything still needs to be saved
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, for the current file, or when no map is registered
     * under the name. Otherwise the current map's entries are merged into the loaded map, which
     * then becomes cacheMap under currentFilename. For example, with current file "a" and merge
     * file "b", the map loaded from "b" absorbs the entries of "a", is registered as "a", and the
     * file "b" is deleted and marked not found.
     */
    private boolean mergeCacheFile(String cacheToMergeFilename) {

        if (cacheToMergeFilename != null && cacheToMergeFilename.length() > 0 && !cacheToMergeFilename.equals(currentFilename)) {
            final AudioCacheMap cacheToMerge = getCacheMap(cacheToMergeFilename);
            if (cacheToMerge != null) {
                if (cacheToMerge != null) {
                    // Reset for each new merge or load.
                    cacheToMerge.deleteListener = deleteListener;
                    // The loaded map becomes the live map, so it needs the service's delete and
                    // status callbacks.
                    cacheToMerge.statusListener = itemListener; // Listen for changes.

                    if (cacheToMerge != cacheMap && cacheMap != null) {
                        cacheToMerge.mergeFrom(cacheMap);
                    }
                    cacheMap = cacheToMerge;
                    registerCacheMap(currentFilename, cacheMap);
                }

                // Delete the merged cache file
                File file = getFileStreamPath(cacheToMergeFilename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete runs in the background and its result is not used; the file is
                    // marked not found right away whatever the outcome.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) { }
                    }).execute(new String[] { path });
                }
                markNotFound(this, cacheToMergeFilename);
                if (cacheToMergeFilename != null && cacheToMergeFilename.length() > 0) {
                    if (cacheMaps != null) {
                        // Dropping the merged map from the registry means a later getCacheMap for
                        // that name returns null.
                        cacheMaps.remove(cacheToMergeFilename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The prefs file holds only the "notfound_" flags written by markNotFound.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Static, so maps registered here are shared by every service instance and by static callers.
     * It is a ConcurrentHashMap, created on first registration.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * An empty or null key is ignored. A null map removes the entry, which is required because
     * ConcurrentHashMap does not accept null values.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, when nothing was ever registered, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Stores true under "notfound_" plus the filename; apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or when the flag was never set.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Starts AudioCacheLoader unless the same file is already loading. A load of the file that is
     * being saved waits in pendingFilename until the save ends. A matching pendingFilename is
     * cleared because that deferred load is now running.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && filename.equals(savingFilename)) {
            pendingFilename = filename; // Loads when the save ends
        } else if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = ""; // Started loading
            }
        }
    }

    /**
     * Writes the current map back to currentFilename only when something changed after the last
     * confirmed save. saveCache itself skips an empty name and a save of the same file that is
     * already running.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Returns true if the URI is already queued, if an existing local file can be used, or if a
     * download was started. Returns false when there is no map, the URI is empty, or there is no
     * network.
     */
    @Override public final boolean enqueueDownload(String from_uri, boolean overwrite, boolean autoPlay, PendingIntent action_intent) {
        // Ignore if this one is already queued
        if (isQueued(from_uri)) {
            return true;
        }

        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {

            // Check whether it's already in the cache
            if (!overwrite && cacheMap.isDownloaded(from_uri)) {
                String to_path = cacheMap.getPath(from_uri);
                File to_file = new File(to_path);
                if (to_file.exists()) {
                    // Already saved to a local file, so just broadcast reception as an update
                    cacheMap.setStatus(from_uri, CacheState.READY);
                    broadcastAlreadyInCache(from_uri, to_path);
                    return true;
                }
            }

            // Download necessary
            if (NetworkState.isAvailable()) {

                // Show the download notification right away
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The service goes into the foreground and the counter goes up before the
                // downloader starts, so the service is not left in the background while the
                // download runs.
                startForegroundNotification(notification);

                // Update status immediately so callbacks can start immediately from a binding
                cacheMap.setStatus(from_uri, CacheState.QUEUED);

                // Make sure the necessary directories have been created
                File dir = new File(cacheMap.getDirectory());
                // The result is ignored: mkdirs returns false if the directory already exists, and
                // creating it is all that is needed.
                dir.mkdirs();

                // Update path mapping
                String to_path = cacheMap.makePath(from_uri);
                // The path is stored in the map before the download, so TO_PATH below and later
                // getFilePath calls agree on the target file.
                cacheMap.setPath(from_uri, to_path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", from_uri);
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH", cacheMap.getPath(from_uri));
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", autoPlay);
                // This tag is what the receivers compare with currentFilename. If the user
                // switches files before the download ends, the result is forwarded to
                // AudioCacheUpdater.
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.TIMESTAMP", System.currentTimeMillis());

                if (action_intent != null) {
                    intent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY_INTENT", action_intent);
                }

                // The downloader always gets false here; the overwrite argument affects only the
                // already-downloaded check above.
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.OVERWRITE", false);

                // Reject HTML responses, such as error pages
                ArrayList<String> audioMimeTypeExclusions = new ArrayList<>();
                audioMimeTypeExclusions.add("text/html");
                // The downloader receives a list of MIME types to reject along with the accept
                // header; here the list holds only "text/html".
                intent.putStringArrayListExtra("com.fensanex.mohamed_ramadan.extra.UNACCEPTABLE_MIME_TYPES", audioMimeTypeExclusions);

                startService(intent);

                // Added after the start request, so later results for this URI are counted against
                // activeDownloads.
                addPending(from_uri);

                return true;
            }
        }
        return false;
    }

    /**
     * Registers the map under the filename and then hands only that name to AudioCacheSaver.
     * Starting a save for a different file replaces savingFilename, so the result of the earlier
     * save is then ignored by the saver receiver.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void broadcastAlreadyInCache(String from_path, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", from_path);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet holds each URI once, so queuing the same URI again does not add a second entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void broadcastDownloading(String from_path, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", from_path);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveCacheItem(String filename) {
        saveCache(filename, cacheMap);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is always empty here, so listeners cannot tell from this broadcast which
        // item failed.
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {

        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the downloader's error forwarding, the text goes in ERROR_MESSAGE and FILE holds
        // the item key.
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", from_uri);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH", to_path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With a registered map, it attaches the service callbacks to it, optionally merges the old
     * map's entries into it, and makes it current. With none, it starts an empty registered map
     * and asks AudioCacheLoader to fill it; merge has no effect in that branch. currentFilename
     * changes last in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // No cache registered under this name yet: start empty and load it from file.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = itemListener; // Listen for changes
            if (merge && cacheMap != null) {
                if (newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isQueued(String from_uri) {
        return (pendingDownloads != null && from_uri != null && pendingDownloads.contains(from_uri));
    }

    /**
     * For example, a save confirmed at 1000 ms followed by a status change at 1500 ms makes this
     * true until the next save succeeds.
     */
    private boolean isDirty() {
        return (lastRequestTime > lastSaveTime);
    }

    /**
     * The name must not be null. Names marked not found, the current file and empty names are
     * skipped. The loader's result, tagged MERGE_AND_DELETE, is finished by mergeCacheFile in the
     * loader receiver.
     */
    @Override public final void mergeAndDeleteCache(String cacheToMergeFilename) {

        if (cacheToMergeFilename.length() > 0 && !isNotFound(this, cacheToMergeFilename) && !cacheToMergeFilename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.FILENAME", cacheToMergeFilename);
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * The name must not be null. Switching to the current file does nothing. If no file was
     * current, the entries gathered so far are merged into the new file's map. Otherwise the
     * current map is saved and the switch happens without merging.
     */
    @Override public final void switchTo(String filename) {
        if (filename.length() <= 0) return; // Sanity check

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) { // Already loaded
                return;
            }

            if (currentFilename == null || currentFilename.length() <= 0) {
                // No current
                switchCache(filename, true);
                return;
            }

            // Save the current cache before switching.
            saveCurrentCache();
        }
        // Also reached when cacheMap is null, in which case nothing is saved or merged.
        switchCache(filename, false);
    }

    /**
     * saveCacheItem skips the save if this same file is already being saved.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFilename, cacheMap);
        saveCacheItem(currentFilename);
    }

    @Override public final void updateProgressStatus(String key, int progress, CacheState state) {
        if (cacheMap != null) {
            cacheMap.updateProgress(key, progress, state);
        }
    }

    @Override public final boolean downloadItem(String key) {
        // A plain download: no overwrite, no autoplay, and no PendingIntent.
        return enqueueDownload(key, false, false, null);
    }

    @Override public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override public final void setStatus(String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    @Override public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true once the item is recorded as downloaded and network is available, even if no
     * file is removed. The file is deleted in the background, and the map is updated only after a
     * successful delete. When the file is already missing, the item is marked not downloaded and
     * READY at once.
     */
    @Override public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        // Mark as not downloaded.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheState.READY);

                                        // Notify anyone watching.
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[] { path });
                        } else {
                            // Mark as not downloaded.
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cacheMap.getStatus(fromUri);
            // Only items that are QUEUED or DOWNLOADING can be cancelled. The downloader answers
            // with a CANCELLED broadcast, which updates the status and the counter.
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.fensanex.mohamed_ramadan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", fromUri);
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override public final String getCacheDirectory() {
        // Returns "" when no map exists, for example after onDestroy.
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    /**
     * The full path of a record's local file, which lies in the cache directory.
     */
    public final String getLocalPath(String localFile) {
        // For example, with cache directory "/x/Download" and "a.mp3" the result is
        // "/x/Download/a.mp3".
        return new File(getCacheDirectory(), localFile).getAbsolutePath();
    }

    @Override public final CacheItem getItem(String key) {
        // With no map, callers get CacheItem.empty() rather than null.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    @Override public final boolean hasItem(String key) {
        return (cacheMap != null && cacheMap.contains(key));
    }

    @Override public final boolean isDownloaded(String key) {
        return (cacheMap != null && cacheMap.isDownloaded(key));
    }

    @Override public final String getFilePath(String key) {
        // Returns "" when there is no map; with a map, the value for an unknown key comes from
        // getPath.
        return (cacheMap != null ? cacheMap.getPath(key) : "");
    }

    @Override public final String getItemName(String key) {
        return (cacheMap != null ? cacheMap.getItemName(key) : "");
    }
}
