/*
 * Records a finished download in a cache map other than the one the caller is working on, then
 * saves that map to disk. It prefers the live map registered with AudioCacheService, so the change
 * reaches memory as well as the file. Without such a map it works on a copy read from the file, or
 * on a new map. The reply copies every request extra, so the sender can tell which track and which
 * autoplay intent it answers.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one. The map registered under that name is used if there is one,
 * else the file is read (or a new map begun when there is no file); the map is then written back.
 * Answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started with startForegroundService, so it goes to the foreground in onCreate.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.KEY");
        String path = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PATH");
        // Resolved in the app's private files directory; the same File is used both to read the
        // map and to write it back.
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            // Only the last path segment is kept, because the map stores bare names inside the
            // cache directory; for example, a PATH of /x/cache/abc.mp3 stores abc.mp3.
            cacheMap.setFileName(url, new File(path).getName());
            cacheMap.setSaved(url, true);
            cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra back lets the receiver act on AUTOPLAY and AUTOPLAY_INTENT without
        // keeping its own record of the request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
