package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and reports the failure in a long toast.
 */
final class Audio534580ErrorRunnable implements Runnable
{
	final Audio534580 outer;

	Audio534580ErrorRunnable(final Audio534580 audio534580)
	{
		this.outer = audio534580;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3); // track info progress dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
