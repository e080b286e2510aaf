/*
 * Owns one MediaPlayer and a Playlist, and moves between Preparing, Playing, Paused and Stopped in
 * response to start commands and player callbacks. Every state change goes through setState, which
 * copies it into the playlist, broadcasts it, runs the once-a-second position ticker while
 * playing, and moves the service into or out of the foreground. A track is opened from the assets,
 * from a saved file in the owning screen's cache map, or streamed from its URL. When PLAY names a
 * playlist the service does not hold, it registers a receiver for the manager's broadcasts and
 * takes the playlist from the static loadedPlaylist handoff.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists on a MediaPlayer. The screens bind it to read its state and start
 * it with the PLAY, PAUSE, STOP, NEXT and PREV actions; it tells them what happens through local
 * broadcasts. Positions and durations are in milliseconds, -1 when unknown. The playlist it holds
 * may be the screen's own object: the current index and playback state live in it.
 */
public class AudioService extends Service {
    /** Sent by name in STATE_CHANGED broadcasts, which receivers read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Screens get these strings through the get...Action methods, so changing a value here also
     * changes what they send.
     */
    private static final String ACTION_PLAY = "com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Pelretor.suaraMUSIKPERSIB.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Pelretor.suaraMUSIKPERSIB.audio.action.STOP";
    private static final String ACTION_NEXT = "com.Pelretor.suaraMUSIKPERSIB.audio.action.NEXT";
    private static final String ACTION_PREV = "com.Pelretor.suaraMUSIKPERSIB.audio.action.PREV";
    private static final String EXTRA = "com.Pelretor.suaraMUSIKPERSIB.extra.";
    private static final String BROADCAST = "com.Pelretor.suaraMUSIKPERSIB.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Failures in a row after which a track that fails is not followed by the next one. */
    private static final int MAX_ERRORS = 3;

    /**
     * Playback failures in a row; a track that starts clears it. The screens set it to 0 before
     * each command, so every command gets MAX_ERRORS tries before auto-advance stops.
     */
    public int errorCount;

    /**
     * Bound to the main looper, where onStartCommand also runs, so the ticker reads state on the
     * same thread that changes it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next release. getDuration, getPosition and seekTo check
     * it because a player cannot report or seek before it is prepared.
     */
    private boolean prepared;
    /**
     * Set in prepare when a track has no saved cache file and plays from its URL; release clears
     * it.
     */
    private boolean streaming;
    /** Where the next prepare of currentItem starts: set by seekTo while no track is prepared. */
    private int startPosition;
    private String nowPlayingText = "";

    /** A PLAY for a playlist this service does not hold waits here for its manager's load. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver loadReceiver;
    /** Set by such a PLAY; false means the loaded playlist is not started on its own. */
    private boolean autoStart;

    /** Sends POSITION_CHANGED once a second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself on the first tick after leaving Playing. Because setState also
            // removes it before reposting, at most one copy is ever queued.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The playlist a manager loaded last. The manager hands it over on its worker thread before
     * it broadcasts PLAYLIST_LOADED, so a service waiting for that broadcast finds it here.
     */
    static volatile Playlist loadedPlaylist;
    /** The playlist a manager expanded last, with its tracks rebuilt. */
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
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on. Creating the same id again on a later create
        // updates the existing channel rather than adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // A PLAY without PLAYLIST_ID, or one naming the playlist already held, plays directly;
            // only a different id starts a load.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL tells the playlist that the user asked to skip. The new current item is
            // prepared only when the playlist reports a move; otherwise playback is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.retreat()) {
                prepare(playlist.getCurrentItem());
            }
        }
        // Not sticky: after the system kills the service, it is not restarted unless commands are
        // still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending load receiver first, so a late PLAYLIST_LOADED cannot start a
        // player in a destroyed service.
        cancelLoad();
        release();
        handler.removeCallbacks(positionTicker);
        super.onDestroy();
    }

    /**
     * Plays the track at index (-1: the current one, or the first), resuming it when it is the
     * paused track and leaving it be when it is already playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a current index of -1 (nothing chosen yet) gives 0, the first track,
            // and a current index of 4 plays track 4.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        // When getItem gives null, nothing changes, and the current index is not moved.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // If the track has the same uri and is paused, the existing player resumes without being
        // prepared again. If it has the same uri and is preparing or playing, nothing happens, so
        // a repeated PLAY does not restart it. If it has the same uri but is stopped, it falls
        // through and is prepared again.
        if (item.isSameAs(currentItem) && (state == PlaybackState.Paused || isActive())) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /**
     * Asks the manager behind the PLAY intent to load the playlist, then plays index once the
     * manager has handed the playlist over and broadcast PLAYLIST_LOADED; PLAYLIST_NOT_LOADED or
     * ERROR give up.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (loadIntent == null || prefix == null) {
            return;
        }
        // Drops any earlier pending load, so only the latest PLAY for a playlist not held is acted
        // on.
        cancelLoad();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // Set after cancelLoad, because cancelLoad clears it.
        autoStart = true;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            // Shows the requested title while the playlist loads, before any track is prepared.
            setNowPlayingText(title);
        }
        final String loaded = prefix + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                boolean isLoaded = loaded.equals(result.getAction());
                // A PLAYLIST_LOADED for another playlist id is ignored and the receiver stays
                // registered. NOT_LOADED and ERROR are not checked by id, and either one ends the
                // wait.
                if (isLoaded && !pendingPlaylistId.equals(result.getStringExtra(
                        "com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.PLAYLIST_ID"))) {
                    return;
                }
                Playlist handed = loadedPlaylist;
                // The static handoff must hold this very id, because another manager may have
                // replaced it. If autoStart was turned off through setAutoStart, the result is
                // also null, so the loaded playlist is not played.
                Playlist loadedList = isLoaded && autoStart && handed != null
                        && pendingPlaylistId.equals(handed.id) ? handed : null;
                int index = pendingIndex;
                cancelLoad();
                if (loadedList != null) {
                    playlist = loadedList;
                    play(index);
                } else if (isStopped()) {
                    stopSelf();
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is sent, so an answer that comes back at once is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelLoad();
        }
    }

    private void cancelLoad() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        pendingPlaylistId = null;
        autoStart = false;
    }

    /** Opens item's source and prepares it; the player starts it once prepared. */
    private void prepare(AudioItem item) {
        // Frees the previous player first, so only one MediaPlayer exists at a time.
        release();
        // startPosition is kept only when the same track is prepared again. For example, stop,
        // then seekTo(30000), then PLAY starts that track at 30 s; any other track starts at 0.
        if (!item.isSameAs(currentItem)) {
            startPosition = 0;
        }
        currentItem = item;
        setNowPlayingText(item.title != null ? item.title : item.uri);
        // Sent before preparation, so listeners learn of the track even when it then fails.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                startPosition = 0;
                mp.start();
                // A successful start clears the failure streak, so later errors again get
                // MAX_ERRORS tries.
                errorCount = 0;
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // AUTOMATIC marks a move the user did not ask for. When the playlist reports no
                // move, playback stops.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
                    prepare(playlist.getCurrentItem());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String path = playlist.folder == null || playlist.folder.length() == 0
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns, because the
                    // player keeps its own reference.
                    afd.close();
                }
            } else {
                String cached = cachedPath(item.uri);
                // With no saved cache file, the URL itself is the source and the track streams.
                streaming = cached == null;
                player.setDataSource(streaming ? item.uri : cached);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // Also covers an asset that cannot be opened, which counts as one failure like any
            // player error.
            fail();
        }
    }

    /**
     * The file of url when the cache map of the playlist's screen (the screens name it
     * "Audio5345NN_cache.dat") holds it saved and the file is there; null otherwise.
     */
    private String cachedPath(String url) {
        String owner = playlist.ownerClassName;
        if (owner == null) {
            return null;
        }
        // Uses the owning screen's simple class name, so owner a.b.ScreenX gives
        // ScreenX_cache.dat. If AudioCacheService has no map registered under that name, no cache
        // is used.
        AudioCacheMap map = AudioCacheService.findCacheMap(owner.substring(owner.lastIndexOf('.') + 1) + "_cache.dat");
        // The saved flag alone is not enough, because the file may be gone; in that case the track
        // streams instead.
        if (map == null || !map.isSaved(url) || !new File(map.getPath(url)).exists()) {
            return null;
        }
        return map.getPath(url);
    }

    /**
     * Reports the failed track; the playlist moves on unless MAX_ERRORS failures came in a row.
     */
    private void fail() {
        // Counted before the decision. With MAX_ERRORS at 3, the first and second failures in a
        // row advance to the next track, and the third stops.
        errorCount++;
        release();
        Intent intent = broadcast("ERROR");
        // The message names the track by nowPlayingText, which prepare set to the track's title
        // or, failing that, its uri.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText));
        broadcastManager.sendBroadcast(intent);
        if (errorCount < MAX_ERRORS && playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            setState(PlaybackState.Stopped);
        }
    }

    /** Pauses a playing track; a track still preparing is stopped. */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // A player still preparing cannot be paused, so pause releases it instead.
            stop();
        }
    }

    /** Releases the player; the same track plays from the start, or from where seekTo put it. */
    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // Reset together with the player, so isStreaming is false while nothing is loaded.
        streaming = false;
    }

    /**
     * Broadcasts the new state, keeps it in the playlist and puts the service in the foreground
     * with its notification, or out of it once stopped (ending it when nothing is bound).
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // The one player type, as the screens send it.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
        // Removed first, so a repeated Playing does not queue a second ticker.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000);
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
            stopSelf();
        } else {
            // Every state change other than Stopped rebuilds the notification, so its title
            // follows nowPlayingText.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** An ongoing notification whose tap opens the playlist's screen with "fromNotification". */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists from API 23 on and is required for PendingIntents from Android
            // 12. FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request code
            // 0.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds playlist for the next commands; what plays goes on until one comes. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False: a playlist a manager hands over is not started on its own. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track last played or being prepared, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Preparing or playing. */
    public boolean isActive() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track plays from a network URL, not from the assets or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared: its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public int getDuration() {
        // Gives -1 (unknown) without a prepared player, instead of asking a player that may be
        // null or not ready.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Seeks the prepared track; otherwise the next play of the current track starts there. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else {
            // Kept for prepare: onPrepared seeks there before starting, then clears it.
            startPosition = ms;
        }
    }

    /** The current track's title, or the title of a track waiting for its playlist; "" for none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // The defaults answer when no playlist is held, so callers never get null.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode goes on answering OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
