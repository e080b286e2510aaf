/*
 * A plain mutable record of what the cache knows about one track: its download or playback state,
 * whether its file is kept, the file name and a saved position. A fresh entry has state NONE, is
 * not pinned and has no file name.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * One entry of a cache map, keyed by the URL of its track.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;

    /**
     * Set while the file was downloaded completely and is kept (the map's saved flag).
     */
    public boolean pinned;

    /**
     * The bare name of the file inside the cache directory, or null before a download.
     */
    public String fileName;

    public int itemType;

    /**
     * The playback position kept for the track, in milliseconds.
     */
    public int savedPosition;

    /**
     * A new neutral entry, for URLs the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
