package com.ralronix.djbabibumbumbum.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track given by a file path or an http(s) address.
 */
class LocalInfoTask extends TrackInfoTask<String> {
    LocalInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http(s) addresses use the overload that takes request headers, here an empty map.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } finally {
            // Released even when setDataSource or tag reading throws, which frees the native
            // retriever.
            retriever.release();
        }
    }

    /**
     * The tags found, or {@link TrackMetadata#empty()} when the file has none of them.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) {
            return TrackMetadata.empty();
        }
        // The title is left empty and only the three tags are filled; any one of them may still be
        // null.
        TrackMetadata metadata = new TrackMetadata("");
        metadata.artist = artist;
        metadata.album = album;
        metadata.year = year;
        return metadata;
    }
}
