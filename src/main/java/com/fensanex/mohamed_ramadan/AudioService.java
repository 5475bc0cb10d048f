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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist for the player screens, which bind to it and send it the action
 * intents. It reports through local broadcasts, shows a notification while it plays, and marks the
 * current track's record in the audio cache.
 */
public class AudioService extends Service {
    /**
     * The playlist carries this state too (see setState).
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.fensanex.mohamed_ramadan.audio.action.";

    /**
     * The playlist a manager loaded last. The managers hand it over on their worker threads just
     * before they broadcast PLAYLIST_LOADED, which carries only the playlist's id.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Sources that failed since a screen last set it to 0, which the screens do on every command
     * of the user and every playlist they hand over. Each failure moves on to the next track
     * until every track of the playlist could have failed once; then playback stops.
     */
    public int retryCount;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    /** The player's track and the playlist it came from; null while stopped. */
    private AudioItem playingItem;
    private Playlist playingPlaylist;
    /** Where the track being prepared starts (ms). */
    private int startPosition;
    private LocalBroadcastManager broadcastManager;

    /** A play request that waits for its playlist to be loaded (see deferPlay). */
    private boolean autoPlay;
    private String deferredPlaylistId;
    private int deferredIndex;
    private String deferredTitle;
    private BroadcastReceiver playlistLoadedReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Calls from a player that has since been replaced are ignored.
            if (mp != player) {
                return;
            }
            prepared = true;
            // Only a position inside the track is used; one at or past its duration plays from the
            // start.
            if (startPosition > 0 && startPosition < mp.getDuration()) {
                mp.seekTo(startPosition);
            }
            // A pause that came while preparing holds the track until the next PLAY.
            if (state != PlaybackState.Paused) {
                mp.start();
                setState(PlaybackState.Playing);
                markTrack(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
                startForeground(R.id.audio_playback_notification, buildNotification());
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // A track that played to its end starts from the beginning next time.
            endTrack(0);
            // Repeat and shuffle are the playlist's: it names the next track, or -1 when playback
            // should end.
            int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
            if (next != -1) {
                startTrack(next, false);
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                sourceFailed();
            }
            // Handled: the player must not report a completion for the failed source.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8.0; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder around this one service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without an intent or with an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Past the last track without repeat-all there is no next one: the track plays on.
            int next = playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1;
            if (next != -1) {
                startTrack(next, false);
            }
        } else if (getPreviousAction().equals(action)) {
            int previous = playlist != null ? playlist.previous() : -1;
            if (previous != -1) {
                startTrack(previous, false);
            }
        }
        // Once the system kills the service it is not restarted; a screen has to send its command
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops a waiting play and its receiver, and records the playing position, before the
        // player goes.
        setAutoPlay(false);
        endTrack(-1);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A PLAY that names another playlist than the one held (the request a finished "download and
     * play" sends) waits for that playlist; any other plays the track of the held playlist.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", -1);
        String title = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.TITLE");
        String playlistId = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_ID");
        // Without a playlist id the held playlist plays; with neither an id nor a held playlist
        // nothing happens.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            deferPlay(intent, playlistId, index, title);
        } else if (playlist != null) {
            play(trackIndex(playlist, index, title));
        }
    }

    /**
     * Keeps the request, has the playlist's manager load the playlist through the request's load
     * intent, and plays once the manager's PLAYLIST_LOADED names that playlist.
     */
    private void deferPlay(Intent intent, String playlistId, int index, String title) {
        // Drops an earlier waiting request and its receiver first, so only the latest one waits.
        setAutoPlay(false);
        autoPlay = true;
        deferredPlaylistId = playlistId;
        deferredIndex = index;
        deferredTitle = title;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Playlist newPlaylist = loadedPlaylist;
                // Both the handed-over playlist and the broadcast must name the requested
                // playlist; a load of any other playlist is ignored.
                if (autoPlay && newPlaylist != null && deferredPlaylistId.equals(newPlaylist.id)
                        && deferredPlaylistId.equals(loaded.getStringExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.PLAYLIST_ID"))) {
                    int track = trackIndex(newPlaylist, deferredIndex, deferredTitle);
                    setAutoPlay(false);
                    // The replaced playlist is marked stopped, so screens still reading it no
                    // longer show it playing.
                    if (playlist != null && playlist != newPlaylist) {
                        playlist.state = PlaybackState.Stopped;
                    }
                    playlist = newPlaylist;
                    // With no valid track the playlist is still taken, but nothing starts.
                    if (playlist.isValidIndex(track)) {
                        startTrack(track, true);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_MANAGER_PREFIX")
                + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_LOAD_INTENT");
        // Without a load intent the request waits for a load started elsewhere.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoPlay(false);
            }
        }
    }

    /**
     * The index, unless a title is given that the track there does not carry: a playlist loaded
     * again (a feed expanded since) may hold the track elsewhere, so it is looked up by title.
     */
    private static int trackIndex(Playlist list, int index, String title) {
        // Example: index 2 and title "B", where track 2 is "C" and "B" is at 4, gives 4. A title
        // found nowhere leaves the index as given.
        AudioItem item = list.getItem(index);
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < list.size(); i++) {
                // With repeated titles the first match wins.
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Plays a track (-1: the current one, or the first in play order); the player's own track resumes. */
    private void play(int index) {
        // An invalid index falls back to the current track, else to the next one in play order.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track of the same playlist resumes instead of restarting.
        if (player != null && playlist.isSamePlaylist(playingPlaylist) && item.isSameAs(playingItem)) {
            // The playlist may be another instance of the one playing, handed over since.
            playlist.setCurrentIndex(index);
            playlist.state = state;
            // A track that plays or is still preparing is left as it is.
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                    markTrack(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
                } else {
                    // Not prepared yet: onPrepared starts it, since the state is no longer Paused.
                    setState(PlaybackState.Preparing);
                }
                startForeground(R.id.audio_playback_notification, buildNotification());
            }
            return;
        }
        startTrack(index, true);
    }

    /**
     * Leaves the track now playing and prepares the one at index. A PLAY (resume) starts it where
     * its cache record says it was paused or stopped; next, previous and the end of a track start
     * it from the beginning.
     */
    private void startTrack(int index, boolean resume) {
        // Ended before playingItem changes, so the old track's record, not the new one's, gets
        // STOPPED and its position.
        endTrack(-1);
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        playingItem = item;
        playingPlaylist = playlist;
        streaming = false;
        startPosition = 0;
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A live stream always starts where the stream is, never at a stored position.
        if (resume && cache != null && !item.type.isLiveStream()) {
            CacheItem record = cache.getItem(item.uri);
            // Only a paused or stopped record holds a playing position; others may hold the
            // download progress.
            if (record.state == CacheItem.CacheState.PAUSED || record.state == CacheItem.CacheState.STOPPED) {
                startPosition = record.progress;
            }
        }
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.fensanex.mohamed_ramadan.broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        startForeground(R.id.audio_playback_notification, buildNotification());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                // Assets are read from the playlist's folder: folder "audio" and uri "a.mp3" open
                // "audio/a.mp3".
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String path = "";
                // The downloaded copy plays only when the record says downloaded and the file
                // still exists; otherwise the URL streams.
                if (cache != null && !item.type.isLiveStream() && cache.isDownloaded(item.uri)) {
                    path = cache.getPath(item.uri);
                }
                if (path.length() > 0 && new File(path).exists()) {
                    player.setDataSource(path);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // setDataSource reports a source it cannot use by an IOException or a runtime one
            // (IllegalArgumentException, SecurityException).
            sourceFailed();
        }
    }

    /** Counts the failure, then moves on to the next track in play order or stops. */
    private void sourceFailed() {
        AudioItem item = playingItem;
        retryCount++;
        releasePlayer();
        // With 3 tracks the first two failures move on and the third stops playback.
        int next = retryCount < playlist.size() ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1;
        if (next == -1) {
            stop();
        }
        // Sent after the stop, whose broadcasts blank the screens' title.
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.broadcast.ERROR");
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, item.title));
        broadcast(intent);
        if (next != -1) {
            startTrack(next, false);
        }
    }

    private void pause() {
        // Pausing while stopped or already paused does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            markTrack(CacheItem.CacheState.PAUSED, player.getCurrentPosition());
            // false keeps the notification but lets the service leave the foreground.
            stopForeground(false);
        } else if (state == PlaybackState.Preparing) {
            // No position while preparing: -1 leaves the stored one.
            setState(PlaybackState.Paused);
            markTrack(CacheItem.CacheState.PAUSED, -1);
            stopForeground(false);
        }
    }

    private void stop() {
        endTrack(-1);
        playingItem = null;
        playingPlaylist = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        // The screens keep the service while they are bound; unbound, it may go.
        stopSelf();
    }

    /**
     * Releases the player. Its track's record is marked STOPPED and keeps the position (-1: where
     * the player is, when prepared).
     */
    private void endTrack(int position) {
        if (player != null) {
            // -1 takes the player's position only when prepared; unprepared it keeps the stored
            // position. endTrack(0) on completion stores 0.
            markTrack(CacheItem.CacheState.STOPPED, position < 0 && prepared ? player.getCurrentPosition() : position);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so no later call reads a position from a missing player.
        prepared = false;
    }

    /**
     * Marks the player's track in the cache map the screens use, with its position unless it is
     * -1 or the track is a live stream (which has none to come back to).
     */
    private void markTrack(CacheItem.CacheState mark, int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Nothing is marked while no track is held (after stop) or while no map is registered
        // under that name.
        if (cache != null && playingItem != null) {
            if (position >= 0 && !playingItem.type.isLiveStream()) {
                cache.setProgress(playingItem.uri, position);
            }
            cache.setStatus(playingItem.uri, mark);
        }
    }

    /** The playlist carries the state too: the screens' row menus read it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.broadcast.STATE_CHANGED");
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.STATE", newState.name());
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** What plays; a tap reopens the playlist's screen (its id is the screen's class name) as it is. */
    private Notification buildNotification() {
        // Needs a playlist and a playing track. playlist.id has to name an Activity class of this
        // app.
        Intent intent = new Intent().setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(playingItem.title)
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The player is left alone; play() treats the new playlist's track as the one playing when
        // isSamePlaylist holds.
        this.playlist = playlist;
    }

    /** false drops a play request that waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay && playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the track plays from a URL rather than from an asset or a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 until the player is prepared, and while stopped.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * A seek before preparing is ignored; the broadcast carries the requested position, not where
     * the player landed.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent("com.fensanex.mohamed_ramadan.broadcast.POSITION_CHANGED");
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return playingItem != null ? playingItem.title : "";
    }

    /** The player's track, which a playlist handed over since may hold at another index. */
    public AudioItem getCurrentItem() {
        // Falls back to the playlist's current track while stopped.
        if (playingItem != null) {
            return playingItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        // Set on a manager's worker thread and read in the main-thread receiver, hence the
        // volatile field.
        loadedPlaylist = playlist;
    }

    /**
     * The managers pass the expanded playlist; a deferred play waits for a loaded playlist only,
     * so there is nothing to keep.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
