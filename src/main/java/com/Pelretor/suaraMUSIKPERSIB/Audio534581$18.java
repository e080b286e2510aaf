package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534581$18
  implements Runnable
{
  final Audio534581 outer;
  final AudioItem val$item;

  Audio534581$18(final Audio534581 outer, final AudioItem item)
  {
    this.outer = outer;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.pendingTask = null;
    this.outer.pendingTrack = null;
    this.outer.trackInfoTitle = this.val$item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
