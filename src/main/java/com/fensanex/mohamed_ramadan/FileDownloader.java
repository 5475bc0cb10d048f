package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one start at a time, into a temporary file beside TO_PATH that is
 * renamed once complete, so a failed or cancelled download leaves no file. It broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the start's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY...), as AudioCacheService's FileDownloaderReceiver reads them.
 */
public class FileDownloader extends IntentService {
    /**
     * Uris a CANCEL named and no download has answered yet. A download of such a uri, queued or
     * running, stops and takes its entry; the CANCEL start itself, queued behind them, answers one
     * nothing took, so a record left QUEUED or DOWNLOADING with no download behind it is released.
     */
    private final Set<String> cancelled = new HashSet<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here, on the main thread: the worker is busy with the download it
        // has to stop, which looks for it between reads.
        if (intent != null && "com.fensanex.mohamed_ramadan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Synchronized because the worker thread reads and removes entries while this thread
            // adds them.
            synchronized (cancelled) {
                cancelled.add(intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI"));
            }
        }
        // The CANCEL start is queued as well, behind any downloads already waiting.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes the entry, so one cancel is answered once: by a download or by the CANCEL start.
     */
    private boolean takeCancel(String uri) {
        synchronized (cancelled) {
            return cancelled.remove(uri);
        }
    }

    /**
     * Only looks: the entry stays for takeCancel, so the download's end still broadcasts
     * CANCELLED.
     */
    private boolean isCancelled(String uri) {
        synchronized (cancelled) {
            return cancelled.contains(uri);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI");
        if ("com.fensanex.mohamed_ramadan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // False when a download already took this cancel and broadcast CANCELLED.
            if (takeCancel(fromUri)) {
                broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.CANCELLED", intent);
            }
            return;
        }
        if (takeCancel(fromUri)) {
            broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        File target = new File(intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.TO_PATH"));
        // A file is only ever there complete, so without OVERWRITE it is kept as the download.
        if (!intent.getBooleanExtra("com.fensanex.mohamed_ramadan.extra.OVERWRITE", false) && target.exists()) {
            broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        // Beside the target, so the rename stays in one directory: a.mp3 is fetched into
        // a.mp3.part.
        File temp = new File(target.getPath() + ".part");
        String error;
        try {
            error = download(intent, fromUri, temp);
        } catch (IOException e) {
            error = e.toString();
        }
        // Checked before the error, since download returns null for a cancelled fetch too; a
        // cancel after the last read also discards the file.
        if (takeCancel(fromUri)) {
            temp.delete();
            broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.CANCELLED", intent);
        } else if (error == null && temp.renameTo(target)) {
            broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.DOWNLOADED", intent);
        } else {
            temp.delete();
            Intent failed = new Intent(intent);
            failed.putExtra("com.fensanex.mohamed_ramadan.extra.ERROR_MESSAGE", error != null ? error : "Unable to write " + target);
            broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.ERROR", failed);
        }
    }

    /**
     * Fetches the uri into the temporary file. Returns null when it is complete or cancelled, or
     * why it was refused: a failed request, a content type in UNACCEPTABLE_MIME_TYPES, or fewer
     * bytes than announced.
     */
    private String download(Intent intent, String fromUri, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code + " " + connection.getResponseMessage();
            }
            String type = connection.getContentType();
            // Parameters and case are dropped: "Text/HTML; charset=UTF-8" is compared as
            // "text/html", so listed types must be lowercase and carry no parameters.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.fensanex.mohamed_ramadan.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                return "Unacceptable content type " + type;
            }
            // -1 when no length is sent: progress then goes out on every read and any byte count
            // is accepted.
            long total = connection.getContentLengthLong();
            // Sent only once the response passed its checks, so a refused one goes straight to
            // ERROR.
            broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.DOWNLOADING", intent);
            long done = 0;
            long percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // The cancel is looked for before each read, so a running download stops within
                // one buffer.
                for (int count; !isCancelled(fromUri) && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress goes out once per percent, so a large file does not flood the
                    // notification.
                    if (total <= 0 || done * 100 / total != percent) {
                        percent = total > 0 ? done * 100 / total : -1;
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.fensanex.mohamed_ramadan.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.fensanex.mohamed_ramadan.extra.TOTAL_BYTES", total);
                        broadcast("com.fensanex.mohamed_ramadan.FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
            }
            // An unknown length accepts whatever arrived; 900 of 1000 bytes is refused. A
            // cancelled fetch returns null for the caller to tell apart.
            return total < 0 || done == total || isCancelled(fromUri) ? null : "Received " + done + " of " + total + " bytes";
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String action, Intent start) {
        // A copy of the start, so all its extras (FROM_URI, AUTOPLAY...) go with every broadcast.
        Intent intent = new Intent(start);
        intent.setAction(action);
        intent.setComponent(null);
        // LocalBroadcastManager delivers only to filters that list every category of the intent,
        // DEFAULT included.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
