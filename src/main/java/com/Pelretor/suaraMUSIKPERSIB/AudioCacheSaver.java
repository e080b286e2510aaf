/*
 * Saves an in-memory cache map to disk on request and reports the outcome by local broadcast. The
 * map is looked up by file name in AudioCacheService's registry and written to the app-private
 * file of the same name. The answer's action ends in SAVED or ERROR and carries the same FILENAME
 * extra, so a listener can match it to its request. IntentService handles requests one after
 * another on its worker thread.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, and answers SAVED, or ERROR when there is no such map or the write fails. Started with
 * startForegroundService, so it goes to the foreground in onCreate.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The foreground call must come soon after startForegroundService, so it is made once per
        // service start here and not once per request.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
        // Starts as ERROR, so a missing map and a failed write both end in the same answer.
        String result = "ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.write(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (IOException e) {
            // answered as ERROR
        }
        Intent broadcast = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
