/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A loaded or expanded playlist is kept in a
 * static field shared with the static accessors, so EXPAND and SAVE work on whatever the last
 * LOAD, expansion or setPlaylist left there. Every status change goes through setStatus, which
 * keeps it in a volatile field and in private SharedPreferences, where the static helpers read it
 * from other components. CANCEL is handled in onStartCommand on the main thread, which flags the
 * service, the current storage and the current expander, then stops the service.
 */
package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving playlists in an asynchronous thread.
 */
public class Audioplayer_1584379280_4c3e89271b_PlaylistManager extends IntentService {
    /**
     * Written by a CANCEL on the main thread and read on the worker thread, hence volatile. Once
     * true it is never reset, so any later LOAD in this instance ends as CANCELLED_LOADING and any
     * later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so the playlist outlives a single service instance. LOAD and EXPAND replace it only
     * on success.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written by setStatus. onDestroy reads it to tell a save apart from a
     * load.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field, as is the expander below, so that onStartCommand and onDestroy on the main
     * thread can cancel the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds a LOAD request with a maximum age of 0. loadPlaylist treats that as "any age", so the
     * stored playlist is returned however old it is.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1584379280_4c3e89271b_PlaylistManager.class);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audioplayer_1584379280_4c3e89271b_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audioplayer_1584379280_4c3e89271b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast in this class goes through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed. This is
        // skipped while the status is SAVING, so a save in progress is not interrupted.
        if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            Intent broadcastIntent;
            String action = intent.getAction();
            if ("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus reports it to
                // other components while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME");
                // Without the extra, a stored playlist older than one day is treated as stale and
                // not returned.
                long maxAgeMillisecs = intent.getLongExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once. A null name leaves the filename extra
                // out of the error broadcast, while an empty name is sent as is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and overrides the status loadPlaylist set.
                // For example, NOT_FOUND becomes CANCELLED_LOADING.
                if (this.cancelled || (this.storage != null && this.storage.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast carries the status loadPlaylist left (STALE, NOT_FOUND or
                // ERROR_LOADING), so receivers can tell a stale file from a missing or broken one.
                if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The field is set before the broadcast is sent, so a receiver calling
                    // getPlaylist sees the new playlist. The broadcast itself carries only its id.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, EXPAND fails with ERROR_EXPANDING and an error
                // broadcast that has no filename or id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded;
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each of the four ids defaults to 0 and must name a string-array resource.
                    // getStringArray throws Resources.NotFoundException otherwise, and nothing
                    // here catches it.
                    int filesResId = intent.getIntExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME");
                    // A null filename still sets the flag, because !"".equals(null) is true.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // After an earlier cancel, the expansion is skipped and reported once as
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else if (playlist == null) {
                        expanded = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expanded = null;
                        } else {
                            // The expander starts from the current id and title and copies its
                            // description, genre, author and image URL. The expanded playlist
                            // therefore keeps the original metadata, and the four arrays are
                            // passed to expand in matching order.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander == null) {
                                expanded = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.genre = playlist.genre;
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when expanded is non-null.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the expanded result.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, and the
                            // broadcast carries the expanded playlist's id.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error. The stored
                        // status ends as SAVED or ERROR_SAVING, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current. If there is none, or the filename is
                // missing or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME"));
            } else {
                "com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind a running load or expansion. The intent is
            // still passed on and later reaches onHandleIntent, where it has no effect.
            if ("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING when the load was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.storage = new Playlist.PlaylistStorage();
        if (this.storage != null) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (this.storage.isCancelled() || this.storage.hasFailed()) {
                    if (this.storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With a maximum of one day (86,400,000 ms), a playlist stored 90,000,000 ms ago
                // is STALE. A negative age, from a timestamp ahead of the clock, is also STALE
                // unless the maximum is 0 or less.
                long age = currentTimeMillis - this.storage.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = this.storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists, and before onHandleIntent
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new storage that replaces this.storage. On success it broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, a missing or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistStorage(playlist);
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The error broadcast always carries the current status name, so callers set the status first.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Persisted under the key STATUS so the static getStatus can read it through any context,
        // without a reference to this instance.
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = getSharedPreferences("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is on disk before the worker thread
                // moves on.
                editor.commit();
            }
        }
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is turned back
     * into the enum with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return defaultStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix of the action and broadcast names. For example, appending "broadcast.ERROR" gives the
     * error action. The extra keys use a different prefix and do not start with this one.
     */
    public static String getPrefix() {
        return "com.fensanex.mohamed_ramadan.Audioplayer_1584379280_4c3e89271b.PlaylistManager.";
    }
}
