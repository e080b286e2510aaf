/*
 * Answers playback-setting queries through static methods only; the private constructor keeps the
 * class from being instantiated.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Context;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * How tracks are played; the app offers no other choice than streaming through AudioService.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
