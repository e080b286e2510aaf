/*
 * Runs SetRingtoneService directly on the test thread and records each answer it broadcasts. For
 * an asset, it checks that each ringtone type gets its own copy of the file, with the right
 * folder, bytes and type flags. For an unreadable track, it checks that the answer is ERROR and no
 * default is set.
 */
package com.Pelretor.suaraMUSIKPERSIB;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService run on the test thread, with the MediaStore provider Robolectric installs
 * from Android 10 on: like a device's, it takes no file path, places the file itself under the
 * folder it is given and names it (with a random number added).
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * This is the shared prefix of the service's actions and extras.
     */
    private static final String P = "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // A filter may list categories an intent lacks, so this keeps matching answers sent either
        // with or without the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so answers read as RINGTONE_SET or ERROR.
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @Test
    public void anAssetBecomesTheDefaultOfEachType() throws IOException {
        // Keeps the asset's bytes so each copy can be compared with them.
        byte[] asset = read(app.getAssets().open("audio/tone_a.wav"));
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        // There is one round per type, so answers.get(i) is round i's answer and must not be
        // preceded by any other.
        for (int i = 0; i < types.length; i++) {
            set(new AudioItem("tone_a.wav", "Tone A", null, AudioItem.TrackType.ASSET), "audio", types[i]);

            // The default URI of this type must point to a MediaStore row whose DATA column gives
            // the copied file's path.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(uri, columns, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(folders[i], copy.getParentFile().getName());
            assertArrayEquals(asset, read(new FileInputStream(copy)));
            for (int flag = 0; flag < types.length; flag++) {
                // Only the column for this round's type is 1. For example, in round 1
                // (notification), IS_RINGTONE is 0, IS_NOTIFICATION is 1 and IS_ALARM is 0.
                assertEquals(columns[flag + 1], flag == i ? 1 : 0, row.getInt(flag + 1));
            }
            row.close();
            assertEquals("RINGTONE_SET", answers.get(i));
        }
    }

    @Test
    public void aTrackThatCannotBeReadAnswersError() {
        set(new AudioItem("audio/missing.wav", "Missing", null, AudioItem.TrackType.ASSET), null, RingtoneManager.TYPE_ALARM);

        // There must be exactly one answer, and no default may have been set.
        assertEquals("[ERROR]", answers.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(P + "AUDIO_ITEM", item)
            .putExtra(P + "AUDIO_FOLDER", folder)
            .putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent does the work at once. LocalBroadcastManager delivers on the main looper,
        // so the idle that follows is what puts the answer into answers.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 (end of stream), so an empty stream gives an empty
            // array.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
