package com.ralronix.djbabibumbumbum.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the artist, album and year tags of a track shipped in the app's assets; closes the
 * descriptor when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata read(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset shares the package file with others, so only the slice from the start
            // offset for the given length is the track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return LocalInfoTask.readTags(retriever);
        } finally {
            // The retriever and descriptor are freed even when the tags cannot be read.
            retriever.release();
            afd.close();
        }
    }
}
