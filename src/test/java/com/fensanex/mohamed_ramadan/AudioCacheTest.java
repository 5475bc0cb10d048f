/*
 * Each test starts a local HTTP server on a free port that answers any path with the same seeded
 * 64 KiB body under a settable Content-Type. It also saves a playlist of two tracks on that server
 * and builds a fresh AndroidHost. Tests choose row menu entries by group id and then check the
 * cache service's record, the downloads directory, the download notification and local broadcasts.
 * quit doubles as a process end, so a new AndroidHost after it must rebuild everything from the
 * files on disk.
 */
package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache through the podcast screen's row menu: its playlist file holds two remote
 * tracks served by this test's own HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 65536 bytes; half of it, 32768, is where the slow mode starts trickling.
     */
    private static final int SIZE = 64 * 1024;
    /**
     * The tests expect this row to show the track at url, the playlist's second entry.
     */
    private static final int ROW = 1;

    private final byte[] audio = new byte[SIZE];
    private final List<ActivityController<Audio542850>> screens = new ArrayList<>();
    private Application app;
    private AndroidHost host;
    private HttpServer server;
    private String url;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String contentType = "audio/wav";
    /** While set, the server sends the second half of the file a byte at a time for five seconds. */
    private volatile boolean slow;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same bytes every run, and the downloaded file is compared byte
        // for byte against them.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port, read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length lets the client know the total, which the cancel test sees as
            // the progress maximum.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = SIZE / 2;
                out.write(audio, 0, sent);
                // In slow mode 250 single bytes go out 20 ms apart, each flushed, so about five
                // seconds pass between offsets 32768 and 33018.
                while (slow && sent < SIZE / 2 + 250) {
                    out.flush();
                    Thread.sleep(20);
                    out.write(audio[sent++]);
                }
                // Sends whatever is left: the whole second half in normal mode, or SIZE minus
                // 33018 after a slow trickle.
                out.write(audio, sent, SIZE - sent);
            } catch (IOException | InterruptedException e) {
                // The client went away: a cancelled download.
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        url = base + "episode.wav";
        app = RuntimeEnvironment.getApplication();
        // The four arrays run in parallel, one entry per track.
        Playlist playlist = new Playlist.PlaylistExpander(Audio542850.class.getName(), "Podcast")
                .expand(new String[]{base + "other.wav", url}, new String[]{"Other", "Episode"},
                        new String[]{"", "An episode."}, new String[]{"url", "url"}).build();
        // Saved before the host and any screen exist, so the first launch already finds the two
        // tracks.
        new Playlist.PlaylistStorage(playlist).save(app, "Audio542850_playlist.json");
        host = new AndroidHost(app);
    }

    @After
    public void tearDown() {
        // Clearing the flag ends a trickle still under way, so the handler finishes quickly before
        // the server stops.
        slow = false;
        quit();
        server.stop(0);
    }

    /** Closes the screens and the services, as a process end does. */
    private void quit() {
        for (ActivityController<Audio542850> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        // The first run lets what the closed screens set off settle. The bound services are then
        // destroyed by hand because runUntil never destroys them, and the second run settles their
        // teardown.
        host.run();
        host.destroy(AudioService.class);
        host.destroy(AudioCacheService.class);
        host.run();
    }

    private Activity launch() {
        ActivityController<Audio542850> screen = host.launch(Audio542850.class, new Intent(app, Audio542850.class));
        screens.add(screen);
        return screen.get();
    }

    private AudioCacheService cache() {
        // Null while the service is not running.
        return host.service(AudioCacheService.class);
    }

    private String[] downloads() {
        return app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification downloadNotification() {
        return notifications().getNotification(R.id.audio_download_notification);
    }

    private void assertDownloaded() {
        CacheItem item = cache().getItem(url);
        // Both the flag and the state must agree for a finished download.
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    private static boolean hasEntry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadKeepsTheTrackAcrossARestart() throws IOException {
        // A record left in the screen's own cache file; after the download only the shared
        // audio_cache.dat remains, yet the restarted cache still holds this record with its
        // progress 1234.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress("http://127.0.0.1/old.wav", 1234);
        old.save(app, "Audio542850_cache.dat");
        Activity screen = launch();
        // With no condition the host runs until all is quiet, so the download has finished here.
        host.chooseRowMenuEntry(screen, ROW, 12);

        File file = new File(cache().getFilePath(url));
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(1, downloads().length);
        assertDownloaded();
        assertTrue(AndroidHost.rowText(screen, ROW).contains(app.getString(R.string.status_downloaded)));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertNull(downloadNotification());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertFalse(app.getFileStreamPath("Audio542850_cache.dat").exists());

        // A new host wipes the static cache maps, so everything asserted after the relaunch must
        // come from the files.
        quit();
        host = new AndroidHost(app);
        screen = launch();
        assertDownloaded();
        assertEquals(1234, cache().getItem("http://127.0.0.1/old.wav").progress);
        assertTrue(AndroidHost.rowText(screen, ROW).contains(app.getString(R.string.status_downloaded)));
        assertTrue(hasEntry(AndroidHost.rowMenu(screen, ROW), 19));
        // Asked again, the file on disk is used and no download notification comes up.
        app.startService(new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", url));
        host.run();
        assertNull(downloadNotification());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileOnceItIsThere() {
        Activity screen = launch();
        // This entry both downloads and plays; the host runs until quiet, so the file is complete
        // before the player is checked.
        host.chooseRowMenuEntry(screen, ROW, 11);
        assertTrue(cache().getItem(url).downloaded);
        AudioService player = host.service(AudioService.class);
        assertEquals(url, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        // Played from the local copy, not streamed from the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() {
        // Slow mode keeps the download running long enough to act on it mid-way.
        slow = true;
        Activity screen = launch();
        // The first half arrives at once, so this holds while the trickle is still going. runUntil
        // does not wait for the busy worker, so the test returns mid-download.
        host.chooseRowMenuEntry(screen, ROW, 12, () -> downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) >= SIZE / 2);
        // Progress below SIZE proves the download was interrupted, not finished.
        assertTrue(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) < SIZE);
        assertEquals(SIZE, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getItem(url).state);
        // The partial file already exists, so the cancel must remove it.
        assertEquals(1, downloads().length);

        host.chooseRowMenuEntry(screen, ROW, 13);
        assertEquals(0, downloads().length);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
        assertFalse(cache().isDownloaded(url));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesTheDownload() {
        Activity screen = launch();
        host.chooseRowMenuEntry(screen, ROW, 12);
        File file = new File(cache().getFilePath(url));
        assertTrue(file.exists());

        host.chooseRowMenuEntry(screen, ROW, 19);
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(url));
        assertTrue(hasEntry(AndroidHost.rowMenu(screen, ROW), 12));
    }

    @Test
    public void anUnacceptableTypeIsRefusedAndLeavesNoFile() {
        // Even with a charset parameter this type is refused.
        contentType = "text/html; charset=utf-8";
        Activity screen = launch();
        host.chooseRowMenuEntry(screen, ROW, 12);
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
        assertFalse(cache().isDownloaded(url));
        assertEquals(0, downloads().length);
    }

    @Test
    public void cacheSyncUnmarksARecordWhoseFileIsGone() {
        host.chooseRowMenuEntry(launch(), ROW, 12);
        // The file is removed behind the cache's back; the next launch must notice and unmark the
        // record.
        assertTrue(new File(cache().getFilePath(url)).delete());
        launch();
        assertFalse(cache().isDownloaded(url));
    }

    @Test
    public void aLoadAskedForWhileItsFileIsBeingSavedStartsOnceTheSaveEnds() {
        launch();
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.AudioCache.broadcast.SAVED");
        filter.addAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, e.g. "SAVED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Both requests reach the service before the saver it starts can run.
        AudioCacheService service = host.service(AudioCacheService.class);
        for (String action : new String[]{"SAVE_CACHE", "LOAD_CACHE"}) {
            // Calling onStartCommand directly bypasses the host, so neither command is handled
            // before the main looper runs.
            service.onStartCommand(new Intent("com.fensanex.mohamed_ramadan.AudioCache.action." + action, null, app, AudioCacheService.class), 0, 0);
        }
        // No loader may have been started yet: the load waits until the save it follows is done.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertNotEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        }
        host.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), heard);
    }

    @Test
    public void pastTheCapacityTheOldestRecordsFileIsDeletedAndReported() {
        host.chooseRowMenuEntry(launch(), ROW, 12);
        File file = new File(cache().getFilePath(url));
        List<Intent> deleted = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                deleted.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Together with url this makes exactly the default capacity of records, e.g. 10 records
        // for a capacity of 10, so nothing is evicted yet.
        for (int i = 1; i < AudioCacheService.getDefaultCapacity(); i++) {
            cache().setProgress("http://127.0.0.1/" + i, 0);
        }
        host.run();
        assertTrue(file.exists());
        // One record past the capacity evicts the oldest, the downloaded url, with its file.
        cache().setProgress("http://127.0.0.1/last", 0);
        host.run();
        // Unregistered before the assertions so the receiver does not outlive this test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertFalse(file.exists());
        assertFalse(cache().hasItem(url));
        assertEquals(1, deleted.size());
        // The broadcast names both the removed URL and the deleted file's path.
        assertEquals(url, deleted.get(0).getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.get(0).getStringExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH"));
    }
}
