/*
 * Immutable value built once, either by ShoutcastInfoTask from a parsed status line or as the
 * shared empty instance. The six counts are package-visible final ints read directly; the three
 * strings are reached through getters.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * The status of a SHOUTcast stream: the seven fields of its server's status page (/7.html), in
 * the page's order current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate (kbit/s) and song title; and the station's name and description, which the
 * stream itself sends in its icy-name and icy-description headers.
 */
final class ShoutcastMetadata {
    /**
     * All counts are zero and all strings are "". A real status could hold the same values, so
     * only == with empty() tells "no status" apart.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "", "", "");

    final int currentListeners;
    /** 1 while the stream is up, 0 while it is offline. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /**
     * Passed on unchanged from the sixth field of the status line.
     */
    final int bitrate;
    private final String songTitle;
    private final String name;
    private final String description;

    /**
     * Stores the arguments as given; the getters' "never null" holds only because callers pass
     * non-null strings, as ShoutcastInfoTask and EMPTY do.
     */
    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle, String name, String description) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        this.name = name;
        this.description = description;
    }

    /**
     * "No status": always the same instance, so callers test for it with ==.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing, as the status page gives it; "" when it gives none, never null.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The station's name; "" when the stream gives none, never null.
     */
    String getName() {
        return name;
    }

    /**
     * The station's description; "" when the stream gives none, never null.
     */
    String getDescription() {
        return description;
    }
}
