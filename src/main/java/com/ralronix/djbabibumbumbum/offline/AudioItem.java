package com.ralronix.djbabibumbumbum.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address, texts and the kind of entry it came from. Parcelable, so a
 * screen can keep it in its saved state and hand it to a service.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of entry, named by the types array in lower case: a file in the assets, an audio
     * file at a URL, a live stream, or an M3U playlist that expands into tracks.
     */
    public enum Source {
        /**
         * Parcels store these names, so renaming a constant breaks reading an item parcelled with
         * the old name.
         */
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    AudioItem() {
    }

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isUrl() {
        // A live stream counts as an address to play but not as cacheable (see isCacheable), so it
        // is never downloaded.
        return source == Source.URL || source == Source.STREAM;
    }

    public boolean isCacheable() {
        return source == Source.URL;
    }

    /** The same track: the same address from the same kind of entry. */
    public boolean isSameAs(AudioItem other) {
        // Titles and tags are not compared: the same address from a different kind of entry is a
        // different track.
        return other != null && source == other.source
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean sameItem(AudioItem first, AudioItem second) {
        // Two nulls count as the same item.
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // A null source is written as null and read back as null.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields must be read in the order writeToParcel writes them.
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String source = in.readString();
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
