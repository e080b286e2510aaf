/*
 * Runs one test on Audio534584 inside try/finally, so the status page is cleared and the driver
 * quit even when an assertion fails. The first track-info pick sees a page with no status line.
 * After the page is reset and dialog 2 removed, the second pick must keep the bare title and an
 * empty status string.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/**
 * Audio534584's own track-info helper, beyond what ScreenTest runs on every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio534584Test {
    /** A live stream whose status page is no status line is not asked again. */
    @Test
    public void aLiveStreamWithoutAStatusLineIsNotAskedAgain() throws Exception {
        ScreenDriver app = new ScreenDriver(Audio534584.class);
        try {
            StubServer.setStatusPage("<html><body>Stream not found</body></html>");
            assertTrue(app.choose(0, R.string.audio_context_menu_track_info));
            StubServer.setStatusPage(null);
            // Removing managed dialog 2 makes the second pick create it again instead of reusing
            // the first instance.
            app.screen().removeDialog(2);
            assertTrue(app.choose(0, R.string.audio_context_menu_track_info));
            assertEquals("", ((Audio534584) app.screen()).trackInfoShoutcast);
            assertEquals("Live radio", ((Audio534584) app.screen()).trackInfoTitle);
        } finally {
            StubServer.setStatusPage(null);
            app.quit();
        }
    }
}
