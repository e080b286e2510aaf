package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio534586ErrorRunnable implements Runnable {
	final Audio534586 this$0;
	
	Audio534586ErrorRunnable(Audio534586 paramAudio534586)
	{
		this$0 = paramAudio534586;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
