/*
 * Each test builds a one-track asset list and sends SetRingtoneService an intent holding that
 * item, the folder "audio" and a RingtoneManager type. It calls onHandleIntent directly and then
 * idles the main looper, so the local broadcasts arrive before any assertion. For a readable
 * asset, assertSetAs expects one RINGTONE_SET and checks the default sound for the type: its
 * MediaStore row lies in the type's shared folder, has the item's title and type flag, and its
 * bytes equal the asset's. A missing asset gives one ERROR and leaves no default set.
 */
package com.ralronix.djbabibumbumbum.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService, as the screens start it: an asset track becomes the ringtone, notification
 * or alarm sound, and a track that cannot be read is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Initialised per test instance, because JUnit creates a new instance for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // DEFAULT is listed so broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        assertSetAs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        assertSetAs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void assetBecomesTheAlarmSound() throws Exception {
        assertSetAs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void missingAssetIsReported() {
        // The file name is joined with the folder "audio", so the error message names
        // audio/missing.mp3.
        setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("audio/missing.mp3"));
        // A null default for the type means nothing was set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Sets track1 (in the playlist's folder "audio") as the given sound; the default for that type
     * then names the MediaStore row of a copy in the shared folder for that type.
     */
    private void assertSetAs(int type, String folder, String flag) throws Exception {
        setSound("track1.mp3", type);

        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
        // The default for the type should now be the content URI of the MediaStore row for the
        // copy.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The projection order fixes the column indexes used below: 0 is DATA, 1 is TITLE and 2 is
        // the type's flag.
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The MediaStore may give the copy a unique name, such as "track1 (1).mp3".
            assertTrue(row.getString(0), row.getString(0).matches(".*/" + folder + "/track1[^/]*\\.mp3"));
            // "Tone" is the title that setSound gave the item.
            assertEquals("Tone", row.getString(1));
            // The flag is 1 on the row set for this type.
            assertEquals(1, row.getInt(2));
        }
        try (InputStream asset = app.getAssets().open("audio/track1.mp3");
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    private void setSound(String file, int type) {
        // The item is built through the expander, so it is an asset item like a screen's; the file
        // name is relative to the folder passed below.
        AudioItem item = new Playlist.PlaylistExpander("ringtones", "Sounds")
                .expand(new String[]{file}, new String[]{"Tone"}, new String[]{""}, new String[]{"asset"})
                .build().getItem(0);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onHandleIntent runs on the test thread, so the copy and the broadcast are done before
        // the looper is idled.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
