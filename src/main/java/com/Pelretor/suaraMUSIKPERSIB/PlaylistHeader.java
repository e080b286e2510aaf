/*
 * Moves a playlist's header fields three ways: copyHeader copies them from one header to another,
 * writeHeader puts them into a JSONObject, and readHeader takes them back out. Writing and reading
 * use each field's own name as its key. The enums go out as name() and come back through valueOf,
 * so a header that is written and then read gives the same values. copyHeader shares the Strings
 * and enums it copies, which is harmless because both are immutable.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields a playlist carries besides its tracks. Playlist and Playlist.PlaylistExpander both
 * have them under the same names: the managers copy them from the playlist they expand into the
 * expander, and the expander hands them all on to the playlist it builds. A saved playlist file
 * keeps them under the same names.
 */
abstract class PlaylistHeader {
    /** The playlist's identity: its screen's "Audio5345NN/playlist_..." string. */
    public String id;
    /** The playlist's title. */
    public String name;
    /** Asset sub-folder; null or empty means an asset track's uri is its path in the assets. */
    public String folder;
    /** Class name of the screen the playlist belongs to. */
    public String ownerClassName;
    /**
     * May be null; writeHeader then leaves the key out, and readHeader gives null back.
     */
    public Playlist.PlaylistOrigin origin;
    /**
     * The two modes start at SEQUENTIAL and OFF, and readHeader keeps the current value when its
     * key is absent.
     */
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public String description;
    public String author;
    public String version;
    public String date;
    public String genre;
    public String homepage;
    public String imageUrl;
    public String language;
    public String filter;
    public String baseUrl;
    public String userAgent;
    public String mirrorUrl;
    public String cacheDir;
    public String baseDir;
    public String extras;
    public String extraRoot;

    /**
     * Copies every field, nulls included, so the target ends up with exactly the source's header.
     * A field added to the class must also be added here, in writeHeader and in readHeader, or it
     * is lost on the way through an expander or a saved file.
     */
    void copyHeader(PlaylistHeader from) {
        id = from.id;
        name = from.name;
        folder = from.folder;
        ownerClassName = from.ownerClassName;
        origin = from.origin;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        description = from.description;
        author = from.author;
        version = from.version;
        date = from.date;
        genre = from.genre;
        homepage = from.homepage;
        imageUrl = from.imageUrl;
        language = from.language;
        filter = from.filter;
        baseUrl = from.baseUrl;
        userAgent = from.userAgent;
        mirrorUrl = from.mirrorUrl;
        cacheDir = from.cacheDir;
        baseDir = from.baseDir;
        extras = from.extras;
        extraRoot = from.extraRoot;
    }

    /** Writes the fields that are set; a null value leaves its key out. */
    void writeHeader(JSONObject json) throws JSONException {
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("origin", origin == null ? null : origin.name());
        // The modes are always written, by name, which is the exact text that readHeader's valueOf
        // needs.
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("description", description);
        json.put("author", author);
        json.put("version", version);
        json.put("date", date);
        json.put("genre", genre);
        json.put("homepage", homepage);
        json.put("imageUrl", imageUrl);
        json.put("language", language);
        json.put("filter", filter);
        json.put("baseUrl", baseUrl);
        json.put("userAgent", userAgent);
        json.put("mirrorUrl", mirrorUrl);
        json.put("cacheDir", cacheDir);
        json.put("baseDir", baseDir);
        json.put("extras", extras);
        json.put("extraRoot", extraRoot);
    }

    /** Reads what writeHeader wrote; a missing key gives null, or the default mode. */
    void readHeader(JSONObject json) {
        // Every field is assigned, so a key missing from the file clears what the object held
        // before; only the two modes are kept.
        id = text(json, "id");
        name = text(json, "name");
        folder = text(json, "folder");
        ownerClassName = text(json, "ownerClassName");
        // valueOf throws IllegalArgumentException for a name that is not a PlaylistOrigin
        // constant, so a file written before a constant was renamed cannot be read.
        origin = json.isNull("origin") ? null : Playlist.PlaylistOrigin.valueOf(json.optString("origin"));
        // The fallback is the field's current value, so on a fresh object a missing key gives
        // SEQUENTIAL; an unknown name throws, as it does for origin.
        shuffleMode = Playlist.ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = Playlist.RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        description = text(json, "description");
        author = text(json, "author");
        version = text(json, "version");
        date = text(json, "date");
        genre = text(json, "genre");
        homepage = text(json, "homepage");
        imageUrl = text(json, "imageUrl");
        language = text(json, "language");
        filter = text(json, "filter");
        baseUrl = text(json, "baseUrl");
        userAgent = text(json, "userAgent");
        mirrorUrl = text(json, "mirrorUrl");
        cacheDir = text(json, "cacheDir");
        baseDir = text(json, "baseDir");
        extras = text(json, "extras");
        extraRoot = text(json, "extraRoot");
    }

    /**
     * isNull is true both for a missing key and for a JSON null. Any other value comes back as
     * text, so a number 3 gives "3".
     */
    static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
