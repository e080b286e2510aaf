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
    Audio534581.access$5300(this.outer);
    Audio534581.access$5500(this.outer);
    this.outer.trackInfoTitle = this.val$item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$item.description;
    Audio534581.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
