package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and tells the user the track info could not be fetched.
 */
final class Audio534574ErrorRunnable implements Runnable {
	final Audio534574 owner;
	
	Audio534574ErrorRunnable(Audio534574 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio534574.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
