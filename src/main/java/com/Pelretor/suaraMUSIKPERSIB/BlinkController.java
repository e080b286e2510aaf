/*
 * Repeats a caller's action every half second on the main thread until stopped, by posting a
 * runnable that reposts itself. The running flag keeps start from queuing a second loop, which
 * would double the rate.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed rate between start() and stop(), to blink a view.
 */
public class BlinkController {
    private static final long TICK_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting only after the tick means a slow tick delays the next one rather than
            // overlapping it.
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; while already running, nothing changes.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, TICK_MILLIS);
        }
    }

    /**
     * Stops ticking. The caller makes the blinking view visible again.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
