package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Listener tied to one item that hands its Shoutcast metadata to the outer activity.
 */
final class Audio534581TrackListener
  implements ShoutcastInfoTask.TrackListener
{
  final Audio534581 outer;
  final AudioItem item;

  Audio534581TrackListener(final Audio534581 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    this.outer.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the item's URL in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.outer.lastBadHtml = this.item.uri;
    }
  }
}
