/*
 * Checks that format turns milliseconds into minutes and seconds: leftover milliseconds are
 * dropped (65999 gives 1:05) and minutes go past 59 instead of becoming hours (3725000 gives
 * 62:05).
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
    @Test
    public void formatsMillisAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("62:05", TimeFormatter.format(3725000));
    }
}
