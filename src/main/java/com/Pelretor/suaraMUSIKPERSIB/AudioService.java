package com.Pelretor.suaraMUSIKPERSIB;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {
    /** Sent by name in STATE_CHANGED broadcasts, which receivers read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The playlist a manager loaded last. The manager hands it over on its worker thread before
     * it broadcasts PLAYLIST_LOADED, so a service waiting for that broadcast finds it here.
     */
    static volatile Playlist loadedPlaylist;
    /**
     * The playlist a manager expanded last, as it was before expansion: it names the playlist
     * (id and modes) whose tracks have just been rebuilt.
     */
    static volatile Playlist expandedPlaylist;

    /** Called by the playlist managers on their worker thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by the playlist managers on their worker thread. */
    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
