package com.ralronix.djbabibumbumbum.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second, the first time half a second after
 * {@link #start()}, until {@link #stop()}. The screens use it to blink the time label.
 */
final class DelayedBlinker {
    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so the runnable runs on the main thread whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    DelayedBlinker(final Runnable runnable) {
        // The tick posts itself again after each run, so it repeats until stop() removes it.
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; a second start while blinking restarts the delay instead of doubling. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
