/*
 * Fetches a live stream's status page and turns it into a TrackInfo. doInBackground builds the
 * page URL from the stream URL, reads the whole body, strips the tags and parses seven
 * comma-separated fields. Any read or parse failure gives the shared empty instance instead.
 * onPostExecute then hands whichever result came back to the listener.
 */
package com.fensanex.mohamed_ramadan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from the 7.html page of its server (same scheme, host and port):
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * inside HTML tags. A page that cannot be read gives TrackInfo.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String, TrackInfo> {
    public interface Listener {
        void onResult(TrackInfo trackInfo);
    }

    private static final int TIMEOUT_MS = 10000;

    private final Listener listener;

    public ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // Only scheme, host and port are kept, so the stream's own path and query are dropped;
            // getPort gives -1 when the URL names no port, which this URL constructor takes as the
            // scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
            }
            // The limit of 7 keeps commas inside the song title: "<body>12,1,40,100,9,128,Artist,
            // Song</body>" yields fields[6] = "Artist, Song". Fewer than six fields or a
            // non-numeric one throws and ends in the catch below.
            String[] fields = body.toString(StandardCharsets.UTF_8.name()).replaceAll("<[^>]*>", "").trim().split(",", 7);
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // Exactly six fields means no title at all, which is stored as an empty string.
            info.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (IOException | RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // The connection is null when the failure came before openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // With no listener the result is simply dropped.
        if (listener != null) {
            listener.onResult(trackInfo);
        }
    }
}
