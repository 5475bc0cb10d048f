/*
 * Drives the two player screens and AudioService end to end under Robolectric. Each test launches
 * a screen through AndroidHost, acts on it by tapping list rows, clicking buttons or choosing menu
 * items, lets the host run the queued work, and then checks the service's state and the text the
 * controls show. A create listener on ShadowMediaPlayer keeps the newest player's shadow, so a
 * test can see which source was opened, and exceptions registered per source make chosen tracks
 * fail. The helpers at the end pair every user action with host.run(), so each assertion sees the
 * settled result of that action.
 */
package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the FeedArrays shadow and no test setting feedUrl, the podcast screen's feed entry stays
 * blank here, so Audio542850 lists only its bundled track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedArrays.class)
public class PlaybackTest {
    /**
     * The sources of rows 2 and 3 of Audio542842, as the data-source assertions show; failures are
     * registered against these exact strings.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/audio.wav";
    private static final String STREAM = "http://127.0.0.1:8000/stream.wav";
    /**
     * The id carried by Audio542850's playlist is its class name, which is what getPlaylist().id
     * is compared with.
     */
    private static final String PODCAST = Audio542850.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test; it launches screens, runs queued work and moves playback time
     * forward.
     */
    private AndroidHost host;
    /**
     * The shadow of the most recently created MediaPlayer; it stays null until a player is
     * created.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        host = new AndroidHost(app);
        // Registered in every setUp, so the shadow it records belongs to this test's instance.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
    }

    @Test
    public void tappingARowPlaysItsAssetFileOrStream() {
        // A plain launch starts row 0 playing. Every track is expected to total 1:00, and the seek
        // bar's maximum to be PLAY_MS.
        Activity screen = host.launch(Audio542842.class);
        assertShows(screen, "First Track", "0:00");
        tap(screen, 1);
        assertShows(screen, "Second Track", "0:00");
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.PLAY_MS, bar.getMax());
        // At 1000 ms per shown second, 5500 ms reads as 0:05, and a progress of 5500 divided by
        // 1000 in integers gives 5.
        host.advance(5500);
        assertShows(screen, "Second Track", "0:05");
        assertEquals(5, bar.getProgress() / 1000);
        // While a track plays, the pause button is shown and the play button is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        tap(screen, 2);
        assertShows(screen, "Remote Track", "0:00");
        // Row 2 holds a URL, so the player opens REMOTE itself and the service reports that it is
        // streaming.
        assertEquals(DataSource.toDataSource(REMOTE), lastPlayer.getDataSource());
        assertTrue(service().isStreaming());
        tap(screen, 3);
        assertShows(screen, "Live Stream", "0:00");
        assertEquals(DataSource.toDataSource(STREAM), lastPlayer.getDataSource());
    }

    @Test
    public void buttonsRowMenuAndOptionsMenuControlPlayback() {
        Activity screen = host.launch(Audio542842.class);
        // This 3000 ms is where the paused position comes from, which is why the resumed track
        // later reads 0:03.
        host.advance(3000);
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The visibility is recorded first, because after 500 ms of pause the time view is
        // expected to have toggled while the position stays frozen.
        int shown = time.getVisibility();
        int position = service().getCurrentPosition();
        host.advance(500);
        assertNotEquals(shown, time.getVisibility());
        assertEquals(position, service().getCurrentPosition());
        // The row-menu choices are checked only by their effect: the first resumes the paused
        // track at 0:03, and the second pauses it again.
        host.chooseRowMenuEntry(screen, 0, 15);
        assertShows(screen, "First Track", "0:03");
        host.chooseRowMenuEntry(screen, 0, 16);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        // Play resumes from the paused position rather than from zero, so the position can only be
        // equal or later.
        assertTrue(service().getCurrentPosition() >= position);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would call it, and
        // 30000 ms must land the position at 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30000, service().getCurrentPosition());
        assertShows(screen, "First Track", "0:30");

        // From row 0, next moves to row 1 and prev comes back, and each starts at 0:00.
        click(screen, R.id.next);
        assertShows(screen, "Second Track", "0:00");
        click(screen, R.id.prev);
        assertShows(screen, "First Track", "0:00");

        // Stop resets the title to "No track" and the time to 0:00; play afterwards starts the
        // first track again, and the last row-menu choice stops playback.
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        click(screen, R.id.play);
        assertEquals("First Track", text(screen, R.id.track_title));
        host.chooseRowMenuEntry(screen, 0, 17);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    @Test
    public void podcastScreenPlaysItsTrackAndFollowsItsControls() {
        // With only the bundled track listed, the same pause, play and stop controls drive it, and
        // tapping row 0 after a stop starts it again.
        Activity screen = host.launch(Audio542850.class);
        assertShows(screen, "Bundled Track", "0:00");
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        menu(screen, R.id.stop);
        assertEquals("No track", text(screen, R.id.track_title));
        tap(screen, 0);
        assertShows(screen, "Bundled Track", "0:00");
    }

    @Test
    public void theNotificationShowsTheTrackAndReopensTheScreenWithoutRestarting() {
        // The AutoPlayTrack extra of 1 makes the screen start on the second row instead of the
        // first.
        Intent launch = new Intent(app, Audio542842.class).putExtra("AutoPlayTrack", 1);
        Activity screen = host.launch(Audio542842.class, launch).get();
        assertShows(screen, "Second Track", "0:00");
        // The service runs in the foreground under the resource's notification id, and the
        // notification's title follows the current track.
        assertEquals(R.id.audio_playback_notification, shadowOf(service()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Second Track", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        // Tapping the notification reopens Audio542842 with fromNotification set.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio542842.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        host.advance(5500);
        // The reopened screen must show 0:05 after 5.5 s, so the reopen does not restart the
        // track.
        Activity reopened = host.launch(Audio542842.class, tap).get();
        assertShows(reopened, "Second Track", "0:05");
        menu(reopened, R.id.stop);
        // Stopping playback asks for the foreground notification to be removed.
        assertTrue(shadowOf(service()).getNotificationShouldRemoved());
    }

    @Test
    public void aFreshLaunchLeavesTheSessionThatPlaysAlone() {
        // A second launch of the same screen keeps the running track at 0:05, and launching the
        // podcast screen must then leave the service's playlist and track unchanged.
        tap(host.launch(Audio542842.class), 1);
        host.advance(5500);
        assertShows(host.launch(Audio542842.class), "Second Track", "0:05");
        host.launch(Audio542850.class);
        assertEquals(Audio542842.class.getName(), service().getPlaylist().id);
        assertEquals("Second Track", service().getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreSetStoredShownAndPlayedInOrder() {
        Activity screen = host.launch(Audio542842.class);
        // Both modes are stored in this preferences file as enum names, under PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = app.getSharedPreferences("com.fensanex.mohamed_ramadan.AudioActivity", 0);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The play button is drawn in the primary colour, which marks a mode that is on.
        Object on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        // After each change the service, the stored value and the indicator's tint must all agree.
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(on, shuffle.getColorFilter());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(on, shuffle.getColorFilter());
        // Shuffle is turned back on, so the order check at the end runs on a shuffled playlist.
        menu(screen, R.id.shuffle_mode_on);

        assertNotEquals(on, repeat.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // ONE_TRACK is shown by swapping in the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(on, repeat.getColorFilter());

        // Tracks that end follow the playlist's shuffled order and wrap past its end.
        Playlist playlist = service().getPlaylist();
        // Six track endings over the four tracks force at least one wrap past the end of the list.
        // Each index is read before playback advances by one whole track length.
        int[] played = new int[6];
        for (int i = 0; i < played.length; i++) {
            played[i] = playlist.getCurrentIndex();
            host.advance(AndroidHost.PLAY_MS);
        }
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        // The recorded order is replayed through next(MANUAL): from each recorded index the
        // playlist must return the index that followed it, so ended tracks follow the playlist's
        // own order.
        for (int i = 0; i + 1 < played.length; i++) {
            playlist.setCurrentIndex(played[i]);
            assertEquals(played[i + 1], playlist.next(Playlist.AdvanceReason.MANUAL));
        }
    }

    @Test
    public void aTrackThatEndsIsFollowedAsTheRepeatModeSays() {
        // Before a repeat mode is picked, the end of row 0 moves on to row 1, but the end of the
        // last row stops playback and shows "No track".
        Activity screen = host.launch(Audio542842.class);
        host.advance(AndroidHost.PLAY_MS);
        assertShows(screen, "Second Track", "0:00");
        tap(screen, 3);
        host.advance(AndroidHost.PLAY_MS);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("No track", text(screen, R.id.track_title));

        // Repeat-single restarts the same track, so PLAY_MS plus 2000 ms shows Second Track at
        // 0:02.
        menu(screen, R.id.repeat_mode_single);
        tap(screen, 1);
        host.advance(AndroidHost.PLAY_MS + 2000);
        assertShows(screen, "Second Track", "0:02");

        // Repeat-all wraps from the last row back to the first.
        menu(screen, R.id.repeat_mode_all);
        tap(screen, 3);
        host.advance(AndroidHost.PLAY_MS);
        assertShows(screen, "First Track", "0:00");
    }

    @Test
    public void aFailingSourceIsCountedShownAndPassedOverUntilAllFailed() {
        // Setting REMOTE as the source now throws, so tapping row 2 counts one failure and moves
        // on to row 3, which plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        Activity screen = host.launch(Audio542842.class);
        tap(screen, 2);
        assertEquals(1, service().retryCount);
        assertShows(screen, "Live Stream", "0:00");

        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        // The count restarts on each tap: rows 2 and 3 both fail, giving 2, and with no row after
        // them playback stops and the title names the last track that failed.
        tap(screen, 2);
        assertEquals(2, service().retryCount);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Live Stream", text(screen, R.id.track_title));

        // Under repeat-all it stops once every track failed.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        menu(screen, R.id.repeat_mode_all);
        tap(screen, 0);
        // Tapping row 0 fails rows 0 to 3 in turn, 4 failures in all; playback then stops instead
        // of wrapping again, and the title names the last failure.
        assertEquals(4, service().retryCount);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Live Stream", text(screen, R.id.track_title));
    }

    @Test
    public void aDeferredPlayWithNoPlaylistLoadsItAndPlaysTheTrackOfItsTitle() throws IOException {
        // Nothing is saved yet, so after this request the service still has no playlist.
        app.startService(deferredPlay(1, "Bundled Track"));
        host.run();
        assertNull(service().getPlaylist());
        savePodcastPlaylist();
        app.startService(Audio542850_PlaylistManager.createLoadIntent(app, "Audio542850_playlist.json"));
        host.run();
        assertEquals(PODCAST, service().getPlaylist().id);
        // Index 1 was asked for, but the title picks the track: "Bundled Track" sits at index 0 of
        // the saved list.
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals("Bundled Track", service().getNowPlayingText());
        assertTrue(service().isPlaying());
    }

    @Test
    public void aDeferredPlayReplacesAnotherPlaylistUnlessAutoPlayIsCancelled() throws IOException {
        // While Audio542842 plays, a deferred play for the podcast playlist replaces it once the
        // saved file exists.
        Activity screen = host.launch(Audio542842.class);
        savePodcastPlaylist();
        app.startService(deferredPlay(0, "Bundled Track"));
        host.run();
        assertEquals(PODCAST, service().getPlaylist().id);
        assertEquals("Bundled Track", service().getNowPlayingText());
        assertTrue(service().isPlaying());

        // Row 1 is picked first, then the file is deleted so the deferred play cannot load.
        // Tapping row 0 before the file is saved again means the later load must leave Audio542842
        // playing its first track.
        tap(screen, 1);
        app.deleteFile("Audio542850_playlist.json");
        app.startService(deferredPlay(0, "Bundled Track"));
        host.run();
        tap(screen, 0);
        savePodcastPlaylist();
        app.startService(Audio542850_PlaylistManager.createLoadIntent(app, "Audio542850_playlist.json"));
        host.run();
        assertEquals(Audio542842.class.getName(), service().getPlaylist().id);
        assertShows(screen, "First Track", "0:00");
    }

    @Test
    public void theCurrentTracksCacheRecordIsMarkedAndKeepsItsPosition() throws IOException {
        Activity screen = host.launch(Audio542842.class);
        // The cache map for audio_cache.dat keeps one record per source, keyed by asset file name
        // or URL, and its status follows playback.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus("track1.wav"));
        host.advance(4000);
        click(screen, R.id.pause);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus("track1.wav"));
        // Pausing writes the current position into the record, and after a stop the play button
        // resumes from it at 0:04.
        assertEquals(service().getCurrentPosition(), cache.getItem("track1.wav").progress);
        menu(screen, R.id.stop);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        click(screen, R.id.play);
        assertShows(screen, "First Track", "0:04");
        tap(screen, 2);
        // Switching tracks leaves the previous record STOPPED and marks the URL STREAMING, which
        // the row text shows too.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track1.wav"));
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(REMOTE));
        assertTrue(AndroidHost.rowText(screen, 2).contains("Streaming"));

        // A downloaded copy plays instead of the URL.
        String directory = AudioCacheMap.directory;
        try {
            // The directory is static, so the finally block restores it for later tests; here it
            // points where the empty copy is written.
            AudioCacheMap.directory = app.getFilesDir().getPath();
            File copy = new File(app.getFilesDir(), "audio.wav");
            new FileOutputStream(copy).close();
            cache.setPath(REMOTE, copy.getPath());
            cache.setDownloaded(REMOTE, true);
            // Row 1 is tapped first, so tapping row 2 opens it afresh and picks up the downloaded
            // path.
            tap(screen, 1);
            tap(screen, 2);
            assertEquals(DataSource.toDataSource(copy.getPath()), lastPlayer.getDataSource());
            assertFalse(service().isStreaming());
            // When played from its local copy, the URL's record reads PLAYING rather than
            // STREAMING.
            assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(REMOTE));
        } finally {
            AudioCacheMap.directory = directory;
        }
    }

    /** The play request that case 11 of the screens builds for Audio542850's "download and play". */
    private Intent deferredPlay(int index, String title) {
        // Besides the track index and title, the request names the playlist and its manager's
        // action prefix, and carries a PendingIntent that loads the saved playlist file.
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", index);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_ID", PODCAST);
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio542850_PlaylistManager.getActionPrefix());
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TITLE", title);
        Intent load = Audio542850_PlaylistManager.createLoadIntent(app, "Audio542850_playlist.json");
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0));
        return intent;
    }

    private void savePodcastPlaylist() throws IOException {
        // Builds the podcast playlist from the same four resource arrays the screen uses, with the
        // folder the bundled asset opens from. It then saves it under the name the load intent
        // reads.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PODCAST, "Podcast");
        expander.path = "Audio542850/playlist_3";
        expander.fromResources(app, R.array.Audio542850_track_files, R.array.Audio542850_track_titles,
                R.array.Audio542850_track_descriptions, R.array.Audio542850_track_types);
        new Playlist.PlaylistStorage(expander.build()).save(app, "Audio542850_playlist.json");
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Clicks the row's item view as a user would; findViewHolderForAdapterPosition returns null
     * for a row that is not laid out.
     */
    private void tap(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(Activity screen, int id) {
        // The click goes through the activity's options-item handling with the given id.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The controls show the track playing, its running time and its total. */
    private void assertShows(Activity screen, String title, String time) {
        // The state must be Playing, so this check also fails for a paused or stopped service, and
        // every track is expected to total 1:00.
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(title + " " + time + " / 1:00",
                text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
    }
}
