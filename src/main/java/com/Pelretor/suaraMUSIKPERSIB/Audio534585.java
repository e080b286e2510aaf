/*
 * Runs a screen that lists one fixed playlist and drives its playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and seek controls above a track
 * list. When the track resources are expandable, Audio534585_PlaylistManager loads, expands and
 * saves the list, passing it back through its static current-playlist slot and announcing results
 * with local broadcasts. Otherwise onCreate builds the list directly from resource arrays. onStart
 * binds the playback and cache services and registers four local receivers, and onStop undoes
 * them, so service fields may be null or stale between those calls.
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
 * The activity listens for its own control-button clicks. It also handles row clicks and row
 * context menus for the PlaylistAdapter that updatePlaylistView creates, passing itself in all
 * three listener slots.
 */
public class Audio534585 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Playlist file name used in every load, expand and save request and in the load PendingIntent
     * built for cached playback, so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_PATH = "Audio534585_playlist.json";
    /**
     * Cache file names handed to the cache service when it connects: MEMORY_CACHE_FILENAME is
     * merged first, then the service is switched to PLAYLIST_CACHE_FILENAME.
     */
    private static final String MEMORY_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Audio534585_cache.dat";
    /**
     * Managed dialog ids. DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
     * starts the metadata fetch, and DIALOG_TRACK_INFO shows the fetched result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached, passing the style key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private int toolbarBackgroundColor;
    private String statusText;
    /**
     * Assigned from the binder in playbackConnection and set to null only in onDestroy, so after
     * onStop unbinds it can still point at the service; every use guards against null.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * cleared on disconnect and after unbinding in onStop, which uses it to decide whether to
     * unbind.
     */
    private boolean cacheBound;
    /**
     * Assigned when the cache service connects and not cleared elsewhere in this class; menu and
     * cache handlers fall back to plain intents while it is still null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on each cache connection and cancelled in onStop, so a sync never outlives the
     * binding that started it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and reapplied by
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog texts, set by fillTrackInfo, rendered by onPrepareDialog, and saved and
     * restored through the instance state bundle so an open dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set by the context menu before the progress dialog is
     * shown, cleared by showTrackInfo and by cancelling, and parcelled in onSaveInstanceState so
     * onPrepareDialog can fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task; kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against item uris by isNewHtml. A live stream whose uri equals it skips the network
     * fetch and shows empty metadata. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onRestart reloads or re-expands and whether onStop saves the list.
     */
    private boolean playlistIsExpandable;
    /**
     * Consumed by onServiceConnected and updatePlaylistView, which play track 0 when it is set and
     * no AutoPlayTrack index is pending.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the framework retains a configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation, so a refresh animation requested before the options menu existed
     * still starts once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; the OK button and cancel clear
     * it, and onCreate uses it to choose a load age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi trackSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the app theme's color. It is handed to AppInfo.getAppName for the
     * share text when no track label exists.
     */
    int themeColor = -1;
    /**
     * Pending set-as-sound request: pendingRequestCode is 1 (ringtone), 2 (notification) or 3
     * (alarm), and pendingItemIndex is the playlist row. Both stay set across the permission round
     * trips so the result callbacks can finish the job. Both return to -1 when the request ends,
     * is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so each showToast message replaces the previous
     * text instead of queueing a new toast.
     */
    private Toast toast = null;
    /**
     * ARGB ints, white with 0xdf alpha, until applyControlColors derives theme colors.
     * controlColor tints active controls and indicatorColor tints inactive shuffle and repeat
     * states.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * bindRequested is set when bindService is called, and serviceBound when the connection
     * arrives. onStart skips binding while either is true, and onStop unbinds if either is set, so
     * a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches checked both when the context menu is built and again when an entry is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareActionVisible = true;
    /**
     * Visibility the blinker applies on its next run to the current-time label; it flips on every
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with the activity on the main thread, so runnables posted by showTrackInfo and
     * onPrepareDialog execute on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is played by whichever of
     * onServiceConnected and updatePlaylistView runs when both the playlist and the service exist,
     * and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback binding. On connect it reconciles the local and service playlists and may start a
     * pending auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the null checks below cover a
            // get() that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist handoff. The blink restarts here
            // because a recreated screen would otherwise show a paused track with a steady time
            // label.
            updatePlayerState();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // Three cases. If the service already holds an isSameAs playlist, the service's
                // instance is adopted so both sides share one current index and state. If the
                // service is empty, it receives the local playlist. If it holds a different
                // non-empty playlist, that playlist is left alone.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    // isSameAs decides adoption. On a match the local field is replaced by the
                    // service's own object, so both sides read and move one current index.
                    if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        // Error count and auto start are reset whenever a playlist is attached to
                        // the service on connect.
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        // The adapter is switched to the adopted object so its rows read the same
                        // instance the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist receives the local one, so a fresh
                    // service knows the tracks before any play request.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                // A launch index takes priority over pendingAutoPlay. Both are consumed here when
                // the service connects after the playlist is ready; updatePlaylistView covers the
                // reverse order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored preferences, which may differ
            // from the service's modes.
            updateModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its last value, so onStop still unbinds
        // through bindRequested if it is set.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Order matters here. The memory cache is merged before switching to this playlist's cache
        // file, and only then does CacheSyncTask compare entries with files on disk.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache(MEMORY_CACHE_FILENAME);
            audioCacheService.switchCache(PLAYLIST_CACHE_FILENAME);
            // With the cache files set, this playlist's cache entries are reconciled.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so it gets a
            // reference to this activity before execute.
            cacheSyncTask.activity = Audio534585.this;
            cacheSyncTask.execute();
        }

        // bindService can be called again on the next onStart because cacheBound is cleared here.
        // trackSession is dropped with the connection.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackSession = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is found lazily by setCurrentTimeText and can still be null when the
            // first blink arrives, so the toggle waits for it.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runs once a second while the service reports playing. Each run sets the bar and elapsed
     * label, then reposts itself; it stops at the first run where isPlaying is false, the service
     * is null or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means no position is known, and the label shows 0:00 in
                    // that case.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Builds the share text for one row. A titled item gives title plus details from
     * buildTrackNameWithArtist; an untitled item falls back to its uri. A null item, or one with
     * neither title nor uri, passes an empty string into the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = buildTrackNameWithArtist(item);
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Appends non-empty artist, album and year in that order inside parentheses, comma-separated.
     * For example, title T, artist A, empty album and year Y gives "T (A, Y)"; with all three
     * empty it stays "T". A shareable item then gets a space and its uri appended.
     */
    private String buildTrackNameWithArtist(AudioItem item) {
        String result = item.title;
        // The array order fixes the output order. validStrings records which of the three may be
        // printed, so the later branches never join empty values.
        String[] strings = new String[]{item.artist, item.album, item.year};
        boolean[] validStrings = new boolean[strings.length];
        boolean anyValid = false;
        int i = 0;
        while (i < strings.length) {
            String str = strings[i];
            if (str != null && str.length() > 0) {
                validStrings[i] = true;
                anyValid = true;
            } else {
                validStrings[i] = false;
            }
            i++;
        }
        // The nested branches make sure that a comma is written only between two printed values,
        // never before the first one.
        if (anyValid) {
            result += " (";
            if (validStrings[0]) {
                result += strings[0];
                if (validStrings[1]) {
                    result += ", " + strings[1];
                }
                if (validStrings[2]) {
                    result += ", " + strings[2];
                }
            } else if (validStrings[1]) {
                result += strings[1];
                if (validStrings[2]) {
                    result += ", " + strings[2];
                }
            } else if (validStrings[2]) {
                result += strings[2];
            }
            result += ")";
        }
        // Non-shareable items stop here, so their uri never reaches the share text.
        if (!item.isShareable()) {
            return result;
        }
        // The separating space is added only when some text already exists, so a blank title does
        // not produce a leading space.
        if (result.length() > 0) {
            result += " ";
        }
        result += item.uri;
        return result;
    }

    /**
     * Second step of the set-as-sound chain, once writing system settings is allowed. It records
     * the request, then asks for storage permission, with a rationale dialog first when the
     * platform says one is due. When permission is already granted, it calls setAsSound for
     * request codes 1, 2 and 3 as ringtone, notification and alarm. The request code is also the
     * permission request code, which onRequestPermissionsResult maps back the same way.
     */
    private void setSoundWithStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        // A result other than PERMISSION_GRANTED means external storage cannot be written yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only after an earlier denial. Its OK button issues the same
            // permission request, using the stored pendingRequestCode because the listener runs
            // later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio534585.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            // The negative button shares this listener, so any button other than
                            // OK drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out directly. The pending fields stay set for
            // onRequestPermissionsResult, which reads pendingItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Reached only with storage permission already held. Unknown codes do nothing but still
        // clear the pending request below.
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_PATH. maxAge is in milliseconds: onCreate
     * and onRestart pass 86400000 (24 hours), and onCreate passes 0 when track info is on screen
     * or pending. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.action.LOAD", null, this, Audio534585_PlaylistManager.class);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_PATH);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for one item. With real metadata, the title gains the current song
     * and a status block is built; otherwise only the item title is used. Artist, album and year
     * are always blanked here, so onPrepareDialog hides their sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String resolvedMetadata;
        // Comparison is by reference to ShoutcastMetadata.empty(), so only that exact object
        // counts as no metadata.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title present, the title becomes the item title, two line separators and
            // the song, so "Station" and "Song" show as two lines with a blank line between.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // One line each: online or offline (from a non-zero or zero streamStatus), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, joined with the
            // platform line separator.
            resolvedMetadata = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            resolvedMetadata = "";
        }
        trackInfoShoutcast = resolvedMetadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so cancelling the progress dialog no longer
     * cancels anything. The dialog swap is posted to the main-thread handler, so it runs on the UI
     * thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    // Scroll is reset because the previous offset belongs to other content.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim indicator color, and SHUFFLE tints the current
     * icon with the control color. Any other mode also falls back to the dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, and then to the
     * service's playlist. It refreshes the icon, stores the mode name under PLAYLIST_MODE and
     * shows message when one is given. Menu choices pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        // The service copy gets the mode even when it is not this screen's playlist.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is reshuffled only when there is no local playlist, or
            // isSameOrder reports false.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode read right after returns the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the control color,
     * and ALL_TRACKS shows the repeat icon in the control color. Unknown modes fall back to the
     * dim repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist. The mode name is stored under
     * REPEAT_MODE, and message is toasted only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The separate
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String permissionRationale, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionRationale).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * When playing is true and the service holds this playlist, pause shows and play hides.
     * Otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist, so another
        // playlist playing elsewhere leaves the play button visible here.
        boolean showPause = playing && isPlayingThisPlaylist();
        // The buttons are found lazily, so this works before and after the controls stub is
        // inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the argument is non-empty and a file exists at
     * the path getCacheFilePath gives for it. CacheSyncTask passes a cache entry's fileName.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getCacheFilePath(uri)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml; null or an equal string gives
     * false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * millis is a playback position or duration in milliseconds.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of the chain on API 23 and later, used only when canWriteSettings is false. OK
     * opens the system write-settings screen for this package with request code 50.
     * onActivityResult then continues with setSoundWithStoragePermission if the permission is now
     * held.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelretor.suaraMUSIKPERSIB"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    // Any other button, or a cancel, clears the pending request, so a later result
                    // for code 50 finds nothing to resume.
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The service's playlist is replaced by newPlaylist, but its current track is carried over
     * first. If the service holds a playlist that neither matches the local one nor isSameAs
     * newPlaylist, the method returns and leaves the service alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes. Otherwise the service ends up
        // holding newPlaylist with a zero error count, unless the early return below applies.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service still holds something isEqualTo the local playlist, index
                // carry-over is skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is looked up in newPlaylist by indexOf, then by
                    // uri. For example, if the service's index is 3 but its current track sits at
                    // row 5 of the new list, the lookup gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service had a playlist, so the list shows
                // playing or paused rows at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given. The toolbar theme's foreground is then used when that
     * theme attribute exists; otherwise controlColor keeps its value. indicatorColor becomes the
     * theme's secondary color derived from controlColor, or controlColor itself without a toolbar
     * theme. onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch text
     * color.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getTheme(this, themeRes));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // The indicator color starts as the control color and is replaced only when a toolbar
        // theme exists.
        indicatorColor = controlColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarTheme), controlColor);
        }
        // Each control is looked up again and skipped when absent, so a layout without some
        // controls still works.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and a ringtone also needs telephony. The first failure shows a
     * long toast and stops. On success SetRingtoneService gets the item, the playlist folder and
     * the sound type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An out-of-range position becomes a null item and ends with the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused only when the device reports no phone radio;
                    // notification and alarm sounds skip this check.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    protected final void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Moves the local current index first, then acts only if the adapter has a row at index and
     * the service exists. The service is given this playlist and a play intent with TRACK_INDEX.
     * With no playlist, only the adapter and service checks decide.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            // startService keeps the service running after unbinding. bindService is still needed
            // below when no connection exists yet, because this screen reads state from the
            // binder.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // With the connection already live, the controls are refreshed at once instead of
            // waiting for onServiceConnected.
            updatePlayerState();
        }
    }

    protected final void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display strings; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is stored even when the view is missing. It is saved across recreation, and
     * updatePlayerState and the receivers compare it with the no_track string.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The partially built playlist is handed over through the static setCurrentPlaylist before the
     * service starts. Items come from the resource array ids in the extras, and the result is
     * saved after expanding.
     */
    private void expandPlaylist() {
        // The application context is used, so the request does not depend on this activity
        // instance.
        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534585_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio534585/playlist_975442_417767_534585";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // Modes come from preferences, so the expanded list keeps the user's shuffle and repeat
        // choices.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // setCurrentPlaylist must be called before startService, because the service reads the
        // static value rather than an extra.
        Audio534585_PlaylistManager.setCurrentPlaylist(builder.build());
        // Items come from four parallel resource arrays: files, titles, descriptions and track
        // types.
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534585_track_files);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534585_track_titles);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534585_track_descriptions);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534585_track_types);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_PATH);
        // The manager saves the result itself. The reply is the PLAYLIST_EXPANDED broadcast, which
        // also stops the animation started below.
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards. It restores the
     * scroll row stored by saveListState, then handles a pending auto-play when the service is
     * already bound.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534585));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex defaults to 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A paused run of this same playlist is
                // left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The launch index is used up even when the service was busy, so it never plays
                // later by surprise.
                autoPlayTrack = -1;
            } else {
                // No pending request: return early, leaving pendingAutoPlay untouched.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding only PLAYLIST_MODE and REPEAT_MODE. The list scroll row and
     * playback keys go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.Pelretor.suaraMUSIKPERSIB.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf and defaults to OFF. The playlist and service
     * fallbacks are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0. While a playlist
     * exists it also stores its playback state name and current index. Runs on pause and before a
     * refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds an isSameAs playlist, whether it is playing, paused or
     * stopped.
     */
    public final boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings permission, so it returns true and the
     * chain goes straight to storage.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item does not exist yet, progressWhenReady records that the animation
     * should start once onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        boolean animateWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animateWhenReady = false;
        } else {
            animateWhenReady = true;
        }
        progressWhenReady = animateWhenReady;
    }

    /**
     * The seek bar is looked up lazily; the time label resets even without it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * progressWhenReady is cleared as well, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist, the bar is
     * enabled, and once prepared it gets the duration as max, the position, both time labels and,
     * if playing, the one-second progress loop. Otherwise the controls are reset to the no-track
     * state and blinking stops.
     */
    public final void updatePlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text is stored, or the stored text is the no-track placeholder, so a title
                    // already set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out programmatic setProgress calls from the progress
                        // loop, so only drags seek. The label follows the drag even when no seek
                        // is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are refreshed so no row keeps a playing highlight.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before startService, since the save
     * request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.action.SAVE", null, this, Audio534585_PlaylistManager.class);
        intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.FILENAME", PLAYLIST_PATH);
        Audio534585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * blinker is created with the field, so these checks guard only against a null field.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            // After stopping, the label is forced visible so it never stays hidden mid-blink.
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row starts playback through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id the row position, and onContextItemSelected
     * reads both back. Group 6 is track info, groups 1 to 3 are the sound types matching the
     * permission request codes, and group 4 is share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback entries (groups 11-19) are offered for a cacheable track,
            // each only where onContextItemSelected acts on this row.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Without a bound cache service the entry is CacheItem.empty(), and the
                // cache-based entries follow from its fields.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // A download waiting or in progress counts as queued and offers only cancelling
                // among the cache actions.
                boolean queued = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                // current holds only when the service holds this playlist and this row is its
                // current index.
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                // For example, a pinned track that is current and playing offers pause (16), stop
                // (17), replay (18) and delete cache (19). An uncached track that is not current
                // offers only play stream (11) and cache stream (12).
                if (!cacheItem.pinned && !queued) {
                    menu.add(11, position, 0, R.string.audio_context_menu_play_stream);
                    menu.add(12, position, 0, R.string.audio_context_menu_cache_stream);
                }
                if (queued) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_pending_cache);
                }
                if (current && audioService.isPaused()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play_paused_stream);
                }
                if (cacheItem.pinned && !current) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded_stream);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause_playing_stream);
                }
                if (current) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop_playing_stream);
                    menu.add(18, position, 0, R.string.audio_context_menu_replay_stream);
                }
                if (cacheItem.pinned) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Checked through the shared static helper, passing this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its result
     * code is not used; the permission is read again, and a still-pending request continues into
     * the storage step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and starts the current
     * index, or 0 without a playlist. Pause and stop send plain service actions. Previous and next
     * use the service only when it holds this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Without a bound service the play button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When another playlist or none is playing, previous only moves the local
                    // current index and redraws the rows, without starting playback.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.retreat();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Same for next: the local index advances with reason MANUAL and nothing
                    // plays.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                    // mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Group 6 starts a track info fetch. Groups 1 to 3 start
     * the permission chain and 4 shares. Groups 11 to 19 act on the cache or playback for that
     * row. Any recognised group ends with true, even when its guard fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean handled = false;
                // The label lets the cache cases leave both switches at once. They then skip the
                // trailing analytics calls and return true at the end.
                outer:
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // With settings writable, the chain skips straight to the storage
                            // step; otherwise it starts with the write-settings dialog.
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String label = buildTrackLabel(selectedItem);
                                    // A non-empty label is shared as is. The app-name fallback is
                                    // used only for an empty label.
                                    String text = label.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : label;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent serviceIntent;
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                        // Two separate IdGenerator.next() values keep the play
                                        // and load PendingIntents apart. With flag 0 an existing
                                        // matching PendingIntent keeps its old extras, so a reused
                                        // code could deliver another track's index.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selectedItem.title;
                                        // Play request addressed to AudioService with an explicit
                                        // action, to be fired later through a PendingIntent.
                                        Intent playIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        // The playlist id, the manager's action prefix and a
                                        // PendingIntent that loads PLAYLIST_PATH travel with the
                                        // play request, along with the title when there is one.
                                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_MANAGER_PREFIX", Audio534585_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio534585_PlaylistManager.createLoadIntent(this, PLAYLIST_PATH);
                                        // getService with flag 0 reuses a matching PendingIntent
                                        // without replacing its extras, which is why each one gets
                                        // a fresh IdGenerator code.
                                        playIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (audioCacheService != null) {
                                                // With the cache service bound, the download is
                                                // requested directly with the play PendingIntent.
                                                // Otherwise the same request goes out as a DOWNLOAD
                                                // intent with AUTOPLAY true.
                                                audioCacheService.download(selectedItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
                                            downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means playback cannot be scheduled,
                                        // so the user is told and nothing is downloaded.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            // Plain caching: queued through the bound service, or
                                            // sent as a DOWNLOAD intent with AUTOPLAY false when
                                            // not bound.
                                            audioCacheService.queueDownload(selectedItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            case 13:
                                // Cancelling needs the bound service; without it the case falls
                                // through to returning true.
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        audioCacheService.cancelDownload(selectedItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            // Both playing a paused stream and playing a downloaded copy go
                            // through playTrack for the row.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Each playback action checks again at selection time that the
                                // service holds this playlist and that the row is current, since
                                // the state may have changed after the menu was built.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setAutoStart(false);
                                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.errorCount = 0;
                                    audioService.setAutoStart(false);
                                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break outer;
                            // Replay on the current row seeks the service to 0 and resets the
                            // saved position. On any other row only the cached saved position is
                            // reset to 0, and only with the cache service bound.
                            case 18:
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.errorCount = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setSavedPosition(this.playlist.getUri(itemId), 0);
                                        }
                                        handled = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setSavedPosition(this.playlist.getUri(itemId), 0);
                                        handled = true;
                                    }
                                    // Rows are redrawn so the reset position shows.
                                    if (handled) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selectedItem = this.playlist.getItem(itemId);
                                    if (selectedItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(selectedItem.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.FROM_URI", selectedItem.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Groups outside the handled set go to the base class.
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: controls stub and click listeners, list and layout manager,
     * theme color, restored dialog and toolbar state, launch auto-play index, then the playlist.
     * The playlist is either requested from the manager or built at once from resources. Volume
     * keys are routed to music, and colors are applied last because they need the inflated
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio534585_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(NO_ID) keeps whatever id the inflated layout's root has.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size is allowed because row changes do not resize the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // Track info state and flags are restored only on recreation; a fresh start keeps the
        // field defaults.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts like an open dialog, so the playlist is then loaded with
            // a maximum age of 0.
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no second request is sent; the running
        // one answers through the receiver registered in onStart.
        if (!Audio534585_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio534585_track_types, R.array.Audio534585_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. The age drops to 0 while track info is shown or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built synchronously from the four arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio534585/playlist_975442_417767_534585";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio534585_track_files,
                        R.array.Audio534585_track_titles, R.array.Audio534585_track_descriptions,
                        R.array.Audio534585_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are derived from resources; after recreation the
                // restored values are kept.
                refreshNeeded = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio534585_track_types, R.array.Audio534585_track_files);
            }
            // An expansion in progress restarts the refresh animation for the new instance.
            if (Audio534585_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from restoring a dismissed
                        // dialog's state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling cancels the running fetch and removes the dialog. When no
                        // task is running, the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible action or is removed. The refresh item is kept only when
     * refreshNeeded. A refresh requested before the menu existed starts now that refreshMenuItem
     * is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument overload with the inflater already used
        // here.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any fetch is cancelled so its callback does not show a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false are passed to the base class. The shuffle items apply their
     * mode first and still pass through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current row only when this playlist is the service's and it has a
                // current item; otherwise a toast says there is none.
                if (isPlayingThisPlaylist() && audioService.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll row is saved first, because the EXPANDED reply runs
                // updatePlaylistView, which scrolls back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // A prepared service supplies the now-playing text, unless it is the no-track
                // placeholder, plus the current uri when shareable. Otherwise the local current
                // item's label is used. An empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position is saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills DIALOG_TRACK_INFO section by section, showing heading, divider and text only for
     * non-empty values. Metadata from fillTrackInfo always hides artist, album and year. Preparing
     * DIALOG_GETTING_TRACK_INFO starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could clamp against the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetcher. A live stream with a new uri uses ShoutcastInfoTask, and one
            // whose uri equals lastBadHtml shows empty metadata at once. An asset uses
            // AssetInfoTask on an asset file descriptor, and anything else uses StreamInfoTask on
            // its uri.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask.TrackListener metadataListener = new Audio534585TrackListener(this, item);
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                // The title and description are the item's own; the tags give artist, album and
                // year, blank when they fail to load (null).
                MetadataCallback tagListener = new Audio534585MetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty folder is prefixed: folder "f" and uri "a.mp3" open asset
                        // "f/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio534585InfoRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask tagTask = new StreamInfoTask(tagListener);
                trackInfoTask = tagTask;
                tagTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog removal is
            // posted.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type code from setSoundWithStoragePermission. An empty
        // grantResults array, which the platform gives for an interrupted request, counts as
        // refused. The pending request is always cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, EXPANDED status re-runs the expansion and SAVED reloads the file
     * with a 24-hour maximum age. Any other status triggers nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio534585_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The track info scroll offset is read from the live view only while the dialog is showing.
     * Otherwise the saved offset keeps its previous value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds to the playback service with the START action and player type 0, unless a bind
        // already exists or is pending. The cache service is bound too, and the four receivers are
        // registered, each only when its field is null. It ends with a control refresh from
        // whatever service reference is held.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Pelretor.suaraMUSIKPERSIB.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service and unbound with it in onStop.
        if (!cacheBound) {
            // bindService's return value marks the bind as made, so onStop unbinds only binds that
            // succeeded.
            cacheBound = bindService(new Intent("com.Pelretor.suaraMUSIKPERSIB.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.DELETED");
            filter.addAction("com.Pelretor.suaraMUSIKPERSIB.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Runs before the connection arrives, so with a null service it shows the no-track state
        // until onServiceConnected refreshes it.
        updatePlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio534585_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds after the sync task is cancelled, mirroring onStart in reverse. The cached title
        // view and seek bar are dropped so the next start looks them up again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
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
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // The animation is collapsed because the expand reply will not reach this stopped screen;
        // onCreate or onRestart restarts it if still needed.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, leaving the controls bar as it was; the text color is
        // still applied to the controls.
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Pelretor.suaraMUSIKPERSIB.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the playlist from the
     * static slot, with stored modes and a service sync. NOT_LOADED falls back to expansion from
     * resources. An ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            // PLAYLIST_LOADED: a freshly read playlist replaces the local one. updateService is
            // false when the service is unbound, or holds a non-null playlist that is not isSameAs
            // the old local one, so a playlist playing from elsewhere is not replaced.
            if (loaded) {
                // updateService is decided against the old local playlist before it is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes stored in preferences override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Audio534585_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back, and the controls and blink state are
                    // refreshed as after a new connection.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerState();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt by expansion, which answers with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service rule as for a load. The expanded playlist is not saved here because
                // the expand request asked the manager to save it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Audio534585_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts with a STATUS extra reach the switch; SAVED needs no work.
            if (!"com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelretor.suaraMUSIKPERSIB.Audio534585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist. Otherwise every broadcast is ignored, so another playlist's playback never moves
     * this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.STATE");
                intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title to blank unless it is already the no-track
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updatePlayerState, which also restarts
                    // the progress loop.
                    case Playing: {
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the time-label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the highlighted track and its state stay
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in milliseconds, defaulting to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.Pelretor.suaraMUSIKPERSIB.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                return;
            }
            if ("com.Pelretor.suaraMUSIKPERSIB.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. While stopped with a real title
                // already shown, the new text is replaced by a blank.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.Pelretor.suaraMUSIKPERSIB.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelretor.suaraMUSIKPERSIB.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.Pelretor.suaraMUSIKPERSIB.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-track state with files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The background loop reads the activity's playlist and services
         * through it without locking.
         */
        Audio534585 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network permissions are read once per run, not per track.
                boolean storageAvailable = NetworkUtils.isCachingAllowed();
                boolean networkAvailable = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in so no track matches as
                    // playing.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingItem = track.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only when storage is allowed and its
                                // file exists.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track playing in this playlist gets its live state whether or
                            // not it had a cache entry. A service neither playing nor paused
                            // leaves it unchanged.
                            if (isCurrentPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the pinned and downloaded checks run;
                    // queue and playback states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
