package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/**
 * Audio534574 opened as the app opens it, from the start screen's row, with its manager and
 * AudioService run by the host and every source reported as a five-second track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534574Test {
    private final ServiceHost host = new ServiceHost();
    private ActivityController<Audio534574> screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        service = host.service(AudioService.class);
        open();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
    }

    @Test
    public void opensShowingItsPlaylistExpandedThroughItsManager() {
        assertEquals(Arrays.asList("Tone A", "Tone D", "Live radio"), rows());
        assertNotNull(menu().findItem(R.id.refresh));
        assertEquals("A tone from the server", ((TextView) row(1).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aTappedRowPlays() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone D", service.getCurrentItem().title);
        assertEquals("Tone D", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playPauseStopPreviousNext() {
        tap(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone D", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowTheTrack() {
        tap(0);
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seekBar.getProgress() > 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        screen.pause().stop().destroy();
        open();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /** Taps the screen's row on the start screen and opens what that starts. */
    private void open() {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio534574.class, intent).setup();
        host.run();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        host.run();
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The options menu as the screen builds and prepares it. */
    private Menu menu() {
        Menu menu = new MenuBuilder(screen.get());
        screen.get().onCreateOptionsMenu(menu);
        screen.get().onPrepareOptionsMenu(menu);
        return menu;
    }
}
