package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * Audio534574's own jobs, beyond those ScreenTest runs on every screen: its playlist is expanded
 * by its manager (Tone A, an asset; then Tone D and Live radio from the server's mix.json).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534574Test {
    private ScreenDriver app;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534574.class);
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void opensShowingItsPlaylistExpandedThroughItsManager() {
        assertEquals(Arrays.asList("Tone A", "Tone D", "Live radio"),
                Arrays.asList(app.item(0).title, app.item(1).title, app.item(2).title));
        assertNotNull(app.menu().findItem(R.id.refresh));
        assertEquals("A tone from the server", ((TextView) app.row(1).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void previousAndStopFromTheOptionsMenu() {
        app.tap(0);
        app.click(R.id.next);
        app.click(R.id.prev);
        assertEquals("Tone A", app.service.getCurrentItem().title);
        assertEquals("Tone A", app.text(R.id.track_title));
        app.option(R.id.stop);
        assertTrue(app.service.isStopped());
        assertEquals(View.VISIBLE, app.view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowTheTrack() {
        app.tap(0);
        assertEquals("0:05", app.text(R.id.time_total));
        SeekBar seekBar = (SeekBar) app.view(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, app.service.getPosition());
        assertEquals("0:02", app.text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seekBar.getProgress() > 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), app.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        app.click(R.id.indicator_shuffle);
        app.click(R.id.indicator_repeat);
        app.close();
        app.open();
        assertTrue(prepared().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(prepared().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, app.service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, app.service.getRepeatMode());

        app.option(R.id.shuffle_mode_off);
        app.option(R.id.repeat_mode_all);
        assertTrue(prepared().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(prepared().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, app.service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, app.service.getRepeatMode());
    }

    /** The options menu as the screen prepares it before showing it. */
    private Menu prepared() {
        Menu menu = app.menu();
        app.screen().onPrepareOptionsMenu(menu);
        return menu;
    }
}
