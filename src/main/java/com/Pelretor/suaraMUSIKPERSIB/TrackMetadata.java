/*
 * Value object filled once from a MediaMetadataRetriever: from asks for four keys, tag turns each
 * missing key into "", and hasInfo tests whether any of them came back.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: title, artist, album and year, each "" when the file has no such
 * tag, never null.
 */
final class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tags a retriever reports for the file it was given.
     */
    static TrackMetadata from(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source; StreamInfoTask sets it before calling
        // this method.
        return new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a key the file lacks; turning that into "" keeps the
        // fields non-null for hasInfo's length checks.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * True when the file has at least one of the four tags.
     */
    boolean hasInfo() {
        // A file tagged only with year "1999" still counts; all four empty gives false.
        return title.length() > 0 || artist.length() > 0 || album.length() > 0 || year.length() > 0;
    }

    /**
     * The getters return the same values as the package-visible fields.
     */
    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
