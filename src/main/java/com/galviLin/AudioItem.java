/*
 * Holds one track's uri, display text and kind, compares tracks by uri, and passes between
 * components as a Parcelable. writeToParcel and createFromParcel must keep the same order: the
 * three constructor strings, then artist, album, year and the kind's name.
 */
package com.galviLin;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist.
final class AudioItem implements Parcelable {

    // The kind of a track, as named in the screens' track types arrays.
    enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        // Unknown names give FILE.
        static TrackType fromString(String name) {
            // equalsIgnoreCase makes "stream" match STREAM, and a null name matches no value, so
            // it falls through to FILE.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        // Uses empty strings rather than null, so hasShareableUri and uri comparisons get a real
        // string; two empty items count as the same.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean hasShareableUri() {
        // Only http and https prefixes count, and the check is case-sensitive, so an asset name or
        // a local path gives false.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    boolean isSameAs(AudioItem other) {
        // Compares by uri only: two items with one uri but different titles are the same. An item
        // with a null uri matches nothing here, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    static boolean areEqual(AudioItem a, AudioItem b) {
        // True for two nulls or for one object passed twice; otherwise decided by uri.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must be set before parceling, because name() is called on it.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The kind is passed as null here and set below from the last string.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A missing or unknown name becomes FILE.
            item.trackType = TrackType.fromString(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
