/*
 * Shows track info built only from the item, for when no metadata is available. When run, it
 * removes the progress dialog and clears pendingTask and pendingTrack so the fetch counts as
 * finished. It then blanks artist, album, year and Shoutcast text, resets the scroll offset,
 * raises showingTrackInfo and opens DIALOG_TRACK_INFO.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534581InfoRunnable
  implements Runnable
{
  final Audio534581 outer;
  final AudioItem item;

  Audio534581InfoRunnable(final Audio534581 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(Audio534581.DIALOG_GETTING_TRACK_INFO);
    this.outer.pendingTask = null;
    this.outer.pendingTrack = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio534581.DIALOG_TRACK_INFO);
  }
}
