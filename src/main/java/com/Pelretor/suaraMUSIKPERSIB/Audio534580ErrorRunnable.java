/*
 * Holds the activity and a string resource id. run removes DIALOG_GETTING_TRACK_INFO, then shows
 * message in a long toast, so each caller chooses the text for its own failure.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and reports the failure in a long toast with the given
 * message.
 */
final class Audio534580ErrorRunnable implements Runnable
{
	final Audio534580 outer;
	final int message;

	Audio534580ErrorRunnable(final Audio534580 outer, final int message)
	{
		this.outer = outer;
		this.message = message;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio534580.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, message, Toast.LENGTH_LONG).show();
	}
}
