package com.ralronix.djbabibumbumbum.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download steps for FileDownloader: open a connection, check its content type, stream the
 * body into a file.
 */
final class DownloadUtils {

    /**
     * Progress of one download; onProgress returning true stops it.
     */
    interface DownloadListener {
        int bufferSize();

        boolean onProgress(long currentBytes);

        void setTotalBytes(long total);
    }

    /**
     * Opens url with the given Accept header (and User-Agent when not null), following redirects.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters such as "; charset=", is one of
     * types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        // A response without a Content-Type header counts as acceptable.
        if (contentType == null) {
            return false;
        }
        int end = contentType.indexOf(';');
        // "audio/mpeg; charset=x" compares as "audio/mpeg", and case is ignored.
        String mediaType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file in chunks of listener.bufferSize() bytes, reporting the
     * bytes written after each chunk. An HTTP error status throws; a cancelled or failed transfer
     * leaves no partial file.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener)
            throws IOException {
        try {
            int status = connection.getResponseCode();
            // Only 2xx codes pass; a 3xx that the connection did not follow also throws.
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // getContentLength() is -1 when the server sends no length; the listener gets that
            // value as it is.
            listener.setTotalBytes(connection.getContentLength());

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[listener.bufferSize()];
                long currentBytes = 0;
                boolean cancelled = false;
                while (!cancelled) {
                    int count = 0;
                    int read = 0;
                    // Fills the whole buffer before writing, so every chunk is bufferSize() bytes
                    // except the last; read stays -1 once the stream ends.
                    while (count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) != -1) {
                        count += read;
                    }
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        currentBytes += count;
                        cancelled = listener.onProgress(currentBytes);
                    }
                    // End of stream: the download counts as complete only if the listener did not
                    // stop it on the final chunk, so a stop there still deletes the file.
                    if (read == -1) {
                        complete = !cancelled;
                        break;
                    }
                }
            } finally {
                out.close();
                in.close();
                // Runs after both streams are closed, so the file is deleted only once nothing
                // writes to it.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // Runs even when the status check throws.
            connection.disconnect();
        }
    }
}
