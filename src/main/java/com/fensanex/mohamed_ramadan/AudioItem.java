package com.fensanex.mohamed_ramadan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name (under the playlist folder) for a
 * bundled track, or an http(s) URL for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The track types the *_track_types arrays name in lower case (file, url, stream, feed). */
    public enum TrackType {
        FILE, URL, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a *_track_types entry names; an unknown or empty entry is a bundled file. */
        static TrackType fromValue(String value) {
            for (TrackType type : values()) {
                // Compared trimmed and ignoring case: " Stream " is STREAM; null, as "", matches
                // no type.
                if (type.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * empty() returns this one instance every time, so callers must not change its public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * Never null from the constructor; only a parcel can set null here.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /** The same object, or another one for the same non-empty uri. */
    public boolean isSameAs(AudioItem other) {
        // Two items with null or empty uris are the same only when they are one object.
        return other != null && (other == this || (uri != null && uri.length() > 0 && uri.equals(other.uri)));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: uri, title, description, artist, album,
        // year, type name. type must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
