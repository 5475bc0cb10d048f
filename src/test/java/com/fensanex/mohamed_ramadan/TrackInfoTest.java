/*
 * Checks the track-info dialog on both screens for each kind of row: bundled tracks with and
 * without tags, a remote file, and a live stream whose status page comes from a local HTTP server,
 * plus cancelling the lookup. setUp serves /7.html from statusPage, held back until the answer
 * latch opens, and makes Robolectric name asset descriptors by their offset so addTags can attach
 * fake metadata to them. open builds the four-row screen that RingtoneTest also uses; trackInfo
 * picks the entry through chooseTrackInfo, runs the host and reads the dialog's six texts into one
 * string.
 */
package com.fensanex.mohamed_ramadan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Track info" in a row's menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final Class<? extends Activity>[] SCREENS = new Class[]{Audio542842.class, Audio542850.class};
    /**
     * The order of the texts in trackInfo's result, each followed by '|'.
     */
    private static final int[] TEXTS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private HttpServer server;
    private String url;
    /**
     * The expected dialog shows 12 listeners, 9 unique, peak 30, maximum 100, 128 kbps and "Song
     * A" from this page.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Song A</body></html>";
    /**
     * A count of 0 lets the server answer at once; a test swaps in a count-1 latch to hold the
     * reply back.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost(app);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // An empty page gets 404 with no body, which tests use as an unreadable status page.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // The asset descriptors the app opens are told apart by their offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A screen whose rows are two assets (the second without tags), a remote file and a live stream
     * of the server at url (the podcast screen loads them from its playlist file).
     */
    static Activity open(AndroidHost host, Class<? extends Activity> screen, String url) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Rows 2 and 3 point at the calling test's server: a remote file and a live stream.
        String[] files = {"track1.wav", "track2.wav", url + "/audio.wav", url + "/stream"};
        // The podcast screen loads its rows from a saved playlist file, so that file is written
        // before launch.
        if (screen == Audio542850.class) {
            Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander(app);
            tracks.path = "Audio542842/playlist_2";
            tracks.id = Audio542850.class.getName();
            tracks.expand(files, app.getResources().getStringArray(R.array.Audio542842_track_titles),
                    app.getResources().getStringArray(R.array.Audio542842_track_descriptions), new String[]{"file", "file", "url", "stream"});
            new Playlist.PlaylistStorage(tracks.build()).save(app, "Audio542850_playlist.json");
        }
        Activity activity = host.launch(screen);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // After launch, rows 2 and 3 are set to the server URLs on either screen, whatever URIs
        // the screen loaded.
        for (int row = 2; row < 4; row++) {
            adapter.getItem(row).uri = files[row];
        }
        return activity;
    }

    private static void addTags(String source, String title, String artist, String album, String year) {
        // Tags are keyed by data source, so the string must equal what the app's retriever is
        // given: "asset@" plus the offset for a bundled file, or the URL.
        DataSource dataSource = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, METADATA_KEY_YEAR, year);
    }

    /** Chooses the row's "Track info". Robolectric prepares a managed dialog only when it creates it (the platform on every show), so the info dialog is dropped first. */
    private static void chooseTrackInfo(Activity activity, int row) {
        // Dialog 2 is the info dialog; removing it makes the next show create, and so prepare, it
        // again.
        activity.removeDialog(2);
        ContextMenuBuilder menu = AndroidHost.rowMenu(activity, row);
        // Group 6 holds "Track info"; findGroupIndex gives its item's index in the menu.
        assertTrue(menu.findGroupIndex(6) >= 0);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(menu.findGroupIndex(6)));
    }

    /** The track-info dialog's texts (title, artist, album, year, status, description), "-" for a hidden one. */
    private String trackInfo(Activity activity, int row) {
        chooseTrackInfo(activity, row);
        host.run();
        // The info dialog, not the progress dialog (3), must be the last one shown.
        assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        for (int id : TEXTS) {
            TextView text = (TextView) dialog.findViewById(id);
            // E.g. the untagged track yields "Second Track|-|-|-|-|Another short bundled sound.|".
            texts.append(text.getVisibility() == View.VISIBLE ? text.getText() : "-").append('|');
        }
        return texts.toString();
    }

    @Test
    public void assetTrackShowsItsTagsAndWithoutTagsItsTitleAndDescription() throws IOException {
        // Matches the descriptor name set in setUp: "asset@" plus track1's start offset in the
        // package.
        addTags("asset@" + app.getAssets().openFd("Audio542842/playlist_2/track1.wav").getStartOffset(), "Tagged Title", "An Artist", "An Album", "1999");
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(host, screen, url);
            assertEquals("Tagged Title|An Artist|An Album|1999|-|A short bundled sound.|", trackInfo(activity, 0));
            assertEquals("Second Track|-|-|-|-|Another short bundled sound.|", trackInfo(activity, 1));
        }
    }

    @Test
    public void remoteFileShowsTheTagsReadFromItsUrl() throws IOException {
        addTags(url + "/audio.wav", "Remote Title", "Remote Artist", "Remote Album", "2001");
        for (Class<? extends Activity> screen : SCREENS) {
            assertEquals("Remote Title|Remote Artist|Remote Album|2001|-|A short sound fetched from the server.|", trackInfo(open(host, screen, url), 2));
        }
    }

    @Test
    public void liveStreamShowsItsStatusPageAndAnUnreadablePageTheTitleAlone() throws IOException {
        String nl = System.getProperty("line.separator");
        for (Class<? extends Activity> screen : SCREENS) {
            statusPage = "<html><body>12,1,30,100,9,128,Song A</body></html>";
            Activity activity = open(host, screen, url);
            // The readable page fills the title and the status text.
            assertEquals("Live Stream" + nl + nl + "Song A|-|-|-|Stream is online" + nl + "Listeners: 12 (9 unique)" + nl
                    + "Peak listeners: 30" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps|A live stream from the server.|", trackInfo(activity, 3));
            // The next lookup gets 404 and shows only the title.
            statusPage = "";
            assertEquals("Live Stream|-|-|-|-|A live stream from the server.|", trackInfo(activity, 3));
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(host, screen, url);
            // The latch holds the server's reply while the progress dialog (3) is cancelled.
            answer = new CountDownLatch(1);
            chooseTrackInfo(activity, 3);
            ShadowDialog.getLatestDialog().cancel();
            // Idling runs the cancel on the main looper before the reply is released and the host
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            answer.countDown();
            host.run();
            // The info dialog never appears, so dialog 3 stays the last one shown.
            assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
            // Cancelling also removed the progress dialog.
            assertNull(shadowOf(activity).getDialogById(3));
        }
    }

    @Test
    public void podcastScreenSaysSoWhenTheProgressDialogHasNoTrack() throws IOException {
        Activity activity = open(host, Audio542850.class, url);
        // Showing the progress dialog directly, with no row chosen, gives it no track to look up.
        activity.showDialog(3);
        host.run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
