/*
 * Runs file downloads as an IntentService: each start intent names a source URL and a target path,
 * and onHandleIntent downloads it on the service's worker thread through downloadFile, one intent
 * at a time. Progress goes through ProgressListener, which DownloadUtils calls back and which
 * turns each report into a local broadcast. Cancel intents are checked in onStartCommand, on the
 * main thread and before queueing, so they can set the volatile cancel flags while a transfer
 * runs. Each outcome (downloading, progress, downloaded, error, cancelled) goes out through
 * LocalBroadcastManager with the request's extras copied in.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate and used by every send*Broadcast method.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Written by onStartCommand and onDestroy on the main thread and read on the worker thread
     * after the transfer, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the current download, set at the start of onHandleIntent;
     * onStartCommand matches a cancel's URL and timestamp against them.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Listener of the current transfer, kept so a cancel or onDestroy can flag it directly and
     * stop it mid-download.
     */
    ProgressListener progressListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel counts only if it is not older than the current download. Example: with
                // a download stamped 100, a cancel stamped 90 is ignored while 100 or 150 stops
                // it; a zero on either side skips the check.
                boolean valid = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A cancel with no URL stops whatever is running; otherwise the URL must be
                // non-empty and equal downloadUrl. A match sets both flags, broadcasts the cancel
                // and calls stopSelf, whose onDestroy sets the flags again.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUrl) && valid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelledBroadcast(downloadUrl, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancels included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent is handled in onStartCommand; it carries no download of its own.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These fields are written before the transfer starts so a cancel arriving during it can
        // be matched against them.
        downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without EXTRA_OVERWRITE an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUrl != null && toPath != null) {
            File file = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel during the transfer wins over success, so no downloaded broadcast follows
            // it. A null file here means downloadFile caught an IOException and already sent an
            // error broadcast.
            if (cancelled) {
                // Cancelled
                sendCancelledBroadcast(downloadUrl, intent);
            } else {
                // Send a broadcast
                if (file != null) {
                    sendDownloadedBroadcast(downloadUrl, file.getAbsolutePath(), intent);
                }
            }
        } else {
            // Invalid parameters
            sendErrorBroadcast(downloadUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Bridges DownloadUtils callbacks to progress broadcasts and carries the per-transfer cancel
     * flag that onProgress hands back.
     */
    final class ProgressListener implements DownloadUtils.DownloadListener {
        ProgressListener(String url, Intent intent) {
            downloadUrl = url;
            this.intent = intent;
        }

        private String downloadUrl;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        @Override
        public final int bufferSize() {
            // Buffer is 5% of the total size but at least 2 MiB. Example: a 100 MiB total gives 5
            // MiB; a 10 MiB total gives 512 KiB, so 2 MiB is used; before setTotalBytes runs the
            // total is 0, which also gives 2 MiB.
            return Math.max(2 * 1024 * 1024, (int)(0.05 * totalBytes));
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // Progress broadcasts stop once cancelled; the return value reports the cancel back to
            // the caller.
            if (!cancelled) {
                sendProgressBroadcast(downloadUrl, currentBytes, totalBytes, intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Resolves the target file, skips the transfer when the file exists and overwriting is off,
     * and otherwise downloads under a Wi-Fi lock. Returns the file on success or skip and null
     * after an IOException, and throws IllegalArgumentException when a directory target yields no
     * file name.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File resultFile = null;

        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets a file name guessed from the URL, so a URL ending in
            // /song.mp3 lands in that directory as song.mp3.
            if (file.isDirectory()) {
                // Attempt to determine the file name
                String toFilename = URLUtil.guessFileName(fromUri, null, null);
                if (toFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, toFilename);
            }

            if (overwrite || !file.exists()) {
                WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                try {
                    // The lock is not reference-counted, so the single release in finally frees
                    // it; an acquire that throws UnsupportedOperationException is logged and the
                    // download goes on without the lock.
                    if (wifiLock != null) {
                        // Keep wifi on until we finish
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException unsupported) {
                            unsupported.printStackTrace();
                        }
                    }

                    String absolutePath = file.getAbsolutePath();

                    // Send a starting broadcast
                    sendDownloadingBroadcast(fromUri, absolutePath, intent);

                    // Keep a reference to the progress listener so we can cancel it if the service
                    // is stopped.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    // A cancel that came before this listener existed still stops the transfer.
                    progressListener.cancelled = cancelled;

                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
                    if (connection != null) {
                        // A listed content type aborts before any bytes are written;
                        // FileNotFoundException is an IOException, so the catch below turns it
                        // into an error broadcast and a null result.
                        if (unacceptableMimeTypes != null &&
                                DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            // Will be caught by below try catch
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadUtils.downloadToFile(connection, file, progressListener);
                    }

                    resultFile = file;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendErrorBroadcast(fromUri, ex.getMessage(), intent);
                } finally {
                    // isHeld guards the release, since acquire may have failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                resultFile = file;
            }
        }

        return resultFile;
    }

    /**
     * Each broadcast starts from the request's extras and then sets EXTRA_FROM_URI and its own
     * extras on top, so receivers get back whatever the caller put in the request.
     */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent on the worker thread for each progress callback, with both current and total byte
     * counts.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent once per actual transfer, before connecting, with the resolved absolute target path.
     */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent with the final path, also when an existing file was kept because overwriting was off.
     */
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running transfer so the listener reports the cancel at
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Called with the downloadUrl field from onStartCommand, which is null if no download has
     * started yet.
     */
    private void sendCancelledBroadcast(String downloadUrl, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, downloadUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Intent actions
    public static final String ACTION_CANCEL = "com.ralronix.djbabibumbumbum.offline.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.ralronix.djbabibumbumbum.offline.FileDownloader.broadcast.CANCELLED";

    /**
     * Extras shared by requests and broadcasts; EXTRA_FROM_URI and EXTRA_TIMESTAMP also pick which
     * download a cancel targets.
     */
    public static final String EXTRA_FROM_URI = "com.ralronix.djbabibumbumbum.offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ralronix.djbabibumbumbum.offline.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.ralronix.djbabibumbumbum.offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ralronix.djbabibumbumbum.offline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralronix.djbabibumbumbum.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralronix.djbabibumbumbum.offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.ralronix.djbabibumbumbum.offline.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.ralronix.djbabibumbumbum.offline.extra.TIMESTAMP";
}
