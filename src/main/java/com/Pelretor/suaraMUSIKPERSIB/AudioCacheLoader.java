/*
 * Handles load requests on the IntentService's single worker thread, one at a time. Each request
 * it handles ends with one local broadcast whose action is a fixed prefix followed by the result
 * word.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map under that name with
 * AudioCacheService.registerCacheMap before it answers LOADED; a missing file answers
 * FILE_NOT_FOUND and a bad one ERROR. Every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
        // Stays LOADED unless reading or registering throws.
        String result = "LOADED";
        // FileNotFoundException extends IOException, so its catch has to come first for it to get
        // its own result.
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the request's extras is what echoes FILENAME and MERGE_AND_DELETE back, and
        // any other extra the request carried goes along too.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
