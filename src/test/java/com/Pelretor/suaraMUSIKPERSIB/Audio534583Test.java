/*
 * Checks Audio534583's track listener against a live stream whose status page holds no status. The
 * first pick shows the bare title. After the page is reset, a second pick must leave
 * trackInfoShoutcast empty, so the station stays marked. tearDown quits the driver and then clears
 * the status page.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * Audio534583's own helper classes, beyond the jobs ScreenTest runs on every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534583Test {
    private ScreenDriver app;

    @Before
    public void setUp() throws Exception {
        app = new ScreenDriver(Audio534583.class);
    }

    @After
    public void tearDown() {
        app.quit();
        StubServer.setStatusPage(null);
    }

    /** Audio534583TrackListener: a stream whose status page is no status is not asked again. */
    @Test
    public void aStreamWhoseStatusPageIsNoStatusIsNotAskedAgain() {
        StubServer.setStatusPage("<html><body>No status here</body></html>");
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        assertEquals("Live radio", ScreenDriver.dialogText(R.id.title_text));
        StubServer.setStatusPage(null);
        assertTrue(app.choose(2, R.string.audio_context_menu_track_info));
        // The second result is read from the screen's own field rather than from the dialog.
        assertEquals("", ((Audio534583) app.screen()).trackInfoShoutcast);
    }
}
