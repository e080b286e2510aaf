/*
 * Holds one playlist track and the type that decides how it is played, cached and shared. Identity
 * rests on the uri alone, so two items with different titles but the same uri are the same track,
 * and an item with a null uri matches nothing. Parceling writes the seven fields in a fixed order,
 * which createFromParcel reads back in the same order, with the type sent by its enum name.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in Bundles and Intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, written in the track-type arrays and the playlist files as the plain
     * words asset, remote, live and playlist.
     */
    public enum TrackType {
        /** A file under src/main/assets, opened at folder + "/" + uri (uri alone without folder). */
        ASSET,
        /** A file fetched by its URL. */
        REMOTE,
        /** A SHOUTcast live stream URL. */
        LIVE,
        /** The URL of a remote playlist file; expanding puts its tracks in its place. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type a track-type word names; IllegalArgumentException for any other word. */
        static TrackType parse(String word) {
            // Trimming and upper-casing make " Remote " and "remote" both give REMOTE. Locale.US
            // keeps the mapping steady under locales with other case rules, such as the Turkish
            // dotted i.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        /** The word this type is written as. */
        String word() {
            return name().toLowerCase(Locale.US);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings must be read in the order writeToParcel wrote them (uri,
            // title, description); type starts as null and is filled in last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // Uses valueOf on the enum name rather than parse, because writeToParcel writes name()
            // and not the lower-case word.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Built with a null uri, so isSameAs on it is false for every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared placeholder for "no current item"; it is the same track as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are the same track; null-safe on both sides. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null even if b is null too, so two missing items never count as the same
        // track.
        return a != null && a.isSameAs(b);
    }

    /** The same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** A file bundled in the assets. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which the cache can download. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /** A track whose URL is worth appending when it is shared: a remote file or a live stream. */
    public boolean isShareable() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null type is written as a null string, which lets createFromParcel leave type null.
        out.writeString(type == null ? null : type.name());
    }
}
