/*
 * Read-only queries on the audio cache, keyed by URL, plus StatusListener, the callback that
 * AudioCacheMap.setState calls with the URL and the new state.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * What the cache service answers about a URL, and the listener told of every state change.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }

    boolean hasItem(String url);

    /**
     * True once the URL's file was downloaded completely.
     */
    boolean isSaved(String url);

    /**
     * The absolute path of the URL's file in the cache directory.
     */
    String getPath(String url);

    CacheItem getItem(String url);
}
