/*
 * Lists one playlist of audio tracks and drives playback through a bound AudioService, with
 * AudioCacheService for downloads and SetRingtoneService for sounds. The playlist is built in
 * onCreate from resource arrays, or loaded or expanded by Audio534581_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver. When the service holds an equivalent playlist, both
 * sides share one instance. onStart binds both services and registers the receivers; onStop saves,
 * unbinds and unregisters. Track info is fetched behind the DIALOG_GETTING_TRACK_INFO spinner,
 * started from onPrepareDialog. It is shown in DIALOG_TRACK_INFO through the trackInfo fields,
 * which survive recreation.
 */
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
import android.media.RingtoneManager;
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

/**
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the playlist rows. updateList passes this to the PlaylistAdapter for
 * that reason.
 */
public class Audio534581 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Constants
    private static final String PLAYLIST_FILENAME = "Audio534581_playlist.json";
    /**
     * Every playlist this activity builds, whether directly in onCreate or through expandPlaylist,
     * carries this id.
     */
    private static final String PLAYLIST_ID = "Audio534581/playlist_975442_417767_534581";
    /**
     * Name of the per-playlist cache file that the cache service switches to once it is bound.
     */
    private static final String CACHE_FILENAME = "Audio534581_cache.dat";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the maximum age of the saved playlist passed to
     * the manager.
     */
    private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECS = 24L*60L*60L*1000L; // 24 hours

    /**
     * These dialog ids are shared by showDialog, onCreateDialog and onPrepareDialog, so they must
     * stay distinct.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * pending sound request. It differs from the REQUEST_SET_* codes, which go to
     * requestPermissions instead.
     */
    private static final int ACTIVITY_RESULT_REQUEST_CANWRITE = 50;

    // Permission request codes, also used as pending request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    /**
     * applySoundChoice and onRequestPermissionsResult both switch on these three values, so a new
     * sound type needs a case in each of them and in getSoundTypeName.
     */
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * The group id, not the item id, selects the action in onContextItemSelected. The item id of
     * every entry holds the track position.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are the cache and playback entries, offered only for cacheable tracks that
     * are not live streams.
     */
    private static final int MENU_GROUP_PLAY_STREAM = 11;
    private static final int MENU_GROUP_CACHE_STREAM = 12;
    private static final int MENU_GROUP_CANCEL_PENDING_CACHE = 13;
    private static final int MENU_GROUP_PLAY_PAUSED_STREAM = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOADED_STREAM = 15;
    private static final int MENU_GROUP_PAUSE_PLAYING_STREAM = 16;
    private static final int MENU_GROUP_STOP_PLAYING_STREAM = 17;
    private static final int MENU_GROUP_REPLAY_STREAM = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    private static boolean logEnabled = true;
    /**
     * One checker is shared by every instance. isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These values remain in use only if no toolbar theme resolves and no swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only in onToolbarSwatchReady, where it also becomes the control bar's background.
     */
    private int toolbarColor;

    /**
     * Copy of the text shown as the track title. Several checks compare it with the no_track
     * string, and onSaveInstanceState keeps it as StatusText so onCreate can show it again at
     * once.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and nulled only in onDestroy. onStop and onServiceDisconnected
     * leave the reference as it is, so a non-null value does not prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds the cache service only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. While it is null, the context menu's download and
     * delete actions are sent as started-service intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * All service and playlist-manager broadcasts arrive as local broadcasts through this manager.
     * The receivers are registered in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private boolean playlistExpandable; // actually only when we're pointing to playlist.json file
    private boolean autoPlayPending; // autoplay something pending, so when it's ready to play, standby controls should start
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set to null again there when
     * needRefreshAction is false and the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the refresh item stays in the menu. progressWhenReady
     * holds a spinner request made before that item existed.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's equivalent
     * playlist, this is the same object the service plays, so index changes here are seen by the
     * service. It stays null until built or loaded.
     */
    private Playlist playlist;

    /**
     * Looked up again on every refreshControls and nulled in onStop. The progress loop and
     * position updates do nothing while it is null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate reads AppInfo.getThemeColor. It is passed to AppInfo.getAppName for
     * the fallback share text.
     */
    int themeColor = -1;
    /**
     * -1 means no sound request is pending. Both fields are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on the first showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * True while the track info dialog is open. Its OK and cancel listeners clear it, and
     * onSaveInstanceState saves it as ShowingTrackInfo. onPrepareDialog fills the dialog only
     * while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings are the info dialog's content. The lookup callbacks set them
     * before showDialog, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry
     * them across recreation. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The inflated content of the info dialog, set in onCreateDialog. Its children are looked up
     * by id in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view, in pixels. New results reset it to 0.
     * onSaveInstanceState captures the live value, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * serviceBound turns true only in onServiceConnected. serviceStarted is set before
     * bindService, so a second onStart while a bind is still in flight does not bind twice. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Each flag controls whether its context menu entry is added and whether onContextItemSelected
     * acts on it. All start true, and nothing in this class assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon. When false,
     * the item is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;

    /**
     * Track info results are posted through this handler rather than applied directly. The
     * progress dialog's self-removal and the asset fallback are also posted, so they run after
     * onPrepareDialog has returned.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * This is consumed once a playlist and the service are both available, and is then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The item whose info is being fetched. It is set from the context menu and cleared when the
     * fetch ends or is cancelled. onSaveInstanceState saves it as GettingTrackInfo, and a
     * recreated activity restarts the fetch from it.
     */
    AudioItem pendingTrack;
    /**
     * The running info task for pendingTrack. The progress dialog's cancel listener and onDestroy
     * cancel it through this field.
     */
    TrackInfoTask pendingTask;
    private AudioCacheApi cacheServiceHandle;

    /**
     * The URL of the last live stream whose status page could not be parsed, saved as
     * LastBad7Html. It is volatile, so a write from another thread is seen by the next
     * isDifferentHtml check.
     */
    volatile String lastBadHtml;

    /**
     * At most one sync runs at a time. syncCache starts a new one only when this is null or
     * FINISHED, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound from onStart with the START action, or from playTrack with the PLAY intent, both with
     * BIND_AUTO_CREATE. onStop unbinds it when either serviceBound or serviceStarted is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks below allow audioService to be null after this assignment.
            Audio534581.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio534581.this.serviceBound = true;

            // The controls are refreshed before the two playlists are reconciled below. They
            // reflect the comparison with the local playlist as it was when the connection
            // arrived.
            refreshControls();
            // A paused playback on this playlist restarts the current-time blink after
            // reconnecting.
            if(Audio534581.this.audioService != null && Audio534581.this.isPlayingCurrentPlaylist()
                    && Audio534581.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if(Audio534581.this.playlist != null && Audio534581.this.audioService != null) {
                Playlist servicePlaylist = Audio534581.this.audioService.getPlaylist();

                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance. Both sides then share one object, including its
                    // current index and playback state.
                    if(Audio534581.this.playlist.isSameAs(servicePlaylist)) {
                        Audio534581.this.playlist = servicePlaylist;
                        // errorCount is reset and auto-start turned off every time this activity
                        // adopts or hands over a playlist. The same pair appears in playTrack and
                        // the receivers.
                        Audio534581.this.audioService.errorCount = 0;
                        Audio534581.this.audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Audio534581.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by the local one. The
                    // service then plays this activity's object directly.
                    Audio534581.this.audioService.setPlaylist(Audio534581.this.playlist);
                    Audio534581.this.audioService.errorCount = 0;
                    Audio534581.this.audioService.setAutoStart(false);
                }

                // A track requested through the launch intent takes priority over a generic
                // pending auto-play. Both markers are cleared so the request runs only once.
                if(Audio534581.this.autoPlayTrack >= 0) {
                    playTrack(Audio534581.this.autoPlayTrack);
                    Audio534581.this.autoPlayTrack = -1;
                    Audio534581.this.autoPlayPending = false;
                } else if(Audio534581.this.autoPlayPending) {
                    playTrack(0);
                    Audio534581.this.autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored preference modes, which take priority over
            // the modes carried by an adopted service playlist.
            updateShuffleIndicator(Audio534581.this.getShuffleMode());
            updateRepeatIndicator(Audio534581.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps the last reference until onDestroy, and
            // onStart binds again only after onStop has cleared serviceStarted.
            Audio534581.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio534581.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio534581.this.cacheServiceBound = true;
            // Two cache names are set: a shared file, and the file for this playlist,
            // CACHE_FILENAME.
            Audio534581.this.audioCacheService.mergeCache("audio_cache.dat");
            Audio534581.this.audioCacheService.switchCache(CACHE_FILENAME);
            // A cache file already loaded sends no LOADED broadcast, so its entries are synced now.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio534581.this.cacheServiceBound = false;
            // The cache service handle belongs to the disconnected service, so it is dropped.
            Audio534581.this.cacheServiceHandle = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick toggles the current-time view between visible and invisible, so one full blink
        // cycle takes two ticks. Before setCurrentTimeText has looked the view up, a tick does
        // nothing and blinkOn keeps its phase.
        @Override
        public void run() {
            if(Audio534581.this.currentTimeView != null) {
                if(Audio534581.this.blinkOn) {
                    Audio534581.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio534581.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // blinkOn holds the blink phase of the current-time view and flips on every
                // tick.
                Audio534581.this.blinkOn = !Audio534581.this.blinkOn;
            }
        }
    });

    /**
     * This updates the bar and time label once per second. It stops rescheduling as soon as the
     * service is no longer playing, and refreshControls starts it again. A position of -1 means
     * unknown and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Once onStop nulls seekBar, the runnable neither draws nor reschedules itself, which
            // ends the loop until refreshControls posts it again.
            if(Audio534581.this.audioService != null && Audio534581.this.seekBar != null) {
                int position = Audio534581.this.audioService.getPosition();
                if(position != -1) {
                    Audio534581.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // A progress of -1 is clamped by the bar to its minimum, so the bar shows as
                    // empty while the label reads 0:00.
                    Audio534581.this.seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if(Audio534581.this.audioService.isPlaying()) {
                    // The next tick is posted on the seek bar view. If the service has stopped
                    // playing, no tick is posted and the bar keeps its last value.
                    Audio534581.this.seekBar.postDelayed(Audio534581.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        // playTrack moves the local playlist's current index even when the service is not yet
        // available. A tap before binding still selects the row.
        playTrack(position);

        // Events
        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * The mode is applied to the service and the local playlist, shown on the indicator, and saved
     * under REPEAT_MODE, which getRepeatMode reads first. A null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The mode is stored by enum name. Renaming a RepeatMode constant would make
                // getRepeatMode's valueOf throw on preferences written earlier.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes to disk synchronously on the calling thread before returning.
                prefsEditor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Picks the icon and tint for the mode. ONE_TRACK gets the repeat-one icon in activeColor,
     * ALL_TRACKS the plain icon in activeColor, and OFF the plain icon in inactiveColor. Without
     * the indicator view, nothing happens.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            int iconResId = R.drawable.ic_repeat_black_24dp;
            int color;

            switch(mode) {
                case ONE_TRACK:
                    iconResId = R.drawable.ic_repeat_one_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(iconResId));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(iconResId));
                    // This colorPrimary filter is replaced by the activeColor filter applied after
                    // the switch, so ALL_TRACKS ends up tinted like ONE_TRACK.
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    iconResId = R.drawable.ic_repeat_black_24dp;
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(iconResId));
                    color = inactiveColor;
                    break;
                // The default branch sets its own icon and filter and returns, skipping the shared
                // filter call below.
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(iconResId));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * SHUFFLE changes only the tint to activeColor and keeps whatever icon is already set.
     * SEQUENTIAL resets the icon and uses inactiveColor. Without the view, nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(buttonShuffle != null) {
            int color;

            switch(mode) {
                case SEQUENTIAL:
                    buttonShuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp
                    ));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    buttonShuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp
                    ));
                    buttonShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            buttonShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    /**
     * Every entry uses the track position as its item id, so onContextItemSelected can find the
     * track. The track info entry appears only when the item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // A null playlist or an out-of-range position leaves the menu empty, so a stale long-press
        // shows nothing.
        if(this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selectedItem = this.playlist.getItem(position);
        if(selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);

            menu.add(MENU_GROUP_TRACK_INFO, position, 0,
                R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on phone-capable devices.
        if(this.ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0,
                R.string.audio_context_menu_ringtone
            );
        }

        if(this.notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                R.string.audio_context_menu_notification_sound
            );
        }
        if(this.alarmEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                R.string.audio_context_menu_alarm_sound
            );
        }

        if(this.shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0,
                R.string.audio_context_menu_share
            );
        }

        // The cache entries of a cacheable track are offered where onContextItemSelected acts on
        // this row: by its cache state, and by whether it is the service's current track.
        if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            // With the cache service unbound, the state is taken from CacheItem.empty() instead of
            // a real entry.
            CacheItem cacheItem = (this.audioCacheService != null) ? this.audioCacheService.getItem(selectedItem.uri) : CacheItem.empty();
            // QUEUED and DOWNLOADING both count as pending. A pending item does not offer
            // play-stream or cache-stream, so a second download of the same URI is not offered.
            boolean pending = (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
            // current means the service holds this playlist and this row is its current index. It
            // is what separates the pause, stop and replay entries from the rest.
            boolean current = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(position);

            // Only an unpinned item that is not pending is offered streaming and caching. A pinned
            // item gets play-downloaded and delete instead.
            if(!cacheItem.pinned && !pending) {
                menu.add(MENU_GROUP_PLAY_STREAM, position, 0, R.string.audio_context_menu_play_stream);
                menu.add(MENU_GROUP_CACHE_STREAM, position, 0, R.string.audio_context_menu_cache_stream);
            }
            if(pending && this.audioCacheService != null) {
                menu.add(MENU_GROUP_CANCEL_PENDING_CACHE, position, 0, R.string.audio_context_menu_cancel_pending_cache);
            }
            // audioService is non-null here, because current can only be true when
            // isPlayingCurrentPlaylist found the service.
            if(current && this.audioService.isPaused()) {
                menu.add(MENU_GROUP_PLAY_PAUSED_STREAM, position, 0, R.string.audio_context_menu_play_paused_stream);
            }
            // A pinned copy is offered for playing only on rows other than the current one. The
            // current row uses the paused, pause, stop and replay entries.
            if(cacheItem.pinned && !current) {
                menu.add(MENU_GROUP_PLAY_DOWNLOADED_STREAM, position, 0, R.string.audio_context_menu_play_downloaded_stream);
            }
            if(current && this.audioService.isPlaying()) {
                menu.add(MENU_GROUP_PAUSE_PLAYING_STREAM, position, 0, R.string.audio_context_menu_pause_playing_stream);
            }
            if(current) {
                menu.add(MENU_GROUP_STOP_PLAYING_STREAM, position, 0, R.string.audio_context_menu_stop_playing_stream);
                menu.add(MENU_GROUP_REPLAY_STREAM, position, 0, R.string.audio_context_menu_replay_stream);
            }
            if(cacheItem.pinned) {
                menu.add(MENU_GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_delete_cache);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE excludes the
     * device.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int labelId;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        // The localized label is used as the format argument in setTrackAsSound's error toasts.
        return getString(labelId);
    }

    /**
     * A null value always counts as not different, so it is never submitted.
     */
    private boolean isDifferentHtml(String html) {
        // Do not resubmit the stream whose status page caused a parse error last time
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file exists at the
     * path the service resolves.
     */
    private boolean cacheFileExists(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
            && new File(this.audioCacheService.getCacheFilePath(filePath)).exists();
    }

    /**
     * The checks run in order: storage mounted, playlist, valid item, not live, ringtone needs
     * telephony. The work is done by SetRingtoneService, which reports back through RINGTONE_SET
     * or ERROR broadcasts.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        // getSoundTypeName runs before any other check, so an unknown ringtoneType throws before
        // storage or the playlist is examined.
        String soundType = getSoundTypeName(ringtoneType); // "ringtone", "notification sound", or "alarm sound"

        // External storage must be mounted before anything else is checked. Each failure below
        // shows its own long toast and returns without starting the service.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, soundType
            ), Toast.LENGTH_LONG).show();

            return;
        }

        if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives null and is reported the same way as a missing item.
        AudioItem selectedItem = this.playlist.isValidIndex(position) ?
            this.playlist.getItem(position) :
            null;

        if(selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(
                R.string.unable_to_set_live_stream, soundType
            ), Toast.LENGTH_LONG).show();

            return;
        }

        // Check for phone capable
        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            return;
        }

        // The item, the playlist folder and the type travel as extras. The service is started
        // rather than bound, so the request does not depend on a binding to this activity.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * The control bar stub is inflated before the button lookups below, which search the inflated
     * layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534581_activity_title);

        // The control bar comes from a ViewStub. A layout without the stub skips inflation, and
        // the control lookups below then return null and are skipped.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate() == null) {
                // Just in case
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null) {
            // All six control views share this activity as their click listener, and onClick tells
            // them apart by view id.
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the calls below use it without a null
        // check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter updates never change the list's own size, so a full relayout is not needed.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means the theme colour has not been read yet.
        if(this.themeColor == -1) {
            this.themeColor = AppInfo.getThemeColor(this);
        }

        // gettingTrackInfo records whether a fetch was underway or the dialog was showing before
        // recreation. Below, it only decides the saved-playlist age passed to refreshPlaylist.
        boolean gettingTrackInfo;
        if(savedInstanceState != null) {
            // It starts as the saved showing flag and becomes true as well when a pending track
            // was saved.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // Every key read here must match exactly the key written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending track means a track-info fetch was interrupted by recreation.
            // onPrepareDialog starts the fetch again for it.
            if(this.pendingTrack != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key restores as a null string, and a missing offset restores as 0.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, so the control bar does not go blank before the
            // service reconnects and refreshControls runs.
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // -1 means no track was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;

        // A load or expansion is already running, for example across a configuration change. No
        // new request is started here; the manager's broadcast delivers the playlist to
        // PlaylistManagerReceiver.
        if(Audio534581_PlaylistManager.isLoadingOrExpanding(this)) {
            // The expandable flags are recomputed only on a fresh start. On recreation the values
            // restored from the bundle above are kept.
            if(savedInstanceState == null) {
                // Both flags take the same value here, because the refresh item is offered only
                // for expandable playlists.
                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(
                    this, R.array.Audio534581_track_types, R.array.Audio534581_track_files
                );
            }

            // Only a running expansion starts the refresh spinner here. PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it later.
            if(Audio534581_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio534581_track_types, R.array.Audio534581_track_files
            );

            if(this.playlistExpandable) {
                this.needRefreshAction = true;

                // A 24-hour maximum age is 86,400,000 ms. Zero is passed instead when the activity
                // is recreated while the track info dialog was showing or being fetched.
                long maxAgeMillis = (!this.showingTrackInfo && !gettingTrackInfo ? SAVED_PLAYLIST_MAX_AGE_MILLISECS : 0);
                refreshPlaylist(maxAgeMillis);
            } else {
                // This playlist does not need expanding, so it is built right away from the
                // resource arrays. No manager round-trip or broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id, origin, modes and owner class match those set in expandPlaylist, so both
                // paths label their playlists the same way.
                expander.id = PLAYLIST_ID;
                expander = expander.withResources(
                    this,
                    R.array.Audio534581_track_files,
                    R.array.Audio534581_track_titles,
                    R.array.Audio534581_track_descriptions,
                    R.array.Audio534581_track_types
                );
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                // The adapter is created here. On the manager path, it is created when
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives instead.
                updateList();
            }
        }

        // The volume keys control the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into contentAdLayout. onDelayedAdLoad repeats the same call for a later
        // load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * A colour of -1 means "resolve from the toolbar theme". Since -1 is 0xFFFFFFFF, opaque white
     * cannot be passed as an explicit colour. If no toolbar theme resolves, activeColor keeps its
     * previous value.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(toolbarThemeId != 0) {
                // The foreground colour of the toolbar theme becomes the active tint.
                color = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, toolbarThemeId));

                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        // The inactive colour starts equal to the active one and becomes its contrast colour only
        // when a toolbar theme exists. Without one, active and inactive indicators look the same.
        this.inactiveColor = this.activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            // The inactive tint is derived from the toolbar theme together with the active colour.
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeId), this.activeColor);
        }

        // Play, pause, prev, next and the title and time texts use activeColor. Shuffle and repeat
        // start in inactiveColor, and the indicator update methods recolour them by mode.
        ImageView imgView = (ImageView)findViewById(R.id.play);
        if(imgView != null) {
            imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.pause);
        if(imgView != null) {
            imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imgView = (ImageView) findViewById(R.id.prev);
        if(imgView != null) {
            imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.next);
        if(imgView != null) {
            imgView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imgView != null) {
            imgView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imgView != null) {
            imgView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * This asks the manager to load PLAYLIST_FILENAME if the saved copy is no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.action.LOAD", null,
            this, Audio534581_PlaylistManager.class
        );
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The first fully visible row is saved, or 0 when no row is fully visible (-1). updateList
     * scrolls back to this index.
     */
    private void savePlaybackState() {
        if(this.layoutManager == null) {
            return;
        }

        int listIndex;
        listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1) {
            listIndex = 0; // Just in case
        }

        // These keys live in the per-activity file that getPreferences returns, named after this
        // activity class. It is separate from getPrefs, which holds the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) {
            return;
        }

        editor.putInt("listIndex", listIndex);

        // The playback state and current track are saved only when a playlist exists. Otherwise
        // the values from earlier saves stay in place.
        if(playlist != null) {
            // The playback state is stored by enum name.
            editor.putString("playerState", playlist.playbackState.name());
            // The value is -1 when the playlist has no current track.
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();

    }

    /**
     * The adapter is created once and later only given the new playlist. After that the list
     * scrolls to the saved index and any pending auto-play is resolved.
     */
    private void updateList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio534581
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // The default is the top of the list when savePlaybackState has never run.
            int listIndex = prefs.getInt("listIndex", 0);

            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null) {
            if(this.audioService != null) {
                // An auto-play is started only when the service is buffering, or is paused on a
                // different playlist. autoPlayTrack is consumed either way, so it never fires a
                // second time.
                if(this.autoPlayTrack >= 0) {
                    // currentPlaylist compares with the service's playlist, which may be this very
                    // object after onServiceConnected adopted it.
                    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                    // Example: the service is paused on another playlist and autoPlayTrack is 2,
                    // so track 2 of this playlist starts. If the service is paused on this
                    // playlist or is playing, nothing starts.
                    if(this.audioService.isPreparing() || (this.audioService.isPaused() && !currentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayPending) {
                    boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                    if(this.audioService.isPreparing() || (this.audioService.isPaused() && !currentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play requested, the method returns here and autoPlayPending
                    // stays untouched.
                    return;
                }

                // Reached after either auto-play branch, whether or not playback was actually
                // started.
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The index is set on the local playlist before it goes to the service. The PLAY intent then
     * names the same position. Nothing is played if the adapter has no item at that position.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, not from this.playlist. A row the adapter does not
        // have sends no PLAY request, even though the local index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;

        // Nothing happens unless audioService is already set. So the bindService branch below runs
        // only when a service reference exists but the connection has been marked unbound. In that
        // case refreshControls waits for onServiceConnected.
        if(selectedItem != null && this.audioService != null) {
            // The service receives the local playlist, already pointing at position, before the
            // PLAY intent is sent. Both describe the same track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;

            // The PLAY intent doubles as the bind intent. After binding, onServiceConnected
            // refreshes the controls, so the method returns here instead of calling
            // refreshControls against a disconnected service.
            if(!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshControls();
        }
    }

    /**
     * Prev and next go to the service only while it holds this playlist. Otherwise they move the
     * local cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        int id = view.getId();

        if(id == R.id.play) {
            if(this.audioService != null) {
                // The play button always hands the local playlist to the service first, even if
                // the service was playing a different playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // With no playlist, track 0 is requested.
                intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                // Every play request in this class sends player type 0.
                intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Events
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // isPlayingCurrentPlaylist also guarantees that audioService is non-null for the
            // intent below.
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
                // retreat and advance move only the local current index. notifyDataSetChanged
                // redraws every row so the new current index shows, and no playback starts.
                this.playlist.retreat();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between the two modes. Any mode other than SEQUENTIAL counts as on and
            // switches shuffle off.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Each tap moves to the next mode in the order OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF.
            switch(getRepeatMode()) {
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

    /**
     * The item id carries the track position. Cases that return true skip the shared tail;
     * PLAY_STREAM and the play cases break to reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track position, so the base class handles the selection.
        if(trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    if(selectedItem != null) {
                        this.pendingTrack = selectedItem;

                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // pendingTrack.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case MENU_GROUP_RINGTONE:
                if(this.ringtoneEnabled) {
                    // With write-settings access, the sound is applied at once. Otherwise
                    // requestSettingsPermission asks first, and onActivityResult resumes the same
                    // request after the system settings screen.
                    if(canWriteSettings()) {
                        this.applySoundChoice(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(
                            REQUEST_SET_RINGTONE,
                            trackIndex
                        );
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if(this.notificationEnabled) {
                    if(canWriteSettings()) {
                        this.applySoundChoice(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(
                            REQUEST_SET_NOTIFICATION_SOUND,
                            trackIndex
                        );
                    }
                }
                return true;

            case MENU_GROUP_ALARM_SOUND:
                if(this.alarmEnabled) {
                    if(canWriteSettings()) {
                        this.applySoundChoice(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        this.requestSettingsPermission(
                            REQUEST_SET_ALARM_SOUND,
                            trackIndex
                        );
                    }
                }
                return true;

            case MENU_GROUP_SHARE: {
                    Intent intent = null;

                    if(this.shareEnabled) {
                        // Get item from playlist
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(trackIndex);
                            if(selectedItem != null) {
                                // describeTrack returns text already wrapped in listening_to. Only
                                // a result with length 0 falls back to the app name.
                                String trackTitle = describeTrack(selectedItem);
                                if(trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                }

                                // A plain-text ACTION_SEND lets any app that accepts text receive
                                // the share.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                return true;

            // Only non-live streamable items are queued for download with auto-play. When the
            // cache service is unbound, the same request is sent as a started-service intent.
            case MENU_GROUP_PLAY_STREAM: {
                    if(this.playlist == null) {
                        return true;
                    }

                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    // This is the same eligibility test onCreateContextMenu used to offer the
                    // entry, repeated because the playlist may have changed since the menu was
                    // built.
                    if(selectedItem == null || !selectedItem.isCacheable() || selectedItem.type.isLiveStream()) {
                        return true;
                    }

                    // Each play request gets a fresh request code. PendingIntent.getService with
                    // flag 0 returns the existing PendingIntent when the request code and intent
                    // match apart from extras, so a reused code would carry an earlier track's
                    // TRACK_INDEX and TITLE.
                    int requestId = IdGenerator.next();
                    Playlist playlistInstance = this.playlist;
                    String trackTitle = selectedItem.title;

                    Intent playIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                    if(playlistInstance != null) {
                        // Only the playlist's id and the manager prefix go into the intent,
                        // together with a pending load intent for PLAYLIST_FILENAME added below.
                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_ID", playlistInstance.id);
                    }
                    playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_MANAGER_PREFIX", Audio534581_PlaylistManager.getActionPrefix());
                    if(trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TITLE", trackTitle);
                    }

                    Intent playlistLoadIntent = Audio534581_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    // The load intent gets its own fresh request code for the same reason, so it
                    // does not collide with the play PendingIntent or with earlier load requests.
                    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                    playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                    // The cache service fires this PendingIntent once the download can be played.
                    // It targets AudioService by class and carries the playlist id, so it does not
                    // depend on this activity still running.
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                    // If getService returns null, no download is requested and a toast reports
                    // that the audio service could not be started.
                    if(playPendingIntent != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", true);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT", playPendingIntent);

                            startService(intent); // Start, so download isn't canceled when service unbinds
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                // break, unlike return true, leads to the event calls and the final return true
                // after the switch.
                break;

            case MENU_GROUP_CACHE_STREAM:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            // queueDownload only queues the URI. CacheSyncTask calls queueDownload
                            // again for entries still QUEUED once downloads are allowed.
                            this.audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);

                            startService(intent); // Start, so download isn't canceled when service unbinds
                        }
                    }
                }
                return true;

            case MENU_GROUP_CANCEL_PENDING_CACHE:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);
                    if(selectedItem != null) {
                        // Cancelling requires a bound cache service. When it is unbound, the entry
                        // is not offered in the menu and nothing happens here.
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;

            case MENU_GROUP_PLAY_PAUSED_STREAM:
            case MENU_GROUP_PLAY_DOWNLOADED_STREAM:
                // Both entries play the row through playTrack, just as a tap on the row would.
                playTrack(trackIndex);
                break;

            // Pause acts only when the selected row is the service's current item in this
            // playlist. Other rows are ignored.
            case MENU_GROUP_PAUSE_PLAYING_STREAM:
                if(this.audioService != null && this.playlist != null) {
                    if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoStart(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                return true;

            // Stop acts only when the selected row is the service's current item in this playlist.
            case MENU_GROUP_STOP_PLAYING_STREAM:
                if(this.audioService != null && this.playlist != null) {
                    if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoStart(false);

                            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                return true;

            // The current track is rewound to 0. Any selected row, current or not, has its saved
            // position reset to 0 when the cache service is bound.
            case MENU_GROUP_REPLAY_STREAM:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;

                    // Example: the service is paused on row 3 of this playlist and row 3 is
                    // chosen, so playback seeks to 0. Choosing row 5 only resets row 5's saved
                    // position, and only with the cache service bound.
                    if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        // Paused or stopped, so if same track, just seek back to 0
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);

                        if(this.audioCacheService != null) {
                            // Saved positions are keyed by the track's URI.
                            this.audioCacheService.setSavedPosition(this.playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        String url = this.playlist.getUri(trackIndex);
                        this.audioCacheService.setSavedPosition(url, 0);

                        changed = true;
                    }

                    // The rows are redrawn only when a position was actually reset.
                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case MENU_GROUP_DELETE_CACHE:
                if(this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(trackIndex);

                    if(selectedItem != null) {
                        if(this.audioCacheService != null) {
                            // Deletion works whether or not the cache service is bound. The DELETE
                            // intent starts the service when it is not.
                            this.audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);

                            startService(intent); // Start, so download isn't canceled when service unbinds
                        }
                    }
                }
                return true;

            // Unknown groups go to the base class, and the event calls at the end do not run for
            // them.
            default:
                return super.onContextItemSelected(item);
        }

        // Events
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * The pending code and track are stored first because the rationale dialog and
     * onRequestPermissionsResult finish the request later. They are cleared at once only when
     * storage permission is already granted. requestCode also serves as the permission request
     * code, so it must be one of the REQUEST_SET_* values.
     */
    private void applySoundChoice(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;

        // Storage permission is the second step after write-settings access. When it is already
        // granted, the sound is set now and the pending request ends.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch(requestCode) {
                case REQUEST_SET_RINGTONE:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestTrack = -1;
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale is explained first. The system request then happens only from the
            // positive button, and any other outcome drops the pending request.
            showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This reads pendingRequestCode when the button is pressed, not
                                // the requestCode argument. A cancel before that point leaves it
                                // at -1.
                                ActivityCompat.requestPermissions(
                                    Audio534581.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                }
            );
        } else {
            // With no rationale to show, the system prompt appears directly, and
            // onRequestPermissionsResult receives requestCode.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode
            );
        }
    }
    
    /**
     * This is the first step of the two-step sound flow: write-settings access, then storage
     * permission in applySoundChoice. The choice is kept in the pending fields across the trip to
     * the system settings screen.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestTrack = trackIndex;

        // First, get permission to modify device ringtone settings
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;

                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // ACTION_MANAGE_WRITE_SETTINGS opens the system screen that grants
                            // write-settings access. Its return reaches onActivityResult with
                            // ACTIVITY_RESULT_REQUEST_CANWRITE.
                            intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI must name this app's application id, or the settings
                            // screen opens for a different package or fails.
                            intent.setData(Uri.parse("package:com.Pelretor.suaraMUSIKPERSIB"));

                            startActivityForResult(intent, ACTIVITY_RESULT_REQUEST_CANWRITE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back or outside-touch dismissal, which reaches neither button.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        // Both buttons use the same listener. A button tap dismisses the dialog without calling
        // the cancel listener, so the listener must handle negative choices itself.
        builder.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The system write-settings screen gives no useful result code, so resultCode is ignored and
     * the grant is read back with canWriteSettings. Only after that does the stored sound request
     * continue, into the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Final step: Check if can write settings after giving user a choice
            case ACTIVITY_RESULT_REQUEST_CANWRITE: {
                if(this.canWriteSettings()) {
                    // Now try again
                    if(this.pendingRequestCode != -1 && this.pendingRequestTrack != -1) {
                        applySoundChoice(this.pendingRequestCode, this.pendingRequestTrack);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRequestTrack = -1;
                }
            }
            break;
        }

        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults counts as denied. The pending request is cleared in every case,
     * including request codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRequestTrack was stored by applySoundChoice before the permission
                    // prompt, and is cleared below once it has been used.
                    setTrackAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
     * messages.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
        }
    }

    /**
     * The list position and playback state are saved every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        this.retainingInstance = false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Track info dialog: each section's heading, divider and text are hidden together when its
     * value is null or empty. A missing title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                // Both conditions are needed. The view exists only after onCreateDialog, and while
                // showingTrackInfo is false the dialog keeps its earlier content.
                if(this.showingTrackInfo && this.trackInfoView != null) {
                    TextView tv;

                    tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        tv.setText(
                            (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                                this.trackInfoTitle :
                                this.getString(R.string.track_has_no_title)
                        );
                    }

                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // The shoutcast section shows the multi-line status text built by
                    // showTrackInfo. Every other path sets it to an empty string, which hides the
                    // section.
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    // The saved scroll offset is applied only when a description is shown. Without
                    // one, the scroll view keeps whatever position it has.
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out. This restores the offset saved across
                                // recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio534581.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // With no pending track there is nothing to fetch. The spinner is removed in a
                // posted runnable rather than while the dialog is still being prepared.
                if(this.pendingTrack == null) {
                    if(this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio534581.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Execute task to get text to display for URL
                if(this.pendingTrack.type.isLiveStream()) {
                    // A live stream whose URL equals the last unparseable one is not fetched
                    // again. It shows empty metadata instead.
                    if(isDifferentHtml(this.pendingTrack.uri)) {
                        // The item is captured in a final local, so the listener keeps it after
                        // showTrackInfo or a cancel clears pendingTrack.
                        final AudioItem item = this.pendingTrack;
                        ShoutcastInfoTask.TrackListener l = new Audio534581TrackListener(this, item);
                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(l);
                        // pendingTask is stored so that the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        this.pendingTask = infoTask;

                        String urlString = this.pendingTrack.uri;
                        // AsyncTask.execute may run only once per task, so a new task is built for
                        // every fetch.
                        infoTask.execute(urlString);
                    } else {
                        // No network request is made. The dialog opens with the item's own title
                        // and description and no status section.
                        showTrackInfo(this.pendingTrack, ShoutcastMetadata.empty());
                    }
                } else {
                    final AudioItem item = this.pendingTrack;
                    final MetadataCallback l = new Audio534581MetadataListener(this, item);
                    // Asset tracks are read through a file descriptor under the playlist folder.
                    // Other non-live tracks are fetched by URL.
                    if(this.pendingTrack.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(l);
                        this.pendingTask = infoTask;

                        try {
                            String fileName = this.pendingTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // A null or empty folder means the URL is used as the asset path as it
                            // stands.
                            if(folder != null && !"".equals(folder)) {
                                // Example: folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3".
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws an IOException when the asset cannot be opened this
                            // way, which leads to the catch below.
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            infoTask.execute(afd);
                        } catch(IOException e) {
                            e.printStackTrace();

                            // Both pending fields are cleared before the fallback is posted, so
                            // the fetch counts as finished and a cancel finds nothing to stop.
                            this.pendingTask = null;
                            this.pendingTrack = null;

                            if(this.handler != null) {
                                // Posting defers the dialog change until onPrepareDialog has
                                // returned. The fallback shows the item's title and description.
                                this.handler.post(new Audio534581InfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(l);
                        this.pendingTask = infoTask;

                        String urlString = this.pendingTrack.uri;
                        infoTask.execute(urlString);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the share text, for example title "Song", artist "A", album "B" giving "Song (A, B)".
     * A shareable item appends " " and its URL. With no title, only the URL is used. The result,
     * even when empty, is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem selectedItem) {
        String trackTitle = "";
        if(selectedItem != null) {
            String itemTitle = selectedItem.title;

            if(itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = selectedItem.artist;
                String itemAlbum = selectedItem.album;
                String itemYear = selectedItem.year;

                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                boolean hasExtra = (hasArtist || hasAlbum || hasYear);

                if(hasExtra) {
                    // Example with artist "A" only: "Song (A)". With album "B" and no artist, the
                    // text reads "Song (B)".
                    trackTitle = itemTitle + " (";

                    if(hasArtist) {
                        trackTitle += itemArtist;

                        if(hasAlbum) {
                            trackTitle += ", " + itemAlbum;
                        }

                        if(hasYear) {
                            trackTitle += ", " + itemYear;
                        }
                    } else if(hasAlbum) {
                        trackTitle += itemAlbum;

                        if(hasYear) {
                            trackTitle += ", " + itemYear;
                        }
                    } else if(hasYear) {
                        trackTitle += itemYear;
                    }

                    trackTitle += ")";
                } else {
                    trackTitle = itemTitle;
                }

                // Example: "Song (A)" on a shareable item with URI U becomes "Song (A) U".
                if(selectedItem.isShareable()) {
                    if(trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += selectedItem.uri;
                }
            } else {
                String url = selectedItem.uri;

                if(url != null && url.length() > 0) {
                    trackTitle = selectedItem.uri;
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The repeat items count as handled only when a playlist exists. The shuffle items are
        // never marked handled, so super also receives them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
                String shareTitle = "";

                // A prepared service supplies the now-playing text and current item. Otherwise the
                // local playlist's current track is described.
                if(this.audioService != null && this.audioService.isPrepared()) {
                    String songTitle = this.audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a song title.
                    if(songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, songTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(shareTitle.length() > 0) {
                            shareTitle += " ";
                        }

                        shareTitle += currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareTitle = describeTrack(this.playlist.getCurrentItem());
                }

                // Fall back to app name
                if(shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareTitle);

                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // audioService is non-null in the second test, because isPlayingCurrentPlaylist
                // has already checked it.
                if(this.isPlayingCurrentPlaylist() && this.audioService.getCurrentItem() != null) {
                    // This only scrolls. The current track is neither changed nor played.
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before rebuilding, so updateList can scroll back to
                // it.
                savePlaybackState();

                // expandPlaylist rebuilds from the resource arrays even if a saved copy exists,
                // and its result is saved through SAVE_AFTER_EXPANDING.
                expandPlaylist();

                // Events
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes each time the menu is prepared, so
        // they match changes made from the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();

            if(submenu != null) {
                MenuItem submenuItem = submenu.findItem(
                    (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on
                );

                if(submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();

            if(submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int submenuResId = R.id.repeat_mode_off;

                // A mode that no case matches keeps the initial repeat_mode_off.
                switch(mode) {
                    case OFF:
                        submenuResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        submenuResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        submenuResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem submenuItem = submenu.findItem(submenuResId);

                if(submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning to an expandable playlist rechecks the manager's stored status. EXPANDED expands
     * again, and SAVED reloads the saved file if it is younger than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(this.playlistExpandable) {
            AdHelper.resume();

            // readStatus returns the manager's last recorded state. Any status other than EXPANDED
            // or SAVED leaves the playlist as it is.
            PlaylistStatus status = Audio534581_PlaylistManager.readStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                refreshPlaylist(SAVED_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * This records that the instance is being kept across a configuration change; onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * The keys written here must match those read in onCreate. The scroll offset is saved only
     * while the info dialog is showing and its scroll view exists; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Only a fetch still in progress saves its item. onCreate treats the presence of the key
        // as an interrupted fetch.
        if(this.pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo) {
            if(this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    // The live scroll position is copied into the field as well as into the
                    // bundle.
                    this.trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    /**
     * The player type is reread on every start. The service is bound only if no bind is active or
     * in progress.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;

            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);

            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service and unbound with it in onStop.
        if(!this.cacheServiceBound) {
            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START", null, this, AudioCacheService.class);
            this.cacheServiceBound = bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop nulls the fields, so a
        // start without a stop never registers a receiver twice.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if(this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // This runs before any new service connection is made. onServiceConnected refreshes again
        // once the service connects.
        refreshControls();
    }

    /**
     * This asks the manager to write the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.action.SAVE", null,
            this, Audio534581_PlaylistManager.class
        );
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager takes the playlist from this static hand-off, not from the intent. It is set
        // before startService so it is in place when the SAVE action runs.
        Audio534581_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * The expandable playlist is saved unless the manager is already saving or expanding. All
     * three receivers are unregistered and nulled so onStart registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(this.playlistExpandable) {
            // No save is queued while the manager is saving or expanding. An expansion already
            // writes its result through SAVE_AFTER_EXPANDING.
            if(!Audio534581_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(this.cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread, and a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound || this.serviceStarted) {
            // unbindService also runs when only serviceStarted is set, so a bind that was
            // requested but has not yet connected is released too.
            unbindService(this.audioConnection);

            this.serviceBound = false;
            // Clearing serviceStarted lets the next onStart bind again.
            this.serviceStarted = false;
        }

        if(this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if(this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // These view references are dropped, and the setters and refreshControls look the views up
        // again.
        this.trackTitleView = null;
        this.seekBar = null;

        // The spinner is stopped here because PLAYLIST_EXPANDED can no longer reach this activity
        // once its receiver has been unregistered above.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int colorOfTextOnBackground) {
        // -1 means no primary colour was found. The control bar background is then left as it was,
        // but the theme colours are still reapplied from colorOfTextOnBackground.
        if(primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout viewGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (viewGroup != null) {
                viewGroup.setBackgroundColor(this.toolbarColor);
            }
        }

        // When colorOfTextOnBackground is -1, the colours come from the toolbar theme, as they do
        // in onCreate.
        applyThemeColors(colorOfTextOnBackground);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The refresh item exists only when the playlist can be refreshed. If a spinner was requested
     * before the menu existed, it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. If it is still null,
     * progressWhenReady records the request, and onCreateOptionsMenu replays it once the item is
     * found.
     */
    private void updateRefreshMenu() {
        this.progressWhenReady = (this.refreshMenuItem == null);

        if(!this.progressWhenReady) {
            // Expanding the refresh item's action view shows the spinner, and stopRefreshAnimation
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // This also clears a deferred request, so a menu created later does not start the spinner.
        this.progressWhenReady = false;
    }

    /**
     * Cancelling the progress dialog stops the fetch only if a task is pending. Otherwise the
     * dialog is left for the fetch to remove.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(Audio534581.this.pendingTask != null) {
                            Audio534581.this.pendingTask.cancel(true);
                            Audio534581.this.pendingTask = null;
                            // pendingTrack is cleared as well, so a later onSaveInstanceState does
                            // not save the cancelled fetch for restarting.
                            Audio534581.this.pendingTrack = null;
                            Audio534581.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children. It is replaced whenever the dialog is created again.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onPrepareDialog and
                            // onSaveInstanceState treat the dialog as closed.
                            Audio534581.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio534581.this.showingTrackInfo = false;
                        }
                    })
                    .create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * An unfinished track-info fetch is cancelled and the references to the service and pending
     * track are dropped.
     */
    @Override
    protected void onDestroy() {
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the views that onCreate looks up, among them the recycler, the
        // control-bar stub and contentAdLayout.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This clears the pending fetch, then does all dialog work through handler. That handler was
     * created with the activity on the main thread, so this may be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        // Both pending fields are cleared at once, before the post, so a cancel in between finds
        // no task and leaves the dialog for the posted runnable to remove.
        this.pendingTask = null;
        this.pendingTrack = null;

        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio534581.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // This is an identity check, so it matches only the object that
                    // ShoutcastMetadata.empty() returns. Such a result shows just the item title.
                    if(result == null || result == ShoutcastMetadata.empty()) {
                        Audio534581.this.trackInfoTitle = item.title;
                        Audio534581.this.trackInfoShoutcast = "";
                    } else {
                        String div = System.getProperty("line.separator");

                        String shoutcastTitle;
                        // getSongTitle is used without a null check, so it must return a string,
                        // empty when the song is unknown.
                        if(result.getSongTitle().length() > 0) {
                            // When a song title is known it is appended after a blank line, for
                            // example "Station", a blank line, then "Song".
                            Audio534581.this.trackInfoTitle = item.title + div + div + result.getSongTitle();
                        } else {
                            Audio534581.this.trackInfoTitle = item.title;
                        }

                        // An online value of 0 means offline; any other value means online. The
                        // lines after it are listeners, peak, maximum and bitrate, one per line.
                        if(result.streamStatus == 0) {
                            shoutcastTitle = Audio534581.this.getString(R.string.metadata_status_offline);
                        } else {
                            shoutcastTitle = Audio534581.this.getString(R.string.metadata_status_online);
                        }
                        shoutcastTitle += div;

                        shoutcastTitle += Audio534581.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastTitle += div;

                        shoutcastTitle += Audio534581.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastTitle += div;

                        shoutcastTitle += Audio534581.this.getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastTitle += div;

                        // No separator follows the bitrate line, so the status text ends without a
                        // trailing blank line.
                        shoutcastTitle += Audio534581.this.getString(R.string.metadata_bitrate, result.bitrate);

                        Audio534581.this.trackInfoShoutcast = shoutcastTitle;
                    }

                    // Artist, album and year are always blank on this path, which hides those
                    // sections. The description still comes from the item.
                    Audio534581.this.trackInfoArtist = "";
                    Audio534581.this.trackInfoAlbum = "";
                    Audio534581.this.trackInfoYear = "";
                    Audio534581.this.trackInfoDescription = item.description;
                    Audio534581.this.trackInfoScrollY = 0;

                    Audio534581.this.showingTrackInfo = true;
                    Audio534581.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * This file holds the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), which holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is read first with SEQUENTIAL as its default, so the fallbacks below run
     * only when preferences are unavailable. A stored name that is not a ShuffleMode constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default. An unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The mode is applied to the local playlist and the service's playlist, shown on the
     * indicator, and saved under PLAYLIST_MODE, which getShuffleMode reads first. The service
     * playlist is reshuffled only when there is no local playlist or isSameOrder() is false against
     * it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle runs every time SHUFFLE is chosen, so choosing it again reshuffles the
                // local order.
                this.playlist.shuffle();
            }
        }

        Playlist playlistInstance = null;
        if(this.audioService != null) {
            playlistInstance = this.audioService.getPlaylist();
        }

        if(playlistInstance != null) {
            playlistInstance.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service shares the local instance, that object was already shuffled
                // just above.
                if(this.playlist == null || !playlistInstance.isSameOrder(this.playlist)) {
                    playlistInstance.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The view is cached after the first successful lookup. stopBlinking and the blink runnable
     * act only once this field is set.
     */
    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * This updates the controls from the service's broadcasts, then redraws the rows so the
     * per-track status follows the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is dropped unless the service holds this activity's
            // playlist. This keeps another playlist's state, title or errors off these controls.
            if(!Audio534581.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.STATE");
                int playerType = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing (NullPointerException) or is not a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing:
                        // The title is taken from the service as soon as buffering starts.
                        if(Audio534581.this.audioService != null) {
                            setTrackTitle(Audio534581.this.audioService.getNowPlayingText());
                        }

                        // Preparing counts as playing for the buttons, so pause is visible while
                        // the track buffers.
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped looks the seek bar up again, because onStop may have nulled it.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink. Preparing, Stopped and Playing all stop it,
                        // which leaves the time visible.
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // Playing refreshes the controls first, which sets the bar's maximum and
                        // restarts the progress loop.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update is dropped while the seek bar reference is null, for example
                // after onStop.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, text is blanked unless the placeholder
                // is showing.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(Audio534581.this.audioService != null) {
                    AudioService.PlaybackState state = Audio534581.this.audioService.getPlaybackState();

                    if(state == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE");

                // A null message leaves the current title unchanged.
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Once the cache service has loaded this screen's cache file (LOADED), its entries are synced
     * with the files and the player.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Runs a CacheSyncTask unless one is still running; it needs the cache service bound.
     */
    private void syncCache() {
        if(this.audioCacheService != null && (this.cacheSyncTask == null || this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Does nothing if the time view was never looked up, which leaves the blink state as it is.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // The view is left visible, whatever blink phase it was in.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This task reconciles the cache service's entries for every track with the Wi-Fi state and
     * the service's playback. It returns whether any entry changed, so the list is redrawn only
     * when needed. activity must be set before execute; doInBackground dereferences it without a
     * null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio534581 activity;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            final Audio534581 activity = this.activity;

            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once per run, so a network change during the loop is
                // seen only on the next sync.
                boolean isWifiConnected = NetworkUtils.isCachingAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if(activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is compared instead of the service's
                    // item, and isSamePlaylist also guards every use of isSameItem below.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for(int index = 0; index < n; ++index) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if(item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isSameItem = item.isSameAs(currentItem);

                        if(activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A pinned entry stays pinned only while on Wi-Fi and while its file
                            // still exists on disk.
                            if(cacheItem.pinned) {
                                if(!(isWifiConnected && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(isWifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are started only when downloads are allowed. Live and
                            // non-streamable items are never downloaded.
                            if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Entries marked PLAYING or STREAMING for anything other than the
                                // service's current item in this playlist are set to STOPPED.
                                if(!isSamePlaylist || !isSameItem) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // entry as it is.
                        if(isSameItem && isSamePlaylist) {
                            CacheItem.CacheState state = null;

                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if(activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }

                            if(state != null) {
                                activity.audioCacheService.setState(url, state);
                                changed = true;
                            }
                        }
                    }
                } else { // No audio service
                    int n = activity.playlist.size();

                    for(int index = 0; index < n; ++index) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if(item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if(activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if(cacheItem.pinned) {
                                if(!(isWifiConnected && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(isWifiConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setSaved(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            // A cancelled task never redraws the list, even if entries changed before the cancel.
            if(!this.isCancelled() && changed) {
                // onPostExecute runs on the main thread, so the adapter can be notified directly.
                if(this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the control bar from the service. It looks the seek bar up again, then either
     * disables and zeroes everything for a missing service or another playlist, or fills duration,
     * position, title and buttons. Without a seek bar view, nothing at all is updated.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(this.seekBar != null) {
            // Controls are disabled and zeroed unless the service holds this playlist. The title
            // falls back to the no_track text.
            if(this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);

                if(this.audioService.isPrepared()) {
                    // The seek bar's maximum is the track duration, in the same unit as
                    // getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service title is taken only when no title is showing yet or the no_track
                    // placeholder is shown. A title set by a broadcast or an error is left in
                    // place.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeString;
                    // A value of -1 from getPosition or getDuration is shown as 0:00.
                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);

                        timeString = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);

                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    position = this.audioService.getDuration();
                    if(position != -1) {
                        timeString = TimeFormatter.format(position);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // The progress loop starts only while playing. progressRunnable keeps
                    // rescheduling itself only while isPlaying holds.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // An unprepared service only zeroes the bar. The time labels and maximum keep
                    // their previous values.
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on every refresh. User drags seek the service only when
                // it holds this playlist, but the time label follows the drag in every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio534581.this.audioService != null) {
                            if(Audio534581.this.isPlayingCurrentPlaylist()) {
                                Audio534581.this.audioService.seekTo(progress);
                            }

                            // Just in case, immediately update our seek state
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * This is true whenever the service holds the same playlist, whether playback is playing,
     * paused, stopped or buffering. It is false while the service is unbound or the playlist has
     * not loaded.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null &&
               this.playlist != null &&
               this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The play state is forced to false unless the service holds this playlist. Exactly one of the
     * play and pause buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(playing && this.isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track if it is the same playlist
    private void syncServicePlaylist(Playlist playlist) {
        if(this.audioService != null && playlist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.logState();

                // isEqualTo compares against the field this.playlist. Both callers pass that same
                // field, so the field and the parameter name one playlist.
                if(!oldPlaylist.isEqualTo(this.playlist)) {
                    // A playlist unrelated to the service's returns early, so the service keeps
                    // playing its own playlist untouched.
                    if(!oldPlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Check if current item has changed, and if so, find new current item
                    int index = oldPlaylist.getCurrentIndex();

                    // The old index is kept only while it still points at the track the service is
                    // actually on. Otherwise the service's current item is searched for in the new
                    // playlist, first as an item and then by URL. If neither search finds it, the
                    // index is -1.
                    if(index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if(currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the end leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copy playback state
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            // This is also reached when the service had no playlist at all. errorCount is reset to
            // 0 every time a playlist is handed over.
            this.audioService.setPlaylist(playlist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * This receives the playlist manager's results. The repeat and shuffle modes from preferences
     * override whatever the loaded or expanded playlist carried.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // This is computed before this.playlist is replaced below, so it compares the
                // service's playlist with the old local playlist. It is true when the service has
                // no playlist yet or was already serving this one. Only then is the newly loaded
                // playlist pushed into the service after the list is updated.
                boolean changePlaylist = (Audio534581.this.audioService != null) &&
                    (Audio534581.this.audioService.getPlaylist() == null ||
                        Audio534581.this.audioService.getPlaylist().isSameAs(Audio534581.this.playlist));

                repeatMode = Audio534581.this.getRepeatMode();
                shuffleMode = Audio534581.this.getShuffleMode();

                // The manager hands its result over through getCurrentPlaylist, not through the
                // broadcast itself.
                Playlist playlist = Audio534581_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio534581.this.playlist = playlist;
                    Audio534581.this.playlist.repeatMode = repeatMode;
                    Audio534581.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio534581.this.playlist);

                    updateList();
                    updateShuffleIndicator(Audio534581.this.getShuffleMode());
                    updateRepeatIndicator(Audio534581.this.getRepeatMode());

                    if(changePlaylist) {
                        // For a service that was playing an unrelated playlist, changePlaylist is
                        // false and syncServicePlaylist returned early, so neither step replaces
                        // the service's playlist.
                        Audio534581.this.audioService.setPlaylist(Audio534581.this.playlist);
                        Audio534581.this.audioService.errorCount = 0;
                    }
                }

                // An expansion result always stops the spinner, even if no playlist was handed
                // over.
                stopRefreshAnimation();
            } else if("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS");

                if(status != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name. Only an expansion
                    // error stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Saving and loading errors are ignored here, and the spinner keeps its state.
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            } else if("com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // As with PLAYLIST_EXPANDED, this is evaluated before the local playlist is
                // swapped, so it reflects whether the service was serving the previous local
                // playlist or none at all.
                boolean changePlaylist = (Audio534581.this.audioService != null) &&
                    (Audio534581.this.audioService.getPlaylist() == null ||
                        Audio534581.this.audioService.getPlaylist().isSameAs(Audio534581.this.playlist));

                repeatMode = Audio534581.this.getRepeatMode();
                shuffleMode = Audio534581.this.getShuffleMode();

                Playlist playlist = Audio534581_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio534581.this.playlist = playlist;
                    Audio534581.this.playlist.repeatMode = repeatMode;
                    Audio534581.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio534581.this.playlist);

                    updateList();
                    updateShuffleIndicator(Audio534581.this.getShuffleMode());
                    updateRepeatIndicator(Audio534581.this.getRepeatMode());

                    savePlaylist(); // Resave since it could be a completely new updated one

                    if(changePlaylist) {
                        Audio534581.this.audioService.setPlaylist(Audio534581.this.playlist);
                        Audio534581.this.audioService.errorCount = 0;
                    }

                    // After a load, the controls are rebuilt. The blink restarts if the service is
                    // paused on this playlist.
                    refreshControls();
                    if(Audio534581.this.audioService != null && Audio534581.this.isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = Audio534581.this.audioService.getPlaybackState();

                        if(state == AudioService.PlaybackState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534581_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * This builds the playlist from the resource arrays through the manager service.
     * SAVE_AFTER_EXPANDING asks for the result to be written to PLAYLIST_FILENAME, and
     * PLAYLIST_EXPANDED or ERROR ends the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.Pelretor.suaraMUSIKPERSIB.Audio534581.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio534581_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager receives this playlist through the static hand-off before the EXPAND intent
        // starts. It is built from the id and modes only, and the tracks come from the
        // resource-array ids sent as extras below.
        Audio534581_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534581_track_files);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534581_track_titles);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534581_track_descriptions);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534581_track_types);

        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or is deferred until the options menu exists.
        updateRefreshMenu();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
