/*
 * A Runnable that holds one Audio534578 reference. run removes dialog 3 and then shows a long
 * toast. It touches no other state, so the activity's track info fields keep whatever values they
 * had before.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved.

final class Audio534578ErrorRunnable implements Runnable {
    final Audio534578 activity;
    Audio534578ErrorRunnable(Audio534578 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as on the other track info paths.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
