/*
 * Wraps Audio534583's track-info failure handling in a Runnable, so the dialog removal and toast
 * can be handed off and run later against the stored instance.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes the loading dialog and reports the failure in a long toast.
 */
final class Audio534583ErrorRunnable implements Runnable
{
	/**
	 * Serves both as the owner of the dialog and as the Context for the toast.
	 */
	final Audio534583 outer;
	Audio534583ErrorRunnable(final Audio534583 outer)
	{
		this.outer=outer;
	}
	
	@Override
	final public void run()
	{
		outer.removeDialog(Audio534583.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
	
}
