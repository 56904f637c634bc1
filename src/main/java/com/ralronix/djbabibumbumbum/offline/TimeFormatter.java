/*
 * Splits milliseconds into hours, minutes and seconds by integer division, zero-padding minutes
 * only when hours are shown.
 */
package com.ralronix.djbabibumbumbum.offline;

/**
 * Formats a playback time in milliseconds for the player's time texts: "0:00", "3:07", "1:02:03".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds are truncated: 3723999 gives 3723 seconds, which formats as 1:02:03.
     */
    static String formatTime(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        String secondsText = (seconds < 10 ? ":0" : ":") + seconds;
        if (hours > 0) {
            return hours + (minutes < 10 ? ":0" : ":") + minutes + secondsText;
        }
        return minutes + secondsText;
    }
}
