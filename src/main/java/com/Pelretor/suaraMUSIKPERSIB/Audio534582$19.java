package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

final class Audio534582$19 
	implements Runnable {
	final Audio534582 outer;
	Audio534582$19(Audio534582 outerObject) {
		this.outer = outerObject;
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
