/*
 * Hands out int request codes from one shared atomic counter, seeded once when the class loads
 * with the current Unix time in seconds and raised by one per call, so no two threads ever receive
 * the same code.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A code is never handed out twice in a run, and the counter
 * starts from the clock in seconds, so a new run does not repeat the codes of an earlier one
 * unless that run took more codes than seconds have passed since it started.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private IdGenerator() {
    }

    /** Returns a code not returned before; safe to call from any thread. */
    public static int next() {
        // getAndIncrement returns the value from before the increment, so the first call yields
        // the seed itself.
        return NEXT.getAndIncrement();
    }
}
