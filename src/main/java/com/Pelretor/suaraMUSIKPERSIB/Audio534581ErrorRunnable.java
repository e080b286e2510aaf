/*
 * Reports a failed track-info read for the outer Audio534581 activity: when run, it drops the
 * DIALOG_GETTING_TRACK_INFO progress dialog and shows a long toast with unable_to_get_track_info.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.widget.Toast;

final class Audio534581ErrorRunnable
  implements Runnable
{
  final Audio534581 outer;

  Audio534581ErrorRunnable(final Audio534581 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio534581.DIALOG_GETTING_TRACK_INFO);
    // Closes the getting-track-info dialog first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
