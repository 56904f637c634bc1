package com.ralronix.djbabibumbumbum.offline;

/**
 * What a track info task found: the stream server's status (listeners, bitrate, song title) for a
 * live stream, or the artist, album and year tags of a file.
 */
public class TrackMetadata {
    /**
     * Built with an empty title. empty() hands out only this instance, so an identity check tells
     * "nothing found" apart from a new result that also has an empty title.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    String artist;
    String album;
    String year;

    private final String description;

    TrackMetadata(String description) {
        this.description = description;
    }

    /**
     * The one instance meaning "nothing found"; callers compare with it by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song title the stream reports, or "".
     */
    String getDescription() {
        return description;
    }
}
