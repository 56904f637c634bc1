package com.ralronix.djbabibumbumbum.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: it loads no ad, so it shows nothing and the ad layout stays empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
