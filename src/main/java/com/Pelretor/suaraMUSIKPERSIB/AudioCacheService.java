/*
 * Keeps a map from audio URLs to local files, states and saved flags inside an Android service,
 * drives downloads for it and persists it to named cache files. Requests arrive as start intents
 * or as direct calls through the binder, and the work is handed to separate downloader, loader,
 * saver and updater services. Their local broadcasts come back to four inner receivers, which
 * update the current map, the set of pending URLs and the count of active downloads. A static
 * registry keyed by file name holds maps so they can be found by name, and switching caches saves
 * the old map before the new one is selected and loaded. Change and save timestamps decide whether
 * a save is due when downloads drain and when the service is destroyed.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Manages audio cache maps
// Caches can be saved to separate files and loaded as required
public class AudioCacheService extends Service
    implements AudioCacheApi
{
    /**
     * The file name of the cache that cacheMap belongs to, where the empty string means none has
     * been selected yet. Download and cancel requests are tagged with it, and downloader
     * broadcasts carrying the same name are treated as belonging to the current cache.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight. loadFile refuses a second load for the same name, and loader
     * cancel, not-found and error broadcasts are acted on only when they name it; a LOADED
     * broadcast for the current file clears it.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaver does not start a second save for the same name, and
     * saver results are acted on only when they name it; each handled result sets it back to the
     * empty string.
     */
    private String savingFileName;

    /**
     * The saver receiver passes it to loadFile once the save in flight ends, whether it was saved,
     * cancelled or failed, and loadFile clears it when it starts that same name.
     */
    private String pendingFileName = ""; // defers file load until current save complete

    /**
     * Stamped with the wall clock on every status change reported by the map and after a load or
     * merge is applied; compared with lastSaveTimeMillis to decide whether a save is due.
     */
    private long lastChangeTimeMillis; // simplistic way to flag modifications
    /**
     * Set only when the saver reports SAVED for savingFileName, to the time that save started.
     */
    private long lastSaveTimeMillis;
    /**
     * Wall-clock time at which the save named by savingFileName was started; it is copied into
     * lastSaveTimeMillis when that save is confirmed.
     */
    private long saveStartTimeMillis;

    // URLs with downloads in progress
    private Set<String> pendingUrls;

    /**
     * Local broadcasts reach only receivers in this app's process; every status, result and error
     * this service reports goes through it, and the four inner receivers are registered on it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called back by the map after it deletes an item's file: success is announced as DELETED with
     * the URL and path, failure as an ERROR whose message is built from the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener(){
        @Override
        public final void onDeleted(String url, String path, boolean success) {
            if(success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The currently selected map. selectCache and a merge-mode LOADED replace it, onDestroy sets
     * it to null, and the public accessors fall back to default values while it is null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map by onCreate and selectCache. Each state change it hears marks
     * the cache as modified, is rebroadcast as STATUS_CHANGE with the state's enum name and the
     * URL, and is then forwarded to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            // Stamping the change here is what makes hasChangedSinceSave true, so a later
            // saveIfChanged or ONLY_IF_CHANGED request writes the map.
            lastChangeTimeMillis = System.currentTimeMillis();
            // send status messages for foreground notification
            Intent intent = new Intent();
            intent.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.STATUS", state.name());
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            // also pass on to external listener
            if(listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Receivers for the helper services' broadcasts; each is created and registered in onCreate,
     * and unregistered and cleared in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Downloads started by download() and not yet finished, cancelled or failed. Each start raises
     * it and puts the service in the foreground; each matching end lowers it, and on reaching zero
     * the map is saved if it changed and the foreground notification is removed. Example: two
     * downloads give 2, the first ending gives 1 and the notification stays, the second gives 0.
     * It is clamped at zero so an extra end event cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Used to create the notification channel and to update the progress notification in place.
     */
    private NotificationManager notificationManager;

    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent; it is consulted
     * only when not null.
     */
    private StatusListener listener;

    /**
     * Static, so it is shared by every instance in the process and outlives any one service. Keys
     * are cache file names; it is created on the first registration, and lookups made before that
     * return null.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Adds, replaces or, given a null map, removes the entry under key. A null or empty key is
     * ignored, so a cache with no file name is never registered.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap)
    {
        if (key != null && key.length() > 0)
        {
            if (audioCacheMaps == null)
            {
                // A ConcurrentHashMap lets findSavedPath iterate the values while other entries
                // are being put or removed without a ConcurrentModificationException.
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null)
            {
                if (cacheMap != null)
                {
                    audioCacheMaps.put(key, cacheMap);
                }
                else
                {
                    audioCacheMaps.remove(key);
                }
            }
        }
    }
    
    /**
     * Returns the map registered under key, or null for a null or empty key, an empty registry or
     * an unknown key.
     */
    public static AudioCacheMap findCacheMap(String key)
    {
        AudioCacheMap cacheMap = null;
        if (key != null && key.length() > 0 && audioCacheMaps != null)
        {
            cacheMap = audioCacheMaps.get(key);
        }
        return cacheMap;
    }

    /**
     * The path of url's saved copy in any registered map, or null when no map holds one whose
     * file is there.
     */
    public static String findSavedPath(String url)
    {
        // A ConcurrentHashMap has no fixed iteration order, so when several maps hold a saved copy
        // of the same URL, which of their paths comes back is not fixed. isSaved is tested first,
        // so a File is built only for saved entries.
        if (audioCacheMaps != null)
        {
            for (AudioCacheMap cacheMap : audioCacheMaps.values())
            {
                String path = cacheMap.getPath(url);
                if (cacheMap.isSaved(url) && new File(path).isFile())
                {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFileName only when a status change came after
     * the last confirmed save start; with no current file name startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if(hasChangedSinceSave())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records in the service's private preferences that filename had no cache file, under the key
     * notfound_ followed by the name; for example old.cache gives notfound_old.cache. mergeCache
     * reads that key and skips the file. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Remember it wasn't there, to avoid repeated and unnecessary checks
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null)
                {
                    prefsEd.putBoolean("notfound_" + filename, true);
                    // apply writes to disk asynchronously, so the caller on the main thread is not
                    // blocked.
                    prefsEd.apply();
                }
            }
        }
    }

    /**
     * Starts the saver service for filename unless a save under that same name is already in
     * flight; a null or empty name or a null map does nothing. The map is registered under
     * filename first, so it can be found by that name through findCacheMap while the intent
     * carries only the name. Starting a save for a different name replaces savingFileName, so
     * results for the earlier one are ignored from then on.
     */
    private void startSaver(String filename, AudioCacheMap theCacheMap)
    {
        if (filename != null && filename.length() > 0 && theCacheMap != null)
        {
            if (filename.equals(savingFileName) == false)
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, theCacheMap);
                saveIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTimeMillis = System.currentTimeMillis();
                // On Android O and later a service started from the background has to be started
                // as a foreground service; ContextCompat uses plain startService on older
                // versions.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Makes filename the current cache. With no registered map, it registers the current map under
     * filename at once (a fresh empty map unless copyContents) and loads the file in the
     * background; the LOADED broadcast later calls this again with copyContents true. With a
     * registered map, it takes over the listeners and, if asked, first copies the current map's
     * entries into it.
     */
    private void selectCache(String filename, boolean copyContents)
    {
        AudioCacheMap theCacheMap = findCacheMap(filename);
        if (theCacheMap == null)
        {
            // Without copyContents the previous cache's entries stay behind in its own map and the
            // new cache starts empty until its file loads.
            if (copyContents == false)
            {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = statusListener;
            // Registering before the load means a later selectCache or findCacheMap for this name
            // finds this map at once instead of starting another load.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            theCacheMap.deleteListener = deleteListener;
            theCacheMap.statusListener = statusListener;
            if (copyContents == true && cacheMap != null)
            {
                // A map is never merged into itself.
                if (theCacheMap != cacheMap)
                {
                    // Copy contents of the current map.
                    theCacheMap.merge(cacheMap);
                }
            }
            cacheMap = theCacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Change and save times are wall-clock milliseconds. Any status change after the start of the
     * last confirmed save counts as a modification. Example: changed at 5000, save started at 4000,
     * so true; changed at 5000, save started at 6000, so false.
     */
    private boolean hasChangedSinceSave()
    {
        return lastChangeTimeMillis > lastSaveTimeMillis;
    }

    /**
     * Each bind returns a new binder built from this instance, through which clients call the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Return the service instance
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // NetworkUtils gets the context before any download or delete checks whether a network is
        // available.
        NetworkUtils.setContext(this);
        // The directory is set on a static field of AudioCacheMap and points into the app's
        // private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance, secret lock-screen
        // visibility and disabled badge, lights and vibration keep the download notification
        // quiet; the channel id matches the one used by getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, so this replaces it only when it was
        // cleared or is the shared EMPTY map; either way the status listener is attached
        // afterwards.
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if ( downloaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.PROGRESS" );
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null )
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if ( saverReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCacheSaver.broadcast.SAVED");
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null )
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight names start as the empty string, so no saver or loader result
                // matches until a save or load has actually been started.
                savingFileName = "";
            }
        }

        if ( loaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null )
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if ( updaterReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.broadcast.CANCELLED" );
            filter.addAction( "com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null )
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper broadcast is handled while the service is
        // being torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null )
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save is requested after the saver receiver is gone, so this instance does not
        // handle its result.
        saveIfChanged();

        // The map may stay in the static registry after this service is gone, so its listeners are
        // detached to stop it calling back into this instance.
        if ( cacheMap != null )
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches start intents by action. START and SET_ITEM do nothing beyond starting the
     * service, SAVE_CACHE and LOAD_CACHE fall back to the current file name when none is given,
     * and DOWNLOAD and DELETE pass their extras to download and deleteCached. Unknown actions are
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START") == true)
        {

        }
        else if (action.equals("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.SAVE_CACHE") == true)
        {
            String filename = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
            // With no name given and no current file, filename stays null or empty and saveCache
            // then does nothing.
            if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves unless the same file
            // is already being saved; with it set, the save happens only after a status change
            // newer than the last confirmed save start.
            if ( onlyIfChanged == false || hasChangedSinceSave() == true )
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.LOAD_CACHE") == true)
        {
            String filename = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
            if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            // The loader receiver applies a normal LOADED only for the current file, so loading
            // another name this way starts the loader but does not change the selected cache.
            loadFile(filename);
        }
        else if (action.equals("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.SET_ITEM") == true)
        {

        }
        else if (action.equals("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD") == true)
        {
            String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT");

            download(url, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE") == true)
        {
            String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI");

            deleteCached(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Runs when one of the AudioCacheUpdaters finishes running
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles the updater service started for downloads tagged with another cache file. SAVED
         * broadcasts the download and fires any auto-play intent, which arrives here because the
         * downloader's extras were copied into the update request. A URL still in the pending set
         * is removed and ends one active download; CANCELLED and ERROR do only that release.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.KEY");
                if ( url != null && url.length() > 0 )
                {
                    String path = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    // The downloader receiver leaves a URL pending when neither the current file
                    // name nor the current map matched its DOWNLOADED event, so this is where such
                    // a download stops counting.
                    if (isPending(url))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Pre-decrement: the count drops before the test; at zero the map is saved
                        // if it changed and the foreground state ends, removing the notification.
                        if(--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); //false if you want to keep the notification visible
                        }
                    }
                    else
                    {
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.KEY");
                if ( url != null && url.length() > 0 && isPending(url) )
                {
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if(pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    if(--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); //false if you want to keep the notification visible
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.KEY");
                if ( url != null && url.length() > 0 && isPending(url) )
                {
                    if(pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if(pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }
                    if(--activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); //false if you want to keep the notification visible
                    }
                }
            }
        }
    }

    // Runs when FileDownloader is making some announcement
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Applies FileDownloader broadcasts. An event changes the current map when it is tagged
         * with the current file name or when the map already holds the URL; the tag is the name
         * that download() and cancelDownload() attached to their requests. Every branch ignores a
         * null or empty URL.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            // The URL joins the pending set here, so a download seen only through this broadcast
            // still counts as pending for the end events; activeDownloads is not raised, and the
            // clamp at zero absorbs the later extra decrement.
            if ("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI");
                if ( url != null && url.length() > 0 )
                {
                    if(isCurrentFile || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH");
                        // Set downloading state
                        cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);

                        addPendingUrl(url);
                        Intent result = new Intent();
                        result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADING");
                        result.addCategory( Intent.CATEGORY_DEFAULT );
                        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", url);
                        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(result);
                    }
                }
            }
            // Marks the URL saved and DOWNLOADED in the current map, fires the auto-play intent,
            // releases the pending entry and broadcasts DOWNLOADED. When tagged with the current
            // file it counts as ending an active download even if it was not pending; otherwise
            // only a pending URL does.
            if ("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI");
                if ( url != null && url.length() > 0 )
                {
                    if(isCurrentFile || cacheMap.hasItem(url)) {
                        // Download has completed
                        String path = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH");
                        // Save audio file loaded flag
                        cacheMap.setSaved(url, true);
                        // Set downloaded state
                        cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // Computed before the pending entry is removed, and reused after the
                        // broadcast to decide whether the counter drops.
                        boolean isPending = isCurrentFile || isPending(url);
                        if (isPending) {
                            if(pendingUrls != null)
                            {
                                pendingUrls.remove(url);
                                if(pendingUrls.isEmpty())
                                {
                                    pendingUrls = null;
                                }
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (isPending) {
                            if(--activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); //false if you want to keep the notification visible
                            }
                        }
                    }
                    // A download tagged with another cache name is also written into that cache's
                    // saved file by the updater service, which gets every extra of this broadcast
                    // plus the name, key and path. When the current map also holds the URL, both
                    // the current map and the other file are updated.
                    if (!isCurrentFile) {
                        // Not for the current cache. Update the saved version.
                        String path = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0
                                && path != null && path.length() > 0
                                && url != null && url.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if  ( intent != null )
                            {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.KEY", url);
                            updateIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                     }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI");
                if ( url != null && url.length() > 0 )
                {
                    if(isCurrentFile || cacheMap.hasItem(url)) {
                        long dlSize = intent.getLongExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH");
                        String fileTitle = "";
                        if (path != null) {
                            // The title is the part after the last slash, or after the last
                            // backslash when there is no slash: /files/audio_cache/a.mp3 gives
                            // a.mp3, and a path with neither is used whole.
                            int offset = path.lastIndexOf('/');
                            if (offset < 0) {
                                offset = path.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                fileTitle = path.substring(offset + 1);
                            } else {
                                fileTitle = path;
                            }
                        }
                        // setProgress takes ints, so the byte counts are cast. The notification id
                        // is the one passed to startForeground, so this updates the foreground
                        // notification in place instead of adding another.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileTitle)
                            .setProgress((int) totalSize, (int) dlSize, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI");
                if ( url != null && url.length() > 0 )
                {
                    // Only the state change depends on the current map holding the URL; the
                    // pending release below runs in either case.
                    if(isCurrentFile || cacheMap.hasItem(url)) {
                        // Set cancelled state
                        cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
                    }
                    // A download begun for another cache ends here too, so it is released.
                    boolean isPending = isCurrentFile || isPending(url);
                    if (isPending) {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        if(--activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); //false if you want to keep the notification visible
                        }
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI");
                if ( url != null && url.length() > 0 )
                {
                    // A non-empty message from the downloader is passed on with the URL; otherwise
                    // a generic error with an empty FILE extra is sent.
                    if(isCurrentFile || cacheMap.hasItem(url)) {
                        cacheMap.setState(url, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent result = new Intent();
                            result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
                            result.addCategory( Intent.CATEGORY_DEFAULT );
                            result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE", errorMessage);
                            result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILE", url);
                            broadcastManager.sendBroadcast(result);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same counting rule as for DOWNLOADED: events for the current cache always
                    // count as ending a pending download, and one begun for another cache is
                    // released as well.
                    boolean isPending = isCurrentFile || isPending(url);
                    if (isPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); //false if you want to keep the notification visible
                        }
                    }
                 }
            }
        }
    }

    /**
     * Accepts saver results only for the save in flight, so a result for an earlier name that has
     * been superseded is ignored. Each handled result clears savingFileName and starts any
     * deferred load. Only SAVED moves lastSaveTimeMillis, so after a cancel or error the cache
     * still counts as changed and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Save time for persistence mechanism: when the save started, so changes made
                    // while it ran still count as unsaved
                    lastSaveTimeMillis = saveStartTimeMillis;

                    Intent result = new Intent();
                    result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.SAVED");
                    result.addCategory( Intent.CATEGORY_DEFAULT );
                    result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(result);

                    savingFileName = "";

                    boolean otherPending = !(pendingFileName == null || pendingFileName.length() == 0);
                    if (otherPending) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    boolean otherPending = !(pendingFileName == null || pendingFileName.length() == 0);
                    if (otherPending) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    boolean otherPending = !(pendingFileName == null || pendingFileName.length() == 0);
                    if (otherPending) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Two modes, chosen by MERGE_AND_DELETE. In merge mode a map registered under another file
     * name takes in the current entries, becomes current under the current name, and its source
     * file is deleted and remembered as absent, with the change stamp set so the merged map is due
     * for a save. In normal mode only a LOADED for the current file is applied, and cancel,
     * not-found and error are reported only for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean inUse = false;
                        if (fileName != null && fileName.length() > 0) {
                            if (fileName.equals(currentFileName) == false) {
                                // Nothing is merged and no LOADED is sent unless a map is
                                // registered under fileName.
                                AudioCacheMap srcMap = findCacheMap(fileName);
                                if (srcMap != null) {
                                    srcMap.deleteListener = deleteListener;
                                    srcMap.statusListener = statusListener;
                                    AudioCacheMap destMap = cacheMap;
                                    if (srcMap != destMap && destMap != null) {
                                        // The current entries are copied into the loaded map,
                                        // which then replaces the current map as the selected one.
                                        srcMap.merge(destMap);
                                    }
                                    // Make the merged one the currently selected one.
                                    cacheMap = srcMap;
                                    // Re-registering under the current name replaces the previous
                                    // current map in the registry; with no current name
                                    // registerCacheMap ignores the call.
                                    registerCacheMap(currentFileName, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, which is where the merged cache file is
                                    // deleted from.
                                    File cacheFile = getFileStreamPath(fileName);
                                    String sPath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists() == true) {
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                            }
                                        }
                                        ).execute(sPath);
                                    }
                                    // Remember it wasn't there, to avoid repeated and unnecessary checks
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0
                                        && audioCacheMaps != null) {
                                        // The merged map stays reachable only under the current
                                        // name, so the source name can no longer be found through
                                        // findCacheMap.
                                        audioCacheMaps.remove(fileName);
                                    }
                                    inUse = true;
                                }
                            }
                        }

                        if (inUse == true)
                        {
                            lastChangeTimeMillis = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Takes over the map now registered under this name and, when that is a
                        // different object from the current map, copies the current entries into
                        // it, so items added while the load ran are kept.
                        selectCache(fileName, true);
                        // A deferred request for this same file is satisfied by this load, so it
                        // is cleared.
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTimeMillis = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In merge mode a missing file is remembered so mergeCache stops asking for
                    // it. In normal mode the empty map registered by selectCache stays in use, and
                    // an error is reported only for the load in flight.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.Pelretor.suaraMUSIKPERSIB.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are not reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * These accessors read the current map and fall back to false, an empty string or
     * CacheItem.empty() when no map is present, as after onDestroy.
     */
    @Override
    public final boolean hasItem(String url) {
        if ( cacheMap != null )
        {
            return cacheMap.hasItem(url);
        }
        return false;
    }

    @Override
    public final boolean isSaved(String url) {
        if ( cacheMap != null )
        {
            return cacheMap.isSaved(url);
        }
        return false;
    }

    @Override
    public final String getPath(String url) {
        if ( cacheMap != null )
        {
            return cacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String url) {
        if ( cacheMap != null )
        {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();

    }

    /**
     * Asks the loader to read another cache file in merge mode, skipping the current file and any
     * name recorded as absent. The result arrives as a LOADED or FILE_NOT_FOUND broadcast with
     * MERGE_AND_DELETE set. newFileName must not be null; an empty name does nothing.
     */
    public final void mergeCache(String newFileName) {
        if ( newFileName.length() > 0 )
        {
            // Have we remembered there's no such file? If so don't bother trying again.
            boolean notFound = (newFileName.length() > 0 && getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + newFileName, false));
            if (!notFound && newFileName.equals(currentFileName) == false) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME", newFileName);
                // Load it in "merge" mode to avoid messing with the currently selected one.
                loadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Makes newFileName the current cache. With a current file, the old map is registered under
     * its name and a save is started before the new cache is selected; with no current file yet,
     * the entries gathered so far are carried into the new cache. newFileName must not be null, an
     * empty name does nothing, and the current name returns at once.
     */
    public final void switchCache(String newFileName) {
        if ( newFileName.length() > 0 )
        {
            if ( cacheMap != null )
            {
                if (newFileName.equals(currentFileName))
                {
                    // Easy, that one's already loaded
                    return;
                }

                if ( currentFileName != null && currentFileName.length() > 0 )
                {
                    // Ensure older one is saved off
                    registerCacheMap( currentFileName, cacheMap );
                    saveCache(currentFileName);
                }
                else
                {
                    selectCache(newFileName, true);
                    return;
                }
            }
            // Example: going from a to an unregistered b, a's map is saved and kept under a, while
            // b starts with an empty map and is loaded; switching back to a reuses a's registered
            // map without loading.
            selectCache(newFileName, false);
        }
    }

    /**
     * Starts the loader for newFileName unless that name is already loading; a null or empty name
     * does nothing. The LOADED result is applied only if the name is current by the time it
     * arrives.
     */
    final void loadFile(String newFileName)
    {
        if ( newFileName != null && newFileName.length() > 0 && newFileName.equals(loadingFileName) == false )
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME", newFileName);
            loadingFileName = newFileName;
            startService(loadIntent);

            // Starting the deferred file here satisfies the deferral, so it is cleared.
            if ((pendingFileName != null && pendingFileName.equals(newFileName)))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Saves the current map under filename, whichever file that map was loaded from.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The set is created on first use, and the receivers set it back to null once the last URL
     * leaves it, which is why isPending tests for null. Adding a URL already present changes
     * nothing.
     */
    private void addPendingUrl(String urlString)
    {
        if(pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(urlString);
    }

    /**
     * A null url or a null set gives false.
     */
    final boolean isPending(String url)
    {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Announces a finished download, with its URL and local path, to local receivers.
     */
    final void broadcastDownloaded(String url, String path) {

        Intent result = new Intent();
        result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADED");
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", url);
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sent after the file behind a URL was deleted, either by the map's delete listener or by the
     * deleteCached callback.
     */
    final void broadcastDeleted(String url, String path) {

        Intent result = new Intent();
        result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DELETED");
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", url);
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Sent once a loaded or merged cache is in use; carries the file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent result = new Intent();
        result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.LOADED");
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Shared by cancelled loads and cancelled saves; receivers tell them apart only by the file
     * name it carries.
     */
    final void broadcastCancelled(String fileName) {
        Intent result = new Intent();
        result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.CANCELLED");
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Error with a message and the URL or file it concerns.
     */
    final void broadcastErrorFor(String file, String sMessage)
    {
        Intent result = new Intent();
        result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE", sMessage);
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILE", file);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when the helper gave no detail.
     */
    final void broadcastError()
    {
        Intent result = new Intent();
        result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FILE", "");
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The setters act on the current map and do nothing while there is none.
     */
    public final void setState(String url, CacheItem.CacheState state)
    {
        if ( cacheMap != null ) {
            cacheMap.setState(url, state);
        }
    }

    public final void setItemType(String url, int itemType)
    {
        if ( cacheMap != null ) {
            cacheMap.setItemType(url, itemType);
        }
    }

    public final void setSaved(String url, boolean saved)
    {
        if ( cacheMap != null ) {
            cacheMap.setSaved(url, saved);
        }
    }

    /**
     * Sets the playback position kept for the URL, in milliseconds.
     */
    public final void setSavedPosition(String url, int position)
    {
        if ( cacheMap != null ) {
            cacheMap.setSavedPosition(url, position);
        }
    }

    /**
     * The absolute path of a file name in the cache directory.
     */
    public final String getCacheFilePath(String fileName)
    {
        // Without a current map the result is an empty string rather than a path.
        if ( cacheMap != null ) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request carries the current file name so
     * the downloader's CANCELLED broadcast is matched to this cache, and the pending entry and
     * counter are released when that broadcast is handled.
     */
    public final void cancelDownload(String url)
    {
        if ( cacheMap != null && url != null && url.length() > 0 ) {
            CacheItem.CacheState state = cacheMap.getState(url);
            if( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING )
            {
                // Ask FileDownloader to cancel the download
                Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", url);
                intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * A plain download with no overwrite and no auto-play.
     */
    public final boolean queueDownload(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Returns true if the URL is already pending, already saved with its file present, or queued
     * now. Returns false for a null or empty URL, or when no network is available. The foreground
     * notification is posted and the counter incremented only when the downloader is started. A
     * file already in the cache fires autoPlayIntent at once when autoPlay is set.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if ( isPending(url) ) {
            // Already downloading
            return true;
        }

        if ( cacheMap != null && url != null && url.length() > 0 )
        {
            final boolean wantAutoPlay = autoPlay;

            // overwrite only decides whether this saved-copy shortcut is skipped; the request sent
            // to the downloader carries OVERWRITE false either way.
            if (overwrite == false && cacheMap.isSaved(url) == true) {
                String sPathTo = cacheMap.getPath(url);
                File locFile = new File(sPathTo);
                if (locFile != null && locFile.exists() == true) {
                    // Check that the file really is present, then set the state
                    cacheMap.setState(url, CacheItem.CacheState.READY);

                    Intent result = new Intent();
                    result.setAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ALREADY_IN_CACHE");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", url);
                    result.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH", sPathTo);
                    broadcastManager.sendBroadcast(result);
                    if (wantAutoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException exc) {
                        }
                    }
                    return true;
                }
            }

            // Without a network nothing is queued and false is returned, leaving the item's state
            // as it was.
            if (NetworkUtils.isAvailable())
            {
                // show the "in progress" notification
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each start here is balanced by one decrement, when its DOWNLOADED, CANCELLED or
                // ERROR broadcast or the updater's result is handled.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // Set the state
                cacheMap.setState(url, CacheItem.CacheState.QUEUED);

                // mkdirs creates the cache directory if it is missing, and the file name is
                // assigned before getPath is read for the request.
                new File(cacheMap.getDirectory()).mkdirs();
                String fileName = cacheMap.makeFileName(url);
                cacheMap.setFileName(url, fileName);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", url);
                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", wantAutoPlay);
                // The current file name lets the receivers route the result to the right cache
                // even if the cache is switched while the download runs.
                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                {
                    downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.OVERWRITE", false);
                // text/html is listed as unacceptable alongside the audio Accept header.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.Pelretor.suaraMUSIKPERSIB.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // From here on isPending returns true for the URL, so a repeated call returns at
                // the first check instead of starting a second download.
                addPendingUrl(url);

                return true;
            }
        }
        return false;
    }

    /**
     * Removes the local copy of a saved URL. Returns false with no map, a null or empty URL, no
     * network reported by NetworkUtils, or an item that is not saved. Otherwise it returns true,
     * including when the path is empty or the file is already gone; a missing file marks the item
     * unsaved and READY at once, and an existing one is deleted in the background.
     */
    public final boolean deleteCached(String url)
    {
        if (cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isAvailable())
        {
            if ( cacheMap.isSaved(url) )
            {
                final String path = cacheMap.getPath(url);
                if (path != null && path.length() > 0)
                {
                    final String sUrl = url;
                    final String sPath = path;
                    final AudioCacheMap sCacheMap = cacheMap;
                    File locFile = new File(sPath);
                    if (locFile != null && locFile.exists() == true)
                    {
                        // The callback runs after the delete finishes and updates the map the
                        // file was deleted from, even after a switch or once the service is gone.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                        {
                            @Override
                            public final void onComplete(boolean success)
                            {
                                if (success)
                                {
                                    // No longer saved
                                    sCacheMap.setSaved(sUrl, false);
                                    // Reset status to Ready
                                    sCacheMap.setState(sUrl, CacheItem.CacheState.READY);

                                    broadcastDeleted(sUrl, sPath);
                                }
                                else
                                {
                                    // No change to state
                                    broadcastErrorFor(sUrl, getString(R.string.unable_to_delete_file, sPath));
                                }
                            }
                        }
                        ).execute(sPath);
                        return true;
                    }
                    // OK, it's already been manually removed.
                    // No longer saved
                    cacheMap.setSaved(sUrl, false);
                    // Tell the world
                    cacheMap.setState(sUrl, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * One builder is created lazily and reused, so values set by one caller, such as progress or
     * content text, stay on it for the next build unless set again. The channel id matches the
     * channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder builder;
        // Lazy creation
        builder = notificationBuilder;
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
            notificationBuilder = builder;
        }
        return builder;
    }

    /**
     * Held for getNotificationBuilder; null until its first call.
     */
    private NotificationCompat.Builder notificationBuilder;
}
