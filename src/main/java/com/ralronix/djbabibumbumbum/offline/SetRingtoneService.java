/*
 * Copies a track into the shared folder for its sound type on a worker thread, registers the copy
 * with the MediaStore and makes the resulting content URI the default for that type.
 * onHandleIntent reads the track, the playlist folder and the type from the intent. open picks
 * where the bytes come from, copy moves them and closes both streams, and broadcast sends the
 * outcome through the local broadcast manager. Live streams are refused before any file work, and
 * any IOException or RuntimeException in the try becomes an ERROR broadcast carrying the exception
 * text.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the shared folder for
 * that sound type, registers the copy with the MediaStore and makes it the default for the type.
 * Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Receivers read these constants directly; the ERROR_MESSAGE string has its own prefix rather
     * than the class name the others share.
     */
    static final String AUDIO_ITEM = "com.ralronix.djbabibumbumbum.offline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.ralronix.djbabibumbumbum.offline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.ralronix.djbabibumbumbum.offline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ralronix.djbabibumbumbum.offline.SetRingtoneService.ERROR";
    static final String ERROR_MESSAGE = "com.ralronix.djbabibumbumbum.offline.extra.ERROR_MESSAGE";

    /**
     * The name passed up labels the IntentService's worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra the ringtone type is used; the folder and label choices below also
        // treat any value other than notification or alarm as a ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Checked before the try, so no stream is opened; the message names the sound type, e.g.
        // TYPE_ALARM fills in the alarm_sound string.
        if (item.source.isLiveStream()) {
            int typeName = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                    : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
            broadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE,
                    getString(R.string.unable_to_set_live_stream, getString(typeName))));
            return;
        }
        try {
            // Opened first, so a missing source fails before any MediaStore row or file is made.
            InputStream in = open(item, folder);
            String directory = type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The stored file takes the last path segment of the track's URI, e.g. a uri ending in
            // /music/song.mp3 gives song.mp3, whose extension picks the MIME type below.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For each of the three known types exactly one of these three flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                    type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                    type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the MediaStore names the file in the shared folder and the
                // copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The returned row URI is both where the bytes are written and the URI made
                // default afterwards.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The MediaStore did not take " + name);
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Android 10 the file is written straight into the public directory; the
                // mkdirs result is not checked, so a directory that cannot be made shows up as an
                // IOException from FileOutputStream.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                // A row left from an earlier copy is removed first (this may remove the file too,
                // so it is done before copying).
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{path});
                copy(in, new FileOutputStream(path));
                // DATA ties the new row to the absolute path of the file just written.
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("The MediaStore did not take " + path);
                }
            }
            // Reached only with a non-null row URI, since both branches throw when the insert
            // returns null.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            broadcast(new Intent(ERROR).putExtra(ERROR_MESSAGE, e.toString()));
        }
    }

    /**
     * The track's data: an asset (relative to the playlist's folder when one is set), the
     * downloaded copy of a cached track, or a local file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths join folder and uri with a slash, e.g. folder "demo" and uri "a.mp3" open
        // the asset demo/a.mp3; a null or empty folder leaves the uri as the asset path.
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // A non-asset track reads the cache's file only when the cache is available and reports
        // the uri as downloaded; otherwise the uri itself is opened as a file path.
        AudioCacheMap cache = AudioCacheService.getCache(CacheSettings.CACHE_FILENAME);
        if (cache != null && cache.isDownloaded(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Copies in 8 KB chunks until read returns -1; the finally closes both streams, output first,
     * even when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private void broadcast(Intent intent) {
        // Receivers must register filters that list CATEGORY_DEFAULT, because a filter matches
        // only when it holds every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
