package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fensanex.mohamed_ramadan.Playlist.PlaylistExpander;
import com.fensanex.mohamed_ramadan.Playlist.PlaylistStorage;
import com.fensanex.mohamed_ramadan.Playlist.PlaylistStorage.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542850_PlaylistManager extends IntentService {

    /** Retrieves the action prefix for PlaylistManager actions.
     * @return The action prefix for PlaylistManager actions.
     */
    public static String getActionPrefix() {
        return "com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.";
    }

    /**
     * Initializes a new instance of the PlaylistManager class.
     */
    public Audio542850_PlaylistManager() {
        super("Audio542850_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file is not cut short; only loads, and saves
        // begun while status is not SAVING, are marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // A cancel is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time on a worker thread and would only see the cancel after the
            // current load or expand finished.
            if (Audio542850_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This flag is never reset on this instance, so every later LOAD or EXPAND queued
                // to the same service run is reported as cancelled.
                cancelled = true;
                if (null != storage) {
                    storage.state = LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default of one day applies.
                long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename is rejected before any storage is created, so storage
                // still holds whatever it held from an earlier request.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, millis);
                    // Checked before the result: a cancel delivered through onStartCommand, or a
                    // cancelled storage or expander, is reported as CANCELLED_LOADING even when
                    // loadPlaylist returned a playlist, and currentPlaylist is then left
                    // unchanged.
                    if (cancelled || null != storage && storage.isCancelled() || null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean writePlaylist = false;
                // The playlist as it was before expansion is kept as the source, while
                // currentPlaylist is set to the expanded result.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = sourcePlaylist;
                final String playlist_id = null != playlist ? playlist.id : null;
                // Resource ids default to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so a caller must
                // supply all four ids.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion is only requested for a non-empty name; a null filename
                // still reads the extra, and savePlaylist then rejects it.
                if (!"".equals(filename)) {
                    writePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                } else {
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (null == resources) {
                            playlist = null;
                        } else {
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (null == expander) {
                                playlist = null;
                            } else {
                                String[] filesArray = resources.getStringArray(filesResourceId);
                                String[] titlesArray = resources.getStringArray(titlesResourceId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                                expander.description = playlist.description;
                                expander.imageUri = playlist.imageUri;
                                expander.category = playlist.category;
                                expander.language = playlist.language;
                                expander.path = playlist.folder;
                                // The four arrays are handed to the expander together; how their
                                // lengths must match is decided by PlaylistExpander.
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancelled expander is reported even if the expansion itself produced a result
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified of the expanded playlist before currentPlaylist
                        // is replaced, so at that point getCurrentPlaylist still returns the source.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            currentPlaylist = playlist;
                            broadcastPlaylistExpanded(playlist.id);
                        }
                        // The save runs on this worker thread after the expanded broadcast, so
                        // receivers hear PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save
                        // error.
                        if (writePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Volatile because these fields are written on the main thread in onStartCommand and onDestroy
     * and read on the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives this IntentService instance, which stops once its
     * queue is empty, and is shared with other code through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStorage storage;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /*
    Construct an explicit Intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542850_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip the freshness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /*
    Retrieves the most current playlist loaded or created.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
    Retrieves the status of the PlaylistManager service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned until a status has been written. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This must match the preferences name used in saveStatus, or status reads and writes
        // would go to different files.
        String key = "com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager";
        final int mode = Context.MODE_PRIVATE;
        SharedPreferences prefs = context.getSharedPreferences(key, mode);
        if (null != prefs && prefs.contains("STATUS")) {
            String statName = prefs.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statName);
        }
        return status;
    }

    /** Indicates whether or not the PlaylistManager service is currently
     * expanding a playlist.
     * @param context An instance of ContextWrapper for retrieving the
     * PlaylistManager status.
     * @return True if and only if the PlaylistManager is currently expanding a
     * playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether or not Playlist Manager is currently loading or
     * expanding a playlist.
     * @param context An instance of ContextWrapper for retrieving the
     * PlaylistManager status.
     * @return True if and only if the PlaylistManager is currently loading or
     * expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether or not Playlist Manager is currently saving or expanding a playlist.
     * @param additionalContext A context to use for retrieving preferences. Must be non-null.
     * @return true if and only if playlist manager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper additionalContext) {
        PlaylistStatus status = getStatus(additionalContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcasts an Intent informing receivers that an operation on a
     * playlist failed or was cancelled.
     */
    private void broadcastError(final String filename, final String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is the one set just before this call, such as ERROR_LOADING or
        // CANCELLED_EXPANDING, so receivers can tell a failure from a cancellation.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an Intent containing the id of the expanded playlist.
     */
    private void broadcastPlaylistExpanded(final String playlist_id) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an Intent containing the filename of the saved playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the loaded playlist current and broadcasts its filename and id.
     */
    private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before the broadcast, so a receiver that calls
        // getCurrentPlaylist gets the newly loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an Intent to inform receivers that a playlist has not been
     * loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING,
        // all set inside loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private Playlist loadPlaylist(final String filename, long millis) {
        Playlist playlist = null;
        storage = new PlaylistStorage();
        if (null != storage) {
            try {
                // The time is read before loading, so time spent reading the file does not add to
                // the measured age.
                long nowMillis = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    playlist = null;
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A negative span means the file's timestamp is later than the current time;
                    // when a maximum age is set, that counts as stale just like an age over the
                    // limit.
                    long span = nowMillis - storage.timestamp;
                    // A maximum age of zero or less turns the age check off, so createLoadIntent,
                    // which sends 0, accepts a file of any age. With the default of one day, a file
                    // written 25 hours ago gives a span above the limit and is STALE.
                    if (millis > 0 && (span < 0 || span > millis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new storage replaces the field, so a cancel that arrives now marks this save's
            // storage, not an earlier load's.
            storage = new PlaylistStorage(playlist);
            if (null != storage) {
                try {
                    storage.save(this, filename);
                    // SAVED is only set when save returns without throwing; a storage marked
                    // cancelled during the save is not checked here.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is kept both in memory for broadcasts and in shared preferences, so the static
     * getStatus can read it from another component without a reference to this service.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences preferences;
        String prefs = "com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager";
        preferences = getSharedPreferences(prefs, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable here because setStatus is
                // called on the worker thread, apart from onStartCommand, which never calls it.
                editor.commit();
            }
        }
    }

    private static final String EXTRA_STATUS = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.STATUS";
    private static final String ACTION_LOAD = "com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.action.LOAD";
    private static final String EXTRA_PLAYLIST_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = "com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = "com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.action.CANCEL";
}
