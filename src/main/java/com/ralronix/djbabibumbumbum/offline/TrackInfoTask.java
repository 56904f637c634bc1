package com.ralronix.djbabibumbumbum.offline;

import android.os.AsyncTask;

/**
 * Background lookup of a track's info. The callback gets the result on the main thread, and
 * {@link TrackMetadata#empty()} when nothing could be read; a cancelled task does not call back.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    interface Callback {
        void onResult(TrackMetadata metadata);
    }

    protected final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads the info for one parameter on the background thread.
     */
    protected abstract TrackMetadata read(P param) throws Exception;

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... params) {
        try {
            // Only the first parameter is read; an execute() call with none throws here and ends
            // as an empty result.
            return read(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
