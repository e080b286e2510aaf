package com.Pelretor.suaraMUSIKPERSIB;

/**
 * The status of a SHOUTcast stream: the seven fields of its server's status page (/7.html), in
 * the page's order current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate (kbit/s) and song title.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is up, 0 while it is offline. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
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
}
