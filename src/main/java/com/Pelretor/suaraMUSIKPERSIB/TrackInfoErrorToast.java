package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio534585 outer;

    TrackInfoErrorToast(Audio534585 outer) {
        this.outer = outer;
    }

    /**
     * Closes dialog 3 without opening dialog 2 and leaves the track fields unchanged.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
