package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE is
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM): the track is added to the
 * media store in the public Ringtones, Notifications or Alarms folder with the matching flag, its
 * sound written there, and set. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Used for both the connect and the read timeout of a remote track, each 10 s.
     */
    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means ringtone.
        int type = intent.getIntExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // Failures are caught so a broadcast is always sent. A missing item also ends in ERROR.
        try {
            set = item != null && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
                ? "com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_SET"
                : "com.fensanex.mohamed_ramadan.SetRingtoneService.ERROR"));
    }

    /** False when the media store does not take the file. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment, with query and fragment dropped: "a/b.mp3?x=1#t" gives "b.mp3".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension, so it can be null for an unknown extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three known types exactly one flag is true. Any other type value sets none of
        // them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        // The source stream is closed after either branch, including when it fails.
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before scoped storage the app writes the public folder itself and tells the media store the path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored. An existing folder is fine, and a folder that cannot be
                // made shows up as an exception when the file is opened.
                dir.mkdirs();
                // A file of the same name from an earlier call is overwritten.
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Since Android 10 the media store makes the file in the folder it is told and the app writes
                // it through the new entry (the store refuses a path given as DATA).
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A refused insert leaves nothing to write and returns false below.
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        copy(in, out);
                    } catch (IOException | RuntimeException e) {
                        // Leave no entry without its sound.
                        getContentResolver().delete(uri, null, null);
                        // Rethrown so onHandleIntent broadcasts ERROR.
                        throw e;
                    }
                }
            }
        }
        if (uri == null) {
            return false;
        }
        // Reached only after the sound is fully written and the entry exists.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB blocks. read returns -1 only at the end of the stream.
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * A bundled track opens under its playlist's folder; a remote one from its downloaded copy
     * when the cache has one, else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null && cache.isDownloaded(item.uri)) {
                // A downloaded copy is read from disk, with no network access.
                return new FileInputStream(cache.getPath(item.uri));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        }
        // The asset path is folder + "/" + uri, so "f" and "a.mp3" give "f/a.mp3". A null or empty
        // folder uses the uri alone.
        return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    }
}
