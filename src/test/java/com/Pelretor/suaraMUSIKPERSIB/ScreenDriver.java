/*
 * Test helper that opens one audio screen the way a user would and then drives it with taps, menu
 * options, context menus and dialogs. The constructor sets up process-wide conditions first:
 * AsyncTasks go to a paused executor, external storage is mounted, every media source reports 5000
 * ms with no preparation delay, and the server is started. Only then does it create AudioService
 * and AudioCacheService in the ServiceHost and open the screen. Each action that can start work
 * ends in run(), which keeps alternating between the host and the executor until neither has work
 * left. quit() is needed at the end of a test to undo what would otherwise leak into the next one.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

/**
 * Runs one audio screen as the app does on a device: opened from its row on the start screen,
 * with AudioService and AudioCacheService run by a ServiceHost, background tasks run when run()
 * is called, every media source reported as a five-second track, external storage mounted and
 * the stand-in server up.
 */
final class ScreenDriver {
    final ServiceHost host = new ServiceHost();
    /**
     * Holds AsyncTask work until run() drains it, so start() and pick() can leave work pending for
     * a test to look at.
     */
    final PausedExecutorService background = new PausedExecutorService();
    final AudioService service;
    final AudioCacheService cache;
    /**
     * Its simple name picks the start-screen row and names the cache map file.
     */
    final Class<? extends AndromoActivity> screenClass;
    /**
     * Replaced each time start() opens the screen again.
     */
    ActivityController<? extends AndromoActivity> controller;

    ScreenDriver(Class<? extends AndromoActivity> screenClass) throws Exception {
        this.screenClass = screenClass;
        StubServer.start();
        // AsyncTasks queue on the paused executor instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        service = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // Comes last, after the services exist and the fakes are in place.
        open();
    }

    /** Taps the screen's row on the start screen, opens what that starts and runs its services. */
    void open() {
        start();
        run();
    }

    /** Opens the screen from the start screen; the services it starts have not run yet. */
    void start() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // The row position is the index of the screen's simple name in Activity000.SCREENS.
        int position = Arrays.asList(Activity000.SCREENS).indexOf(screenClass.getSimpleName());
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, position, position);
        // The screen is built from the intent the click started, and setup() takes it through
        // create, start and resume.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(screenClass, intent).setup();
    }

    /** Leaves the screen as Back does. */
    void close() {
        // The same lifecycle steps that Back takes, in the same order.
        controller.pause().stop().destroy();
    }

    /**
     * Leaves the screen if it is open and ends the app's process: its services end, and the
     * screen's cache map leaves the process-wide registry, where a later test would find it.
     */
    void quit() {
        // A test may already have closed the screen, so the controller is destroyed at most once.
        if (!screen().isDestroyed()) {
            close();
        }
        host.destroy();
        background.shutdownNow();
        // For example, Audio534574 gives the key Audio534574_cache.dat.
        AudioCacheService.registerCacheMap(screenClass.getSimpleName() + "_cache.dat", null);
    }

    AndromoActivity screen() {
        return controller.get();
    }

    /** Runs the started services and the background tasks, and what they start, until all is done. */
    void run() {
        // The host runs at least once, and again after any pass where the executor ran one or more
        // tasks, because those tasks may have started services.
        do {
            host.run();
        } while (background.runAll() > 0);
    }

    View view(int id) {
        return screen().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        run();
    }

    RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    /** Lets a frame pass, in which the list lays out its rows. */
    void layout() {
        // 50 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The row's view, once the list has been laid out. */
    View row(int position) {
        layout();
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so layout()
        // runs first.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The track the row shows. */
    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    void tap(int position) {
        row(position).performClick();
        run();
    }

    /** The options menu the screen shows in its toolbar. */
    Menu menu() {
        return shadowOf(screen()).getOptionsMenu();
    }

    void option(int id) {
        shadowOf(screen()).clickMenuItem(id);
        run();
    }

    /** Long-presses the row and returns the titles of its context menu, which stays open. */
    List<String> contextMenu(int position) {
        // The long press opens a dialog, and its entries are read from the first ListView under
        // the dialog's decor view.
        row(position).performLongClick();
        ListView entries = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /**
     * Long-presses the row, picks the context-menu entry with that title and runs what it starts;
     * false if the menu has no such entry.
     */
    boolean choose(int position, int titleId) {
        boolean picked = pick(position, titleId);
        run();
        return picked;
    }

    /** As choose, but what the entry starts has not run yet. */
    boolean pick(int position, int titleId) {
        // The entry is found by its text in the screen's language; -1 means the menu has no such
        // entry.
        int index = contextMenu(position).indexOf(screen().getString(titleId));
        if (index < 0) {
            return false;
        }
        ListView entries = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // performItemClick is given the entry's view made by getView, as a real tap would pass it.
        entries.performItemClick(entries.getAdapter().getView(index, null, entries), index, index);
        return true;
    }

    /** Presses OK on the confirm dialog shown last. */
    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
    }

    /** Allows (MODE_ALLOWED) or refuses this app the write-settings access, as the settings screen does. */
    void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) screen().getSystemService(Context.APP_OPS_SERVICE);
        // Sets the mode for this process's uid and the screen's package only.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen().getPackageName(), mode);
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if there is none.
     * The loop's guard stops at views that are not ViewGroups.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
