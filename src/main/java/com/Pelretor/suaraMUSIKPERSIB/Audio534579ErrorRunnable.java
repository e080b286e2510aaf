/*
 * Holds the owning Audio534579 in outer. run removes GETTING_TRACK_INFO_DIALOG and then shows the
 * toast. Every trackInfo field is left as it was.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user with a long toast that the track info could not
 * be fetched.
 */
final class Audio534579ErrorRunnable implements Runnable {
	// CONSTRUCTOR
	Audio534579ErrorRunnable(Audio534579 outer) {
		this.outer = outer;
	}

	// INTERFACE Runnable
	@Override
    public final void run() {
    	this.outer.removeDialog(Audio534579.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	// Members
	Audio534579 outer;
}
