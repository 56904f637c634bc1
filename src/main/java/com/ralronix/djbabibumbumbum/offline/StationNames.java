package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;

/**
 * Names the station a screen plays. The app has a single station, itself, so its name is the
 * app's label.
 */
final class StationNames {
    private static final int APP_STATION_ID = 0;

    private StationNames() {
    }

    /**
     * Always 0; the context is not used.
     */
    static int getDefaultId(Context context) {
        return APP_STATION_ID;
    }

    static String getName(Context context, int stationId) {
        // stationId is ignored: every id gets the app's label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
