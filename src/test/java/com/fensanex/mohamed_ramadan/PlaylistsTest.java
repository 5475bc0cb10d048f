/*
 * Tests the saving, loading and feed expansion of playlists, both through the podcast screen and
 * through the service intents of four playlist managers. A local HttpServer on a free port serves
 * an RSS feed built from FEED and ITEMS; it counts requests, can be held by a latch, and answers
 * 500 when feed is null. A manager's broadcasts are turned into "NAME DETAIL" strings, so their
 * order is compared as a list. Saved files are aged by rewriting their timestamp, not by moving a
 * clock.
 */
package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved playlists. The feed is served by this test's own server: FeedArrays points
 * the screen's feed entry at it, and the managers' EXPAND intents name the same arrays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedArrays.class)
public class PlaylistsTest {
    private static final String ID = Audio542850.class.getName();
    private static final String FILE = "Audio542850_playlist.json";
    private static final String PREFIX = Audio542850_PlaylistManager.getActionPrefix();
    /**
     * The prefix shared by every manager's extras, on requests and on broadcasts alike.
     */
    private static final String EXTRA = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.";
    private static final long HOUR = 3600000L;
    /**
     * Only the first and third items have an enclosure, so two episodes are listed; the first also
     * has an itunes:title that the parsed title must not take.
     */
    private static final String ITEMS = "<item><title>Episode One</title><itunes:title>Not this</itunes:title>"
            + "<description>The first episode.</description><enclosure url=\"BASE/one.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>No audio</title><description>Nothing to play.</description></item>"
            + "<item><title>Episode Two</title><description>The second episode.</description><enclosure url=\"BASE/two.wav\"/></item>";
    /**
     * rss() replaces BASE and ITEMS, so every URL points at this run's port.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title><image><title>Logo</title><url>BASE/logo.png</url></image>ITEMS</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request to the server, so a test sees how many fetches a step caused.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Released once as each request reaches the handler, so a test can wait until a fetch is in
     * flight.
     */
    private final Semaphore arrived = new Semaphore(0);
    private HttpServer server;
    private String base;
    /** The feed's body, or null for a 500. */
    private volatile String feed;
    /** The server answers once this is open. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private AndroidHost host;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            arrived.release();
            try {
                // The wait lasts at most ten seconds; the default latch already has a count of
                // zero, so the wait passes at once.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = feed == null ? new byte[0] : feed.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends the 500 with no body; a 200 declares the exact byte length.
            exchange.sendResponseHeaders(feed == null ? 500 : 200, feed == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The screen's feed entry points at this server for the whole test, and tearDown blanks it
        // again.
        FeedArrays.feedUrl = base + "/feed.xml";
        feed = rss(ITEMS);
        host = new AndroidHost(app);
    }

    @After
    public void tearDown() {
        // The latch is opened first, so a handler still waiting does not hold up the stop.
        hold.countDown();
        server.stop(0);
        FeedArrays.feedUrl = "";
    }

    private String rss(String items) {
        return FEED.replace("ITEMS", items).replace("BASE", base);
    }

    @Test
    public void firstStartExpandsTheFeedShowsItsEpisodesAndSavesThem() throws IOException {
        // Listening starts before the launch, so every broadcast of the first start is caught in
        // order.
        List<String> heard = listen(PREFIX);
        Activity screen = host.launch(Audio542850.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED"), heard);
        assertRows(screen, "Bundled Track|A short bundled sound.|", "Episode One|The first episode.|", "Episode Two|The second episode.|");
        Playlist saved = load();
        assertEquals(ID, saved.id);
        // Episode rows are saved as URL tracks with absolute feed URLs, and the channel title
        // becomes their album.
        assertEquals(AudioItem.TrackType.URL, saved.getItem(2).type);
        assertEquals(base + "/two.wav", saved.getItem(2).uri);
        assertEquals("Test Cast", saved.getItem(2).album);
        // The bundled track opens from the playlist's folder, as the player opens it.
        assertEquals("Audio542850/playlist_3", saved.folder);
        screen.getAssets().open(saved.folder + "/" + saved.getItem(0).uri).close();
    }

    @Test
    public void aLaterStartLoadsTheSavedFileWithinADayAndExpandsItAgainAfterADay() throws IOException {
        // The first start expands the feed and saves it; after the screen is destroyed, the host
        // finishes its work before the file is aged.
        host.launch(Audio542850.class, new Intent(app, Audio542850.class)).pause().stop().destroy();
        host.run();
        // At 23 hours the file is still within a day, so the next start loads it and no second
        // request is made.
        age(23 * HOUR);
        List<String> heard = listen(PREFIX);
        ActivityController<Audio542850> later = host.launch(Audio542850.class, new Intent(app, Audio542850.class));
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + ID, "PLAYLIST_SAVED"), heard);
        assertEquals(1, requests.get());
        assertRows(later.get(), "Bundled Track|", "Episode One|", "Episode Two|");
        assertEquals("Audio542850/playlist_3", Audio542850_PlaylistManager.getCurrentPlaylist().folder);
        // Back to the stopped screen a little later: the file is now older than a day.
        later.pause().stop();
        host.run();
        // The save after the load kept the content's timestamp, so two more hours make 25, past a
        // day, and the restart finds the file STALE.
        age(2 * HOUR);
        heard.clear();
        // The feed now names a different second episode, so the new row proves that a fresh fetch
        // happened.
        feed = rss(ITEMS.replace("Episode Two", "Episode Three"));
        later.restart().resume();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED " + ID, "PLAYLIST_SAVED"), heard);
        assertEquals(2, requests.get());
        assertRows(later.get(), "Bundled Track|", "Episode One|", "Episode Three|");
    }

    @Test
    public void refreshExpandsAgainShowingItsProgressOnlyForAnExpandablePlaylist() {
        Activity tracks = host.launch(Audio542842.class);
        // The track screen gets no refresh item at all.
        assertNull(actionBarMenu(tracks).findItem(R.id.refresh));
        Activity screen = host.launch(Audio542850.class);
        MenuItem refresh = actionBarMenu(screen).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        feed = rss(ITEMS.replace("Episode Two", "Episode Three"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the expansion runs, the item is expanded into a visible ProgressBar; once the host
        // has run, it collapses again.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar && refresh.getActionView().isShown());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, requests.get());
        assertRows(screen, "Bundled Track|", "Episode One|", "Episode Three|");
    }

    @Test
    public void aPlaylistSavedOnStopIsLoadedBackByTheLoadIntentWhateverItsAge() throws IOException {
        ActivityController<Audio542850> screen = host.launch(Audio542850.class, new Intent(app, Audio542850.class));
        // The file from the first start is deleted, so the three entries read later can only come
        // from the save on stop.
        assertTrue(app.getFileStreamPath(FILE).delete());
        screen.pause().stop();
        host.run();
        assertEquals(3, load().size());
        age(48 * HOUR);
        // Clearing the current playlist means the playlist afterwards can only have come from the
        // file.
        Audio542850_PlaylistManager.setCurrentPlaylist(null);
        List<String> heard = listen(PREFIX);
        // The file is 48 hours old, yet a direct LOAD still loads it and reports FRESH.
        app.startService(Audio542850_PlaylistManager.createLoadIntent(app, FILE));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + ID), heard);
        assertEquals(PlaylistStatus.FRESH, Audio542850_PlaylistManager.getStatus(app));
        assertEquals(base + "/two.wav", Audio542850_PlaylistManager.getCurrentPlaylist().getUri(2));
    }

    @Test
    public void aFeedThatCannotBeFetchedOrParsedKeepsThePlaylistShown() throws IOException {
        Activity screen = host.launch(Audio542850.class);
        MenuItem refresh = actionBarMenu(screen).findItem(R.id.refresh);
        List<String> heard = listen(PREFIX);
        // A null feed makes the server answer 500, and the second body leaves an item unclosed so
        // parsing fails. Each case must send one ERROR_EXPANDING and collapse the progress item,
        // and both the rows and the saved file must keep three entries.
        for (String broken : new String[]{null, rss("<item><title>Unclosed</channel>")}) {
            feed = broken;
            heard.clear();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
            assertFalse(refresh.isActionViewExpanded());
            assertRows(screen, "Bundled Track|", "Episode One|", "Episode Two|");
            assertEquals(3, load().size());
        }
    }

    @Test
    public void audio542842ManagerLoadsExpandsSavesAndCancels() throws Exception {
        checkManager(Audio542842_PlaylistManager.class, Audio542842_PlaylistManager.getActionPrefix(),
                Audio542842_PlaylistManager::setCurrentPlaylist, Audio542842_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio542850ManagerLoadsExpandsSavesAndCancels() throws Exception {
        checkManager(Audio542850_PlaylistManager.class, PREFIX,
                Audio542850_PlaylistManager::setCurrentPlaylist, Audio542850_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audioplayer79ManagerLoadsExpandsSavesAndCancels() throws Exception {
        checkManager(Audioplayer_1584379280_4c3e89271b_PlaylistManager.class, Audioplayer_1584379280_4c3e89271b_PlaylistManager.getPrefix(),
                Audioplayer_1584379280_4c3e89271b_PlaylistManager::setPlaylist, Audioplayer_1584379280_4c3e89271b_PlaylistManager::getPlaylist);
    }

    @Test
    public void audioplayer69ManagerLoadsExpandsSavesAndCancels() throws Exception {
        checkManager(Audioplayer_1584380269_b9293d93f8_PlaylistManager.class, Audioplayer_1584380269_b9293d93f8_PlaylistManager.getActionPrefix(),
                Audioplayer_1584380269_b9293d93f8_PlaylistManager::setLoadedPlaylist, Audioplayer_1584380269_b9293d93f8_PlaylistManager::getLoadedPlaylist);
    }

    /**
     * LOAD finds no file, and a file that is no playlist is an error; EXPAND of a seed playlist
     * fetches the feed and saves; LOAD reads it back FRESH; SAVE writes the current playlist;
     * CANCEL during an expansion that waits on the feed stops it, and a LOAD queued behind it is
     * reported cancelled too.
     */
    private void checkManager(Class<?> manager, String prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) throws Exception {
        // The seed playlist built from only an id and a title becomes current, so EXPAND has a
        // playlist to expand, and its id "seed" appears in the broadcasts.
        setPlaylist.accept(new Playlist.PlaylistExpander("seed", "Seed").build());
        List<String> heard = listen(prefix);
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        // The three requests queue before host.run() and are handled in order, as the expected
        // broadcasts show.
        app.startService(intent(manager, prefix, "LOAD", "list.json"));
        app.startService(intent(manager, prefix, "LOAD", "bad.json"));
        app.startService(intent(manager, prefix, "EXPAND", "list.json"));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED seed", "PLAYLIST_SAVED"), heard);
        assertEquals("Episode Two", playlist.get().getItem(2).title);
        // With the current playlist cleared, LOAD must bring back the feed URLs from list.json,
        // and SAVE then writes the loaded playlist to copy.json.
        setPlaylist.accept(null);
        heard.clear();
        app.startService(intent(manager, prefix, "LOAD", "list.json"));
        app.startService(intent(manager, prefix, "SAVE", "copy.json"));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED seed", "PLAYLIST_SAVED"), heard);
        Playlist loaded = playlist.get();
        assertEquals(base + "/two.wav", loaded.getUri(2));
        assertTrue(app.getFileStreamPath("copy.json").exists());

        heard.clear();
        // A closed latch holds the server's reply, and draining arrived drops permits left by
        // earlier requests, so tryAcquire waits for this EXPAND's own fetch.
        hold = new CountDownLatch(1);
        arrived.drainPermits();
        app.startService(intent(manager, prefix, "EXPAND", "list.json"));
        host.deliverStarts();
        assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
        // Once the fetch is known to be in flight, a LOAD and a CANCEL are queued behind the
        // expansion.
        app.startService(intent(manager, prefix, "LOAD", "list.json"));
        app.startService(intent(manager, prefix, "CANCEL", null));
        host.deliverStarts();
        // The reply is released only after CANCEL. The expansion reports CANCELLED_EXPANDING, the
        // queued LOAD reports CANCELLED_LOADING, and the current playlist stays the same object
        // that was loaded before.
        hold.countDown();
        host.run();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), heard);
        assertSame(loaded, playlist.get());
    }

    private Intent intent(Class<?> manager, String prefix, String action, String filename) {
        // Actions are the prefix plus "action." plus the name. Every request carries
        // SAVE_AFTER_EXPANDING and Audio542850's arrays, whichever manager receives it, so each
        // expansion fetches this server's feed.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542850_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542850_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542850_track_descriptions);
        return intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542850_track_types);
    }

    /** The manager's broadcasts as "NAME STATUS", or "NAME PLAYLIST_ID" when there is no status. */
    private List<String> listen(String prefix) {
        // The receiver stays registered and keeps adding to the returned list, so a test clears
        // that list between steps.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String detail = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS") : intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // The prefix and "broadcast." are cut off the action, so a NOT_FOUND status gives
                // "PLAYLIST_NOT_LOADED NOT_FOUND"; PLAYLIST_SAVED carries neither extra and stays
                // bare.
                heard.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (detail != null ? " " + detail : ""));
            }
        }, filter);
        return heard;
    }

    /** The options menu as the action bar shows it. */
    private static Menu actionBarMenu(Activity screen) {
        // The action bar is looked up by the platform's own id name, and its Toolbar holds the
        // items the bar shows.
        int bar = Resources.getSystem().getIdentifier("action_bar", "id", "android");
        return ((Toolbar) screen.getWindow().getDecorView().findViewById(bar)).getMenu();
    }

    private static void assertRows(Activity screen, String... rows) {
        // The row count must match exactly, while each row only has to start with the given text.
        assertEquals(rows.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < rows.length; i++) {
            String text = AndroidHost.rowText(screen, i);
            assertTrue(text, text.startsWith(rows[i]));
        }
    }

    private Playlist load() throws IOException {
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, FILE);
        // Reads the file as it is stored, whatever playlist is currently held in memory.
        return storage.getPlaylist(app);
    }

    /** Makes the saved playlist's content older by that much, as time passing would. */
    private void age(long milliseconds) throws IOException {
        Playlist saved = load();
        // Pulling the timestamp back by 23 hours makes the saved content look 23 hours old.
        saved.timestamp -= milliseconds;
        new Playlist.PlaylistStorage(saved).save(app, FILE);
    }
}
