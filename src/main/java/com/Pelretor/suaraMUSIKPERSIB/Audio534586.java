package com.Pelretor.suaraMUSIKPERSIB;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio534586 extends AndromoActivity implements PlaylistAdapter.ContextMenuListener, View.OnClickListener, PlaylistAdapter.ItemClickListener {

    /**
     * Member variables.
     */
    private String statusText;
    private static boolean retainEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means not yet fetched; onCreate fills it from AppInfo, and the share actions pass it to
     * AppInfo.getAppName when they need fallback text.
     */
    private int themeColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with permissionTrackIndex, this carries one pending "set as sound" request across
     * the permission and write-settings dialogs. -1 means nothing is pending. Values 1, 2 and 3
     * are the context menu group ids, and they are also used as permission request codes.
     */
    private int permissionType = -1;
    private int permissionTrackIndex = -1;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private CacheSyncTask cacheTask;
    /**
     * Starting tint for the control strip, used until applyColors replaces it with a theme or
     * toolbar swatch color.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyColors derives it
     * from tintColor.
     */
    private int iconTint = 0xDFFFFFFF;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop;
     * audioService itself is not cleared on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and before the connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a bind that never connected.
     */
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService in onStart, so a refused bind leaves it false and
     * onStop skips the unbind.
     */
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioCacheApi cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by blinkTimer on each tick; the current-time label is shown while it is true and
     * hidden while it is false.
     */
    private boolean textBlinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread where
     * dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh action item, kept only while needRefresh is true. It is null before the menu
     * exists, which is why showRefreshProgress may have to defer through progressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * True for an expandable playlist; it decides whether the refresh action stays in the options
     * menu, and it survives recreation through the saved instance state.
     */
    private boolean needRefresh;
    /**
     * The track info fields hold the contents of dialog 2. They are written by showTrackInfo, read
     * by onPrepareDialog, and saved and restored across recreation so the dialog can be rebuilt
     * with the same text and scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The item whose details are being looked up while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo" so a recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it when the lookup ends.
     */
    TrackInfoTask pendingTask;
    private View trackInfoView;
    /**
     * Compared against a stream url in isHtmlChanged and carried across recreation; volatile makes
     * a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed at most once, by whichever of onServiceConnected or refreshAdapter first runs with
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Build now playing text.
     * @param audioItem An AudioItem.
     * @return The currently playing text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        // A null item, or one with neither a title nor a uri, leaves this empty, so the result is
        // the listening_to format with an empty argument.
        String nowPlayingText = "";
        if(audioItem != null) {

            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if(year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Whichever of album, artist and year are present are joined with ", " inside
                // parentheses, in that order. For example, title "Song", no album, artist "A" and
                // year "1999" give "Song (A, 1999)", and title only gives "Song" with no
                // parentheses.
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable item also gets its uri after a space, so the example above becomes
                // "Song (A, 1999) " followed by the uri.
                if(audioItem.isShareable()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    nowPlayingText = title;
                }
            }
            else {
                // Without a title the uri alone is used, and an empty uri leaves the text empty.
                String sourceUrl = audioItem.uri;
                if(sourceUrl != null && sourceUrl.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Broadcast receiver for receiving status updates from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the service's local broadcasts for state, position, now-playing text and errors;
         * onStart registers it and onStop unregisters it. TRACK_CHANGED is in the filter but
         * matches none of the branches, so it is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this screen's playlist, so
            // playback started from another screen never changes these controls.
            if(!isPlayingPlaylist()) {
                return;
            }
            if("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must carry a PlaybackState constant name; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.STATE"));
                intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                switch (status) {

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused track makes the elapsed-time label blink until a later state calls
                    // stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast that arrives before
                        // updateSeekBar runs again looks the view up here.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If we're not displaying "No Track", blank out the Track Title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and resets the position to 0:00, so
                    // the controls look like playback while the track loads.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter's per-row playing indicators
                // follow the service. recyclerView is set in onCreate and read here without a null
                // check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position is an int in the same unit as the seek bar's max, which
                    // updateSeekBar sets from getDuration.
                    int position = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While the service is stopped, any other
                // text is blanked instead, unless no_track is already shown, which mirrors the
                // title handling in the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a missing message leaves the title as
                // it was.
                String message = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for updates from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache updates need no handling here.
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
         * expandPlaylist and savePlaylist; each result playlist is read from the manager's static
         * current playlist, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list yet or still holds a list that isSameAs the one this screen showed. In that
                // case the loaded list is pushed to the service below.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes come from this activity's preferences, so the user's current shuffle
                // and repeat choice overrides whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistToPlay = Audio534586_PlaylistManager.getCurrentPlaylist();
                if (playlistToPlay != null) {
                    playlist = playlistToPlay;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is sent back through the SAVE action, so the file holds the
                    // modes just applied.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this list needs the time label blinking again after
                    // updateSeekBar; updateSeekBar alone does not restart it.
                    if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved list was loaded, an expansion from the
                // resource arrays is started instead, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no savePlaylist call here,
                // because expandPlaylist already asks for SAVE_AFTER_EXPANDING, and there is no
                // seek bar refresh. The refresh spinner is hidden even when no playlist came back.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistToPlay = Audio534586_PlaylistManager.getCurrentPlaylist();
                if (playlistToPlay != null) {
                    playlist = playlistToPlay;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, hiding the refresh spinner that
                // expandPlaylist started. An unknown status name makes valueOf throw.
                String extra = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the AudioService, keeping the service's
     * current track selected in it.
     * @param newPlaylist The playlist that was loaded or expanded.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless the service is bound and a list is given. Callers assign the field
        // playlist to newPlaylist before calling, so the isEqualTo() test below compares the service
        // list with the new list as well.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.logState();
                // Remapping is needed only when the service's list differs in content from the new
                // one but isSameAs it. A list that is not the same playlist is left alone, and the
                // early return also skips the setPlaylist call at the end.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the service's
                    // current item. Otherwise that item is searched in the new list first by
                    // identity and then by uri. For example, a service playing the item at index 4
                    // of the old list, which sits at index 2 of the new list, ends with the new
                    // list's current index at 2.
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else trackIndex = -1;
                    }
                    // A search that found nothing yields -1, which is not a valid index, so the
                    // new list keeps the current index it came with.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live state into the list so savePlaybackState and the adapter see
                // whether the service is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the service had no list and after remapping. errorCount is cleared
            // every time the list is swapped.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Background pass over every track of the playlist that brings the AudioCacheService records
     * in line with the files on disk and with what the AudioService is playing. It runs once each
     * time the cache service connects, holds the activity directly, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio534586 activity;

        CacheSyncTask(Audio534586 activity) {
            this.activity = activity;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast and unboxing cannot fail; a
            // cancelled task skips the redraw even if records changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = NetworkUtils.isCachingAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the active
                    // item, so the per-track checks below do not treat any row here as playing.
                    boolean activeItemIsInCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = activeItemIsInCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked before each track, so cancelling in onStop ends the
                    // loop at the next item and not only at the end.
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String sourceUrl = playlistItem.uri;
                            boolean isActiveItem = playlistItem.isSameAs(audioItem);
                            if (activity.cacheService.hasItem(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
                                // A pinned record stays pinned only while caching is allowed and
                                // its named file still exists under getCacheFilePath; otherwise it
                                // is unpinned and the row needs redrawing.
                                if (cacheItem.pinned) {
                                    boolean unpin = true;
                                    if (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                        unpin = false;
                                    }
                                    if (unpin) {
                                        activity.cacheService.setSaved(sourceUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setSaved(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is queued again only when downloads are allowed
                                // and the track is cacheable and not a live stream. A PLAYING or
                                // STREAMING record is marked STOPPED unless it belongs to the
                                // active item of this playlist.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activeItemIsInCurrentPlaylist || !isActiveItem)) {
                                    activity.cacheService.setState(sourceUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active track's record is set from the service: STREAMING or
                            // PLAYING while it plays, and the continue skips the pause check.
                            // PAUSED is set when it is paused, and a stopped service leaves the
                            // record unchanged.
                            if (activeItemIsInCurrentPlaylist && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(sourceUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(sourceUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                    continue;
                                }
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(sourceUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the pin and download checks run. The
                    // continue statements skip the change flag when a pin is kept or the state is
                    // neither pinned nor DOWNLOADED, and no queue or play-state records are
                    // touched.
                    int playlistSize = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize && !isCancelled(); itemIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            String sourceUrl = playlistItem.uri;
                            if (activity.cacheService.hasItem(sourceUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
                                if (cacheItem.pinned) {
                                    boolean unpin = true;
                                    if (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                        unpin = false;
                                    }
                                    if (unpin) {
                                        activity.cacheService.setSaved(sourceUrl, false);
                                    } else continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setSaved(sourceUrl, true);
                                    } else {
                                        activity.cacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                } else continue;
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
    }


    /**
     * Brings the whole control strip in line with the service: enabled seek bar, times, title and
     * buttons while this playlist is playing, and a reset "no track" strip otherwise. It runs from
     * onStart, onServiceConnected, playTrack and playlist broadcasts.
     */
    private void updateSeekBar() {

        // Always looked up again because onStop nulls seekBar, and a null result skips the whole
        // update, buttons included.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // With no service, or a service on another list, everything resets to zero and
            // no_track and the rows are redrawn.
            if(audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; an unprepared
                // track shows a zero bar and keeps the old time labels.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or
                    // no_track is shown, so an error message or blanked title set by a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    // -1 from the service means no position, shown as 0:00 with the bar at zero;
                    // duration uses the same -1 convention for the total label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTime(text);
                    // Starts the once-per-second progressUpdater loop, which keeps reposting
                    // itself only while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on every call. A drag seeks the service only while it plays this
                // playlist, but the elapsed-time label follows the thumb whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if(isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }
                });
                // Resolves the visible button once more after the seek bar setup, from the
                // service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Self-scheduling tick that moves the seek bar and elapsed time once per 1000 ms. The chain
     * ends when the service is gone, the seek bar has been nulled by onStop, or playback is no
     * longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A -1 position is passed to the bar unchanged, while the label shows 0:00.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Check to see if we are currently playing our Playlist or not.
     *
     * @return True if we are playing our Playlist; false otherwise.
     */
    private boolean isPlayingPlaylist() {
        // The gate for nearly every UI update from the service: true only when both sides exist
        // and the service's list isSameAs this screen's list.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Toggles the visibility of the currentTimeView on every tick.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

                    @Override
                    public void run() {
                        if(currentTimeView != null) {
                            // The visibility is chosen before the flag flips, so consecutive ticks
                            // alternate between visible and hidden.
                            currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                            textBlinkOn = !textBlinkOn;
                        }
                    }
                });

    /**
     * Stop blinking the currentTimeView.
     */
    private void stopBlinking() {
        // The label is forced visible after stopping, so a blink interrupted mid-cycle never
        // leaves it hidden. Nothing happens while currentTimeView has not been looked up yet.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check to see if there is a cellular radio or not.
     *
     * @return True if there is a cellular radio (phone); false otherwise (tablet).
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none,
        // which hides the ringtone menu entry and blocks the ringtone type in setAudioAs.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET".equals(action) ||
                    "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request the necessary permission to write to external storage.
     * @param permissionType The type of permission to request.
     * @param ringtoneTrackIndex The index of the selected track.
     */
    private void handleStoragePermission(int permissionType, int ringtoneTrackIndex) {

        // Stored first so the dialog callbacks and onRequestPermissionsResult can find the request
        // later; every exit path resets both fields to -1.
        this.permissionType = permissionType;
        this.permissionTrackIndex = ringtoneTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first. OK requests the
            // permission with permissionType as the request code, while Cancel, any other button
            // or a dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio534586.this.permissionType = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio534586.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio534586.this.permissionType);
                                break;
                            default:
                                Audio534586.this.permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio534586.this.permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            switch (permissionType) {
                case 1:
                    setAudioAs(ringtoneTrackIndex, 1);
                    break;
                case 2:
                    setAudioAs(ringtoneTrackIndex, 2);
                    break;
                case 3:
                    setAudioAs(ringtoneTrackIndex, 4);
                    break;
                default:
                    break;
            }

            this.permissionType = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. A null from serviceRef.get() leaves
            // audioService null, which every later step here checks for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Let's do an initial UI update in case nothing changed in the previous state.
            updateSeekBar();

            // Resume blinking if our playlist is paused.
            if(audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Adopt the service's copy of our playlist, or hand ours to the service.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes this screen's playlist, with auto-start off.
                if(serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds this playlist, its instance is adopted, so
                    // the screen, the adapter and the service share one object with the same
                    // current index and state. A different non-empty list in the service is left
                    // playing.
                    if(playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending track from the launch intent wins over autoPlayFirst, and both are
                // cleared so the auto-play happens only once. Unlike refreshAdapter, this does not
                // check whether the service is already busy.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // mergeCache is given the shared file name before switchCache selects the file named
            // for this activity, so the order of these two calls matters.
            cacheService.mergeCache("audio_cache.dat");
            cacheService.switchCache("Audio534586_cache.dat");
            // With the cache files set, the records of this playlist's tracks are reconciled.
            cacheTask = new CacheSyncTask(Audio534586.this);
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService is not cleared, so code that checks it for null may still reach the
            // disconnected service.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Apply the colors to the controls.
     * @param color The tint color for the controls, or -1 to take it from the toolbar theme.
     */
    private void applyColors(int color) {
        // -1 means taking the tint from the toolbar theme's foreground color. When the theme
        // attribute resolves to 0, the previous tintColor is kept, which is the 0xDFFFFFFF default
        // on the first call.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }

        // Starts equal to tintColor and is replaced by ThemeUtils.getSecondaryColor when a toolbar
        // theme exists; updateShuffleIcon and updateRepeatIcon use it for the inactive modes.
        iconTint = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), tintColor);
        }

        // Each control may be missing from the inflated layout, so every lookup is null-checked.
        // All controls except shuffle and repeat get tintColor, and those two get iconTint until
        // their update methods re-tint an active mode.
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }

        final TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(tintColor);
        }

        final ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeTextView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(tintColor);
        }
    }

    /**
     * Final step of a track info lookup: clears the pending state, then on the main thread swaps
     * progress dialog 3 for info dialog 2. It is called directly from onPrepareDialog for a live
     * stream whose url is not re-queried.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A null or empty metadata object leaves only the item title and no stream
                    // section, which onPrepareDialog then hides.
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnding = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty song title goes after two line separators, so the dialog
                        // shows the item title, a blank line, then the song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineEnding + lineEnding + info.getSongTitle();
                        }
                        // The stream section lists, one per line, the online status (online when
                        // streamStatus is non-zero), current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
                                getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineEnding +
                                getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineEnding +
                                getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineEnding +
                                getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An
     * expander-built list is installed as the manager's current playlist first, then the service
     * is started with the array resource ids and told to save after expanding. The outcome returns
     * as PLAYLIST_EXPANDED, PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534586_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id string as the resource-built list in onCreate, and the same file name is
        // used by loadPlaylist and savePlaylist.
        playlistExpander.id = "Audio534586/playlist_975442_417767_534586";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio534586_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534586_track_files);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534586_track_titles);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534586_track_descriptions);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534586_track_types);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534586_playlist.json");
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.action.SAVE", null, this, Audio534586_PlaylistManager.class);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534586_playlist.json");
        // The manager reads the list through this static slot rather than the intent, so it is set
        // before the service is started.
        Audio534586_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist: creates the adapter the first time, or swaps the list into the
     * existing one. It then restores the scroll position and carries out any pending auto-play.
     */
    private void refreshAdapter() {

        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534586);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Scrolls to the first fully visible row stored by savePlaybackState, or to row 0 when
            // nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on some other list,
                // so a track already playing or paused here is not interrupted. The flags are
                // cleared even when playback was not started.
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if(autoPlayFirst) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences used for the list position, which is
        // private to this activity class. Shuffle and repeat modes live here.
        return getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // The stored name defaults to SEQUENTIAL, and valueOf either returns a constant or
            // throws on an unknown name. So the fallback chain below runs only when prefs is null.
            String storedName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(storedName);
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // Same scheme as getShuffleMode, with OFF as the default and the playlist, then the
            // service, as fallbacks.
            String storedName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(storedName);
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // Applied in order to this screen's list, the service's list, the indicator, the
        // preferences, then the toast. Choosing SHUFFLE reshuffles this screen's list each time.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when isSameOrder reports that it differs
                // from this screen's list.
                boolean isSamePlaylist = playlist != null && servicePlaylist.isSameOrder(playlist);
                if(!isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // The service is told through its own setter, while this screen's list only has its field
        // set; the service's list object is not touched directly as it is for shuffle.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Plays one row: marks it current, hands the whole list to the service with the error count
     * cleared and auto-start off, and starts the service's play action with the index. The adapter
     * must return an item and a service must be bound; otherwise only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null; // Force a reload next time.
            // A play before the connection binds here, so onServiceConnected refreshes the strip;
            // when already bound the strip is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Sets a track as a system sound. ringtoneType must be 1, 2 or 4, the values getTypeLabel
     * accepts, and other values make its error toasts throw. The checks run in order: mounted
     * external storage, a playlist, a valid index, not a live stream, and, for type 1 only, a
     * cellular radio. Then SetRingtoneService does the work.
     */
    private void setAudioAs(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without a radio; only
                    // the ringtone needs one.
                    if(hasCellularRadio() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(CharSequence text) {
        if (text != null && text.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one showing instead of queuing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing. Other code compares it against
        // no_track, and it is saved across recreation.
        statusText = text;
        // The view is cached, and playTrack and onStop null the cache to force a fresh lookup.
        if(trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(CharSequence text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(CharSequence text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private String getTypeLabel(int ringtoneType) {
        int typeLabel = 0;
        // Only 1, 2 and 4 are valid; handleStoragePermission and onRequestPermissionsResult turn
        // the menu's type 3 into 4 before reaching here.
        switch (ringtoneType) {
            case 1:
                typeLabel = R.string.ringtone;
                break;
            case 2:
                typeLabel = R.string.notification_sound;
                break;
            case 4:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabel);
    }

    /**
     * Check whether the HTML stream has changed or not.
     * @param url The URL to check.
     * @return True if the HTML stream has changed; false otherwise.
     */
    private boolean isHtmlChanged(String url) {

        // A null url is never reported as changed; any other url that differs from lastBadHtml is.
        boolean changed = false;
        if(url != null) {
            if(!url.equals(lastBadHtml)) {
                changed = true;
            }
        }
        return changed;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only re-tints the indicator with tintColor, while SEQUENTIAL also reloads
            // the shuffle drawable and uses the inactive iconTint.
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // Repeat-one gets its own drawable. The ALL_TRACKS and ONE_TRACK cases end tinted with
            // tintColor, and OFF uses iconTint like inactive shuffle.
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            // If the menu isn't ready yet, we'll use this
            // flag to do it when the menu is being created.
            progressWhenReady = true;
        }
    }


    private void hideRefreshProgress() {
        // The deferred flag is cleared in both cases, so a menu created later does not show the
        // spinner again.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while this screen's playlist is the one playing, so playback
        // from another screen shows play here. Exactly one of the two buttons is visible, as far
        // as both exist.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older releases the permission comes with
        // installation, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Ask the user to allow this app to modify system settings.
     * @param permissionType The type of permission to request.
     * @param ringtoneTrackIndex The index of the selected track.
     */
    private void requestWriteSettings(int permissionType, int ringtoneTrackIndex) {

        // Stored before the dialog so onActivityResult can continue the request after the system
        // settings screen returns with request code 50.
        this.permissionType = permissionType;
        this.permissionTrackIndex = ringtoneTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio534586.this.permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                            /*
                            The caller requests the WRITE_SETTINGS permission by calling
                            startActivityForResult() with the ACTION_MANAGE_WRITE_SETTINGS action and
                            a URI with the package name.
                             */
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Pelretor.suaraMUSIKPERSIB"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio534586.this.permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio534586.this.permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The keys here must match those read back in onCreate, where restoring happens;
        // onRestoreInstanceState adds nothing.
        super.onSaveInstanceState(outState);

        // A lookup still running is saved as its item, so onCreate can treat the track info dialog
        // as open and skip the cached playlist age.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a rotation keeps the reader's
        // position in a long description.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records that an instance is being retained; the value returned is the base class's.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Audio534586.this.getString(R.string.Audio534586_activity_title);
    }

    /**
     * Check whether the parent Activity is reachable.
     * @return True if the parent Activity is reachable; false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 2 is the track info dialog and 3 the "getting track info" progress dialog;
        // any other id goes to the base class.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so the dialog is not rebuilt after
                        // the next recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the lookup and removes dialog
                        // 3, so the next lookup creates and prepares it fresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 fills its sections from the trackInfo fields, hiding each empty one with its
     * heading and line. Dialog 3 starts the lookup for pendingItem, which ends in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // The fields are applied only while showingTrackInfo is true; otherwise the view keeps
            // whatever it showed last.
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title still fills the title line, with the track_has_no_title
                    // string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is handled last, so an empty one returns early and the saved
                // scroll offset is not applied.
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                    return;
                }
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if(id == 3) {
            // Preparing dialog 3 is what starts the lookup for pendingItem. Each branch records
            // the task in pendingTask and returns, and the task's callback later calls
            // showTrackInfo.
            final AudioItem item = pendingItem;
            if(item != null) {
                // A live stream is queried only when isHtmlChanged reports a url different from
                // lastBadHtml; otherwise the info dialog opens at once with empty metadata.
                if(item.type.isLiveStream()) {
                    if(isHtmlChanged(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.TrackListener callback = new Audio534586TrackListener(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = item;
                MetadataCallback callback = new MetadataLoadCallback(this, item);
                // Assets are read through a file descriptor at folder/uri, or at uri alone
                // when no folder is set. An unreadable asset still opens the dialog, without
                // details.
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; a
                        // null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // The file wasn't found.
                        e.printStackTrace();
                        // On a missing asset the pending state is cleared and
                        // Audio534586InfoRunnable is posted for the item instead of a task.
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Audio534586InfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any track that is neither a live stream nor an asset is read from its uri by
                // StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so dialog 3 is removed through
            // the handler.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the permissionType handed to requestPermissions, so codes 1, 2 and 3
        // continue as sound types 1, 2 and 4. An empty grantResults array, such as from an
        // interrupted request, or a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.permissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.permissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(this.permissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including for codes passed to the
        // base class.
        this.permissionType = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: {
                // resultCode is ignored because the settings screen reports no result; the
                // permission is checked again instead. If granted and a request is still pending,
                // the flow moves on to the storage permission, which may prompt again.
                if (canWriteSettings()) {
                    if (this.permissionType != -1 && this.permissionTrackIndex != -1) {
                        handleStoragePermission(this.permissionType, this.permissionTrackIndex);
                    }
                }
                else {
                    this.permissionType = -1;
                    this.permissionTrackIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // A -1 background leaves the control strip's color unchanged, and textColor goes to
        // applyColors, where -1 means "use the theme".
        if(bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart relies on it to register the
        // receivers.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534586_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // With View.NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if(view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every control of the strip routes to this activity's onClick, which dispatches on the
        // view id.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if(imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        // From here on recyclerView is assumed present; several methods call getAdapter on it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isTrackInfoShowing = false;
        if(themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        // Restores the fields written by onSaveInstanceState. A lookup still pending counts as an
        // open track info dialog, and a saved status text is put back on the title at once.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                isTrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // Read on every creation, so a recreated activity may carry the same auto-play request
            // as the first launch.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is sent, because its
        // result reaches the receivers registered in onStart.
        if(!Audio534586_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534586_track_types, R.array.Audio534586_track_files);
            if(playlistExpandable) {
                // Load the saved playlist, or expand it if it is missing.
                needRefresh = true;
                // The cached file is accepted when newer than 86400000 ms, that is 24 hours. While
                // a track info dialog is being restored the limit is 0.
                loadPlaylist(!showingTrackInfo && !isTrackInfoShowing ? 86400000L : 0L);
            }
            else {
                // Build the playlist from the resource string arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio534586/playlist_975442_417767_534586";
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio534586_track_files, R.array.Audio534586_track_titles, R.array.Audio534586_track_descriptions, R.array.Audio534586_track_types);
                filledExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = this.getClass().getName();
                // The built list goes straight to refreshAdapter; it reaches the service only
                // through onServiceConnected or playTrack.
                playlist = filledExpander.build();

                refreshAdapter();
            }
        }
        else {
            if(savedInstanceState == null) {
                // Chained assignment: on a fresh start both flags take the expandability result,
                // while after recreation the restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio534586_track_types, R.array.Audio534586_track_files);
            }
            if (Audio534586_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add an AdView to the main activity.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // lastRotation is recorded here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The first pass takes the tint from the toolbar theme; onToolbarSwatchReady may apply a
        // swatch color later.
        applyColors(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. An EXPANDED status triggers a new
        // expansion and a SAVED status a reload with the 24-hour limit; other statuses change
        // nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio534586_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service and unbound with it in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every onStart registers exactly one of each.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Run before the service connects, this shows the reset "no track" strip, and
        // onServiceConnected refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause, so refreshAdapter can
        // restore them after recreation.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        // A save is skipped while the manager is already saving or expanding, since an expansion
        // saves its own result.
        if (playlistExpandable && !Audio534586_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // The sync task is cancelled with interruption, and its result is dropped in
            // onPostExecute once it sees it was cancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that never connected is unbound too, because bindRequested alone marks an
        // outstanding bindService call.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the next updates look them up again, and the refresh
        // spinner is collapsed.
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running track info lookup is cancelled with interruption, and the service reference is
        // dropped only here.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void savePlaybackState() {

        if(layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. Only the list index is read
            // back, in refreshAdapter; the state name and track index are written beside it.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // playbackState is expected to be non-null whenever a playlist exists,
                        // since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved file, giving maxAge as the largest accepted age in
     * milliseconds. PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534586.PlaylistManager.action.LOAD", null, this, Audio534586_PlaylistManager.class);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", "Audio534586_playlist.json");
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Add an AdView to the main activity.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as a toolbar icon; otherwise it is removed from the
        // menu.
        if(shareActionEnabled) {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if(sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only when needRefresh is set. A spinner requested before the
        // menu existed is shown now that refreshItem is available.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
            refreshItem = null;
        }

        // Handled by the base class's overload taking the inflater, with false as its last
        // argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu opens, the radio items are checked to match the stored modes, so
        // changes made by the indicator buttons show up here.
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int iconId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    iconId = R.id.shuffle_mode_off;
                } else {
                    iconId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(iconId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int iconId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        iconId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        iconId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        iconId = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem menuItem = repeatSubMenu.findItem(iconId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Scrolls to the current row only when this playlist is playing and the service
                // has a current item; otherwise a toast says there is none.
                if (isPlayingPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the spinner starts, and the expansion result
                // later redraws the rows.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat items act only with a playlist; without one the item goes to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // The share text is built from the service's now-playing text and uri when it is
            // prepared. Otherwise it comes from this list's current item, and otherwise it names
            // the app. For example, text "Song" for a shareable item gives listening_to("Song")
            // followed by a space and the uri.
            case R.id.share:
                String msg = "";
                if(audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if(playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if(trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = buildNowPlayingText(audioItem);
                    }
                }
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                handled = true;
                break;

            // The shuffle items change the mode but leave handled false, so the base class also
            // receives the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // true is returned as soon as either this method or the base class handled the item.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if(playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only on devices with a radio, which matches the check
                // in setAudioAs.
                if (hasCellularRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback entries (groups 11-19) are offered for a cacheable track,
            // each only where onContextItemSelected acts on this row.
            if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Without a bound cache service an empty record is used, so the stream entries are
                // offered while the cancel entry is not.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
                // A download already in progress counts as queued, which offers cancel instead of
                // play or cache.
                boolean queued = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                // A row is current only when this playlist is the one playing and the row is its
                // current index. For example, a pinned row that is not current offers "play
                // downloaded" and "delete", while a playing current row offers pause, stop and
                // replay.
                boolean current = isPlayingPlaylist() && playlist.isCurrentIndex(position);
                if(!cacheItem.pinned && !queued) {
                    menu.add(11, position, 0, R.string.audio_context_menu_play_stream);
                    menu.add(12, position, 0, R.string.audio_context_menu_cache_stream);
                }
                if(queued && cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_pending_cache);
                }
                if(current && audioService.isPaused()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play_paused_stream);
                }
                if(cacheItem.pinned && !current) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded_stream);
                }
                if(current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause_playing_stream);
                }
                if(current) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop_playing_stream);
                    menu.add(18, position, 0, R.string.audio_context_menu_replay_stream);
                }
                if(cacheItem.pinned) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        // An item id of -1 carries no row and goes to the base class.
        if(itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        AudioItem audioItem = null;

        switch (groupId) {

            // The item becomes pendingItem before dialog 3 is shown, because preparing that dialog
            // starts the lookup for it.
            case 6: {
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: {
                // Groups 1, 2 and 3 pass the group id as permissionType. When settings cannot be
                // written yet, that permission is requested first, and onActivityResult continues
                // to the storage step.
                if(ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if(notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if(alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            }

            case 4: {
                if(shareMenuEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);

                            if(msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Streams and plays without pinning. A PendingIntent for the service's PLAY action is
            // built and handed to the cache service, or to a DOWNLOAD intent when it is not bound.
            // Both the play and the playlist-load PendingIntents get fresh request codes from
            // IdGenerator, so they do not replace PendingIntents from earlier selections.
            case 11: {
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The AudioCacheService fires this PendingIntent once the item is ready to play.
                        int requestCode = IdGenerator.next();
                        Playlist cachePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent audioServiceIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", itemId);
                        audioServiceIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null) {
                            audioServiceIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_MANAGER_PREFIX", Audio534586_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio534586_PlaylistManager.createLoadIntent(this, "Audio534586_playlist.json");
                        audioServiceIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent audioServicePendingIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                        // A null PendingIntent means nothing was scheduled; a toast reports it and
                        // the selection still counts as handled.
                        if(audioServicePendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, audioServicePendingIntent);
                        } else {
                            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", true);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12: {
                // Caches without playback, through the bound service's queue when available or
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                if(playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 13: {
                if(playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Both resume-paused and play-downloaded go through playTrack, which restarts the row
            // through the service's play action.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: {
                // Pause and stop act only on the current row of this playlist while the service
                // holds it; otherwise control falls to the shared return true.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(itemId)))) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18: {
                // Replay on the current row seeks the service to 0 and clears the cached resume
                // position. For any other row only the saved position is cleared, which needs the
                // cache service. The rows are redrawn afterwards.
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSavedPosition(playlist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.getUri(itemId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file through the bound service or, when unbound, through a
                // DELETE intent to it.
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Cases that break without acting also land here, so every known group reports the
        // selection as handled.
        return true;
    }


    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this screen's list to the service and starts its current index, or 0 with no
        // list, even when the service was playing another list.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // While this list plays, previous and next go to the service. Otherwise only this
            // list's current index moves and the rows are redrawn, with no playback started.
            if(isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.retreat();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
            // the new mode.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel and tells them apart by the button constant;
        // dismissing with back or outside the dialog calls cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

}
