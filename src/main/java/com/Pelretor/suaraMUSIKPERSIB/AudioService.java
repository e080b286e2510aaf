package com.Pelretor.suaraMUSIKPERSIB;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {
    /** Sent by name in STATE_CHANGED broadcasts, which receivers read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
