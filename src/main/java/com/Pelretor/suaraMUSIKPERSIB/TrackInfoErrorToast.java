package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio534585 outer;

    TrackInfoErrorToast(Audio534585 outer) {
        this.outer = outer;
    }

    /**
     * Closes the getting-track-info dialog without opening the track info dialog and leaves the
     * track fields unchanged.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio534585.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
