package com.ralronix.djbabibumbumbum.offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html at the stream's scheme,
 * host and port. The page's body holds one line of comma-separated values: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and the song title (which
 * may itself contain commas).
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {
    /** The status page could not be fetched or read. */
    static final int STATUS_UNREADABLE = -1;
    /** The stream's address is not an http(s) address, so it names no status page. */
    static final int STATUS_BAD_ADDRESS = -2;
    /** The page was read but is not a status page. */
    static final int STATUS_NOT_STATUS_PAGE = -3;

    /**
     * Told, before the callback's result, the code of a status page that could not be read.
     */
    interface Listener {
        void onStatus(String url, int code);
    }

    private String url;
    /**
     * 0 unless read sets one of the codes above; onPostExecute tells the listener only about
     * non-zero codes.
     */
    private int status;

    ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata read(String url) {
        // Kept so onPostExecute can name the stream to the listener.
        this.url = url;
        String page;
        try {
            URL streamUrl = new URL(url);
            // The prefix test lets both http and https through.
            if (!streamUrl.getProtocol().startsWith("http")) {
                status = STATUS_BAD_ADDRESS;
                return TrackMetadata.empty();
            }
            page = fetch(new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(),
                    "/7.html"));
        } catch (MalformedURLException e) {
            status = STATUS_BAD_ADDRESS;
            return TrackMetadata.empty();
        } catch (IOException e) {
            status = STATUS_UNREADABLE;
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            status = STATUS_NOT_STATUS_PAGE;
            return TrackMetadata.empty();
        }
        return metadata;
    }

    /**
     * The first 8 KB of the page; the server sends the audio itself to some clients, so the
     * rest is not read.
     */
    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        // Stream servers answer a browser with the page and other clients with the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // A stalled server ends in a SocketTimeoutException, an IOException, so it counts as
        // STATUS_UNREADABLE.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any answer other than 200 is treated as unreadable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so one read can overshoot it by up to 1023
            // chars, and the page may hold 9215 chars.
            while (page.length() < 8192 && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The values inside the page's body, or null when they are not the seven of a status page.
     */
    static TrackMetadata parse(String page) {
        // Lowercased only to find the tags; the values are cut from the original page, so the
        // title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // end < start also rejects a closing tag that comes before the opening one.
        if (start == -1 || end < start) {
            return null;
        }
        // The limit of 7 leaves any commas of the title in the last value:
        // "12,1,40,100,9,128,Song, Part 2" gives values[6] = "Song, Part 2".
        String[] values = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata(values[6].trim());
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The listener hears the failure code before the callback gets the empty result.
        if (status != 0 && callback instanceof Listener) {
            ((Listener) callback).onStatus(url, status);
        }
        super.onPostExecute(metadata);
    }
}
