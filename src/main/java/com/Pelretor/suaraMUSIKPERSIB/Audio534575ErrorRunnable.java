package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and tells the user the track info could not be fetched.
 */
final class Audio534575ErrorRunnable implements Runnable {
	final Audio534575 owner;
	
	Audio534575ErrorRunnable(Audio534575 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio534575.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
