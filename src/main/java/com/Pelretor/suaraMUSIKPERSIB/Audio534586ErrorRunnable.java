/*
 * Reports a failed track-info request on Audio534586: it closes dialog 3, which the info path also
 * removes, before the toast shows.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio534586ErrorRunnable implements Runnable {
	final Audio534586 outer;
	
	Audio534586ErrorRunnable(Audio534586 outer)
	{
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
