/*
 * When run, removes dialog 3 of the outer Audio534582 activity and shows a long toast saying the
 * track info could not be read.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

final class Audio534582ErrorRunnable 
	implements Runnable {
	final Audio534582 outer;
	Audio534582ErrorRunnable(Audio534582 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dismisses dialog 3 first, so the message does not appear over it; outer serves as the
		// toast's Context.
		Toast.makeText(
				outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
