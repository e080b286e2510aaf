/*
 * Answers connectivity and storage questions from one static application Context. Three checks
 * read the active network from ConnectivityManager, and one checks free space in the app's files
 * directory. setContext must run before any check, because every method dereferences the stored
 * context and would throw NullPointerException while it is still null.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and storage checks for the cache. The callers pass no Context, so the application
 * context is held here; AudioCacheService sets it in onCreate, and so does any other component
 * that calls these checks before that service runs.
 */
public class NetworkUtils
{
    private static Context appContext;

    public static void setContext(Context context)
    {
        // Keeping the application context rather than the caller's keeps an Activity out of this
        // static field after the Activity ends.
        appContext = context.getApplicationContext();
    }

    /**
     * True while a network is connected.
     */
    public static boolean isAvailable()
    {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True while the app's storage has room, so a file on disk counts as cached.
     */
    public static boolean isCachingAllowed()
    {
        // Any usable byte counts, so this is false only when the files directory reports no usable
        // space at all.
        return appContext.getFilesDir().getUsableSpace() > 0;
    }

    /**
     * True while a network is connected that is not metered (such as Wi-Fi), so queued downloads
     * may start.
     */
    public static boolean isDownloadAllowed()
    {
        // Both must hold: the network must be connected and must not be metered. Any metered
        // network blocks downloads, cellular or not.
        return isAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    /**
     * True while the connected network is a mobile (cellular) one.
     */
    public static boolean isMobileNetwork()
    {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        // The null and connected checks come before getType, so having no active network gives
        // false instead of an exception.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static ConnectivityManager getConnectivityManager()
    {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
