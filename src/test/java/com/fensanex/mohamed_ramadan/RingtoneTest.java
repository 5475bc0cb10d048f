/*
 * Checks, under Robolectric, that the row menu's sound entries turn a track into a media-store row
 * and the default sound of its type, and that refusals and failures leave no row. setUp starts a
 * local HTTP server for the remote track, grants storage permission, mounts external storage and
 * registers a local receiver that records each result action the service broadcasts. Each test
 * opens a screen through TrackInfoTest.open, picks an entry through AndroidHost, then checks
 * broadcasts, toasts, dialogs or the media store. assertSet and newestEntry read the media store
 * back. served and cut are volatile because the server thread reads them while the test thread
 * changes them.
 */
package com.fensanex.mohamed_ramadan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row menu's ringtone (group 1), notification-sound (2) and alarm-sound (3) entries, through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Both screens get the same checks; for the podcast screen, open first writes the playlist it
     * loads.
     */
    private static final Class<? extends Activity>[] SCREENS = new Class[]{Audio542842.class, Audio542850.class};
    /** Group → RingtoneManager type. */
    private static final int[] TYPES = {0, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * The two actions the receiver listens for; each finished or failed action adds one entry to
     * broadcasts, in order.
     */
    private static final String SET = "com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.fensanex.mohamed_ramadan.SetRingtoneService.ERROR";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AndroidHost host;
    private HttpServer server;
    private String url;
    /**
     * Body of /audio.wav; null makes the server answer 404, and the handler copies it to a local
     * once so each response uses one value.
     */
    private volatile byte[] served = "remote sound".getBytes(StandardCharsets.UTF_8);
    /** The server breaks the connection off in the middle of the body. */
    private volatile boolean cut;

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost(app);
        // Port 0 lets the system pick a free port, which is read back into url once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio.wav", exchange -> {
            byte[] body = served;
            // No body answers 404; a cut one goes in chunks, the last never sent.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body == null ? -1 : cut ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body != null ? body : new byte[0]);
            out.flush();
            // Throwing from the handler drops the exchange without closing the stream, so the
            // final chunk is never written and the client's read fails part-way.
            if (cut) {
                throw new IOException("cut");
            }
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each test starts with storage permission granted and storage mounted; tests that deny or
        // unmount do it themselves.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // Actions are kept in order, so tests can check the last one, count errors, or require
        // none at all.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The last action put the file name, with that content, in the media store (Robolectric's own) as the default sound of the group's type. */
    private void assertSet(int group, String name, byte[] sound) throws IOException {
        // Index 0 of TYPES is filler so groups 1 to 3 index it directly, e.g. group 3 gives
        // TYPE_ALARM.
        int type = TYPES[group];
        // The last broadcast must be the success action; an error after an earlier success fails
        // here.
        assertEquals(SET, broadcasts.get(broadcasts.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default for the type must point at the newest audio row, which is the one the action
        // just inserted.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newestEntry()), uri);
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(name, row.getString(0));
            assertEquals(group == 1 ? Environment.DIRECTORY_RINGTONES : group == 2 ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS, row.getString(1));
            // The flags as a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm.
            assertEquals(type, row.getInt(2) + 2 * row.getInt(3) + 4 * row.getInt(4));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The stored content must match the source byte for byte.
            assertArrayEquals(sound, in.readAllBytes());
        }
    }

    /** The id of the media store's newest audio entry, -1 when it has none. */
    private long newestEntry() {
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID}, null, null, MediaStore.MediaColumns._ID + " DESC")) {
            // Sorting by _ID descending puts the newest row first; an empty store gives -1, which
            // the failure test expects.
            return rows.moveToFirst() ? rows.getLong(0) : -1;
        }
    }

    private byte[] asset() throws IOException {
        // The bundled file behind row 0 on both screens.
        try (InputStream in = app.getAssets().open("Audio542842/playlist_2/track1.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachEntryMakesAnAssetTrackTheDefaultOfItsType() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = TrackInfoTest.open(host, screen, url);
            for (int group = 1; group <= 3; group++) {
                // Row 0 is the first bundled track; groups 1 to 3 in turn set it as ringtone,
                // notification sound and alarm sound.
                host.chooseRowMenuEntry(activity, 0, group);
                assertSet(group, "track1.wav", asset());
            }
        }
    }

    @Test
    public void remoteTrackIsFetchedFromItsUrlOrTakenFromItsDownloadedCopy() throws IOException {
        Activity activity = TrackInfoTest.open(host, Audio542842.class, url);
        // Row 2 is the remote file; with no cached copy it is fetched over HTTP, so the stored
        // bytes equal served.
        host.chooseRowMenuEntry(activity, 2, 2);
        assertSet(2, "audio.wav", served);
        // Registers a downloaded copy in the cache map under the track's URL key, so the next
        // action should take the file's bytes instead of fetching.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String key = url + "/audio.wav";
        File copy = new File(cache.makePath(key));
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), "downloaded sound".getBytes(StandardCharsets.UTF_8));
        cache.setPath(key, copy.getPath());
        cache.setDownloaded(key, true);
        host.chooseRowMenuEntry(activity, 2, 3);
        // The content must be the downloaded copy's bytes, not the server's body.
        assertSet(3, "audio.wav", Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void liveStreamsAndMissingExternalStorageAreRefusedWithAToast() throws IOException {
        for (Class<? extends Activity> screen : SCREENS) {
            // Storage is remounted on each pass because the second half of the loop unmounts it.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Activity activity = TrackInfoTest.open(host, screen, url);
            // Row 3 is the live stream; the toast names the sound type of the chosen group.
            host.chooseRowMenuEntry(activity, 3, 2);
            assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            host.chooseRowMenuEntry(activity, 0, 3);
            assertEquals("No external storage, so the track can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        }
        // Neither refusal reached the service, so nothing was broadcast.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void failuresBroadcastErrorAndLeaveNoEntry() throws IOException {
        Activity activity = TrackInfoTest.open(host, Audio542850.class, url);
        // First attempt: the server answers 404.
        served = null;
        host.chooseRowMenuEntry(activity, 2, 1);
        // The sound breaks off after its entry is made.
        served = "cut sound".getBytes(StandardCharsets.UTF_8);
        cut = true;
        host.chooseRowMenuEntry(activity, 2, 1);
        // Each failure broadcasts one error and no success follows.
        assertEquals(List.of(ERROR, ERROR), broadcasts);
        // No audio row is left, so the row made for the cut sound was removed again.
        assertEquals(-1, newestEntry());
    }

    @Test
    public void withoutPermissionsTheRequestFlowsRunAndTheActionCompletesOnceGranted() throws IOException {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (Class<? extends Activity> screen : SCREENS) {
            // Each pass starts with storage permission denied and the write-settings app op
            // refused.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
            Activity activity = TrackInfoTest.open(host, screen, url);
            host.chooseRowMenuEntry(activity, 0, 3);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("To set the sound, allow this app to change system settings.", shadowOf(confirm).getMessage().toString());
            // Confirming the dialog must start the system's write-settings screen for a result
            // with request code 50.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.run();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(50, settings.requestCode);

            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            // Once the app op is allowed, returning from that screen leads to a request for
            // storage permission alone, and nothing is set yet.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            assertTrue(broadcasts.isEmpty());

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Delivering the grant finishes the pending alarm-sound action for row 0.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            host.run();
            assertSet(3, "track1.wav", asset());
            // Cleared so the next screen's isEmpty check starts from nothing.
            broadcasts.clear();
        }
    }
}
