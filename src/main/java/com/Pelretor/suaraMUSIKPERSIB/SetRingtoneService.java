/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent reads the extras,
 * open picks the source stream, and addCopy inserts the MediaStore row and copies the bytes into
 * it. The row's content uri then becomes the default for the type. The broadcast goes out on every
 * path, so a caller hears back exactly once per request, with the action PREFIX + "RINGTONE_SET"
 * or PREFIX + "ERROR".
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM). The track (AUDIO_ITEM) is
 * copied into the shared Ringtones, Notifications or Alarms folder: an asset from AUDIO_FOLDER +
 * "/" + uri (the uri alone when AUDIO_FOLDER is null or empty), any other track from the cache's
 * saved copy, or else from its URL. The copy is added to MediaStore with the flag of its type
 * and made the default; the answer is the local broadcast RINGTONE_SET, or ERROR when any step
 * fails. Callers have checked that storage is mounted, that both permissions are granted and
 * that the track is not a live stream.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Begins every extra name and both broadcast actions, so senders and receivers must build
     * their strings from the same prefix.
     */
    private static final String PREFIX = "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so any exception below leaves it unchanged and the failure broadcast is
        // sent.
        String result = "ERROR";
        try {
            InputStream in = open(item, folder);
            // The input is closed in finally whether the copy or the settings call succeeds or
            // throws.
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, addCopy(in, item, type));
                result = "RINGTONE_SET";
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot set " + item.uri + " as sound type " + type, e);
        }
        Intent broadcast = new Intent(PREFIX + result);
        // A LocalBroadcastManager receiver matches only if its IntentFilter lists
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The track's bytes: the asset at folder + "/" + uri (the uri alone without a folder), else
     * the cache's saved copy, else the file at the URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // For an asset, folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no folder, they
        // open "a.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        // A copy already saved by the cache is used first, so only an uncached track is fetched
        // again from its URL.
        String savedPath = AudioCacheService.findSavedPath(item.uri);
        return savedPath != null ? new FileInputStream(savedPath) : new URL(item.uri).openStream();
    }

    /**
     * Adds a MediaStore row flagged for type, writes the copy through it and returns it. The file
     * goes into the shared folder of type under the last part of the track's uri: "audio/tone_a.wav"
     * as an alarm gives Alarms/tone_a.wav. From Android 10 MediaStore places the file from folder
     * and name (a name already taken gets a number); before, the row names the path itself.
     */
    private Uri addCopy(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm goes to the Ringtones folder.
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : Environment.DIRECTORY_RINGTONES;
        // The uri's last path segment becomes the file name, so "audio/tone_a.wav" gives
        // "tone_a.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        // From Android 10, RELATIVE_PATH takes the top-level folder name and MediaStore chooses
        // the file; before that, DATA must hold a full path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            // The folder is created before its path goes into the row; mkdirs returning false
            // because the folder already exists is fine.
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension; an extension MimeTypeMap does not know
        // gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Only the flag that matches type is true; a type outside the three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeping IS_MUSIC false leaves the copy out of music lists that filter on that column.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert returns null when MediaStore refuses the row; throwing here turns that into the
        // ERROR broadcast.
        if (uri == null) {
            throw new IOException("MediaStore added no row for " + name);
        }
        // The stream writes into the file that the new row stands for.
        OutputStream out = resolver.openOutputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            // Copies until read returns -1; a read of 0 bytes writes nothing and the loop goes on.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return uri;
    }
}
