/*
 * Checks that BlinkController runs its Runnable on the main looper at a fixed period, that a
 * second start() does not add a second series of ticks, and that stop() ends them.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    @Test
    public void startTwiceTicksOnceAPeriodUntilStopped() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });

        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Four ticks in two seconds is one every 500 ms; a second series of ticks would have
        // doubled the count.
        assertEquals(4, ticks.get());

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No ticks after stop(), even with two more seconds passing.
        assertEquals(4, ticks.get());
    }
}
