/*
 * Holds cache entries by URL in insertion order and saves them as a versioned binary file. Setters
 * create a missing entry on first use, while getters never create one and fall back to
 * CacheItem.empty(). After the version and the count, each entry is stored as URL, file name,
 * pinned flag, state name, item type and saved position. Only setState notifies statusListener,
 * and it does so outside the lock.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URL to CacheItem map of one cache file, and the one format of that file, which
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater all read and write through read and
 * write. Access is synchronized: the saver and the updater use a map on their worker threads
 * while the service changes it on the main thread.
 */
public class AudioCacheMap
{
    /**
     * Tells of a cached file deleted on the map's behalf.
     */
    interface DeleteListener
    {
        void onDeleted(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * read rejects a file that starts with any other value, so a change to the layout must change
     * this number.
     */
    private static final int FILE_VERSION = 1;

    /**
     * The folder of every cached file; AudioCacheService sets it in onCreate.
     */
    static String directory = "";

    DeleteListener deleteListener;
    /**
     * setState reads this once into a local, so it cannot become null between the check and the
     * call.
     */
    AudioCacheApi.StatusListener statusListener;

    /**
     * Insertion order makes write save entries in the order they were first added, and read
     * restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads a cache file written by write. A missing file throws FileNotFoundException, a bad one
     * IOException. A download cannot outlive the process, so a DOWNLOADING entry reads as QUEUED.
     */
    static AudioCacheMap read(File file) throws IOException
    {
        // A missing file throws FileNotFoundException here, before the try, so there is nothing to
        // close.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + file);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less gives an empty map, and a count larger than the number of
            // stored entries ends in EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                String fileName = in.readUTF();
                // An empty name means no file, the reverse of how write stores null.
                item.fileName = fileName.length() > 0 ? fileName : null;
                item.pinned = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.itemType = in.readInt();
                item.savedPosition = in.readInt();
                map.items.put(url, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file: " + file, e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to a temporary file beside file, then renames it over file, so a reader never
     * sees half a file.
     */
    void write(File file) throws IOException
    {
        // The temporary file is made in the same folder as the target, so the rename stays on one
        // file system.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // The lock covers only the serialization, not the creation of the temporary file or
            // the rename.
            synchronized (this) {
                out.writeInt(FILE_VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    // writeUTF cannot take null, so a missing name is written as an empty string.
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeBoolean(item.pinned);
                    // States are stored by name, so reordering the CacheState constants keeps old
                    // files readable, but renaming one does not.
                    out.writeUTF(item.state.name());
                    out.writeInt(item.itemType);
                    out.writeInt(item.savedPosition);
                }
            }
        } finally {
            out.close();
        }
        // When the rename fails, the temporary file is deleted and the target is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    public synchronized boolean hasItem(String url)
    {
        return items.containsKey(url);
    }

    /**
     * The entry for url, or CacheItem.empty() when the map has none.
     */
    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url)
    {
        return getItem(url).state;
    }

    /**
     * Creates the entry for an unknown url, then tells statusListener.
     */
    public void setState(String url, CacheItem.CacheState state)
    {
        // The listener is called after the lock is released, so it never runs while this map's
        // lock is held.
        synchronized (this) {
            entry(url).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized boolean isSaved(String url)
    {
        return getItem(url).pinned;
    }

    public synchronized void setSaved(String url, boolean saved)
    {
        entry(url).pinned = saved;
    }

    public synchronized void setItemType(String url, int itemType)
    {
        entry(url).itemType = itemType;
    }

    public synchronized void setSavedPosition(String url, int position)
    {
        entry(url).savedPosition = position;
    }

    public synchronized void setFileName(String url, String fileName)
    {
        entry(url).fileName = fileName;
    }

    /**
     * The absolute path of url's file, or "" while it has no file name.
     */
    public synchronized String getPath(String url)
    {
        String fileName = getItem(url).fileName;
        return fileName != null ? new File(directory, fileName).getPath() : "";
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * The same name for the same url: its hash, then the last part of its path.
     * Example: "http://host/audio/a b.wav" gives "1f2e3d4c_a_b.wav".
     */
    public String makeFileName(String url)
    {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        // A negative hash prints as eight hex digits with no minus sign. Every character except
        // letters, digits, dot, underscore and hyphen becomes an underscore.
        return Integer.toHexString(url.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Copies every entry of other into this map; an entry for the same URL is replaced.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // Each lock is taken on its own, other's to copy and then this map's to merge, so two maps
        // merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // A URL already present keeps its place. The CacheItem objects are shared, not copied,
            // so a setter on either map changes both.
            items.putAll(copy);
        }
    }

    /**
     * Callers hold this map's lock. An unknown URL gets a new CacheItem with default values,
     * stored under that URL.
     */
    private CacheItem entry(String url)
    {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }
}
