package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * The getting-track-info dialog is removed first so it does not stay open behind the toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio534584 activity;

    UnableToGetTrackInfoRunnable(Audio534584 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio534584.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
