package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Listener tied to one item that hands its Shoutcast metadata to the outer activity.
 */
final class Audio534581$16
  implements ShoutcastInfoTask.TrackListener
{
  final Audio534581 outer;
  final AudioItem val$item;

  Audio534581$16(final Audio534581 outer, final AudioItem item)
  {
    this.outer = outer;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadata(ShoutcastMetadata metadata)
  {
    this.outer.showTrackInfo(this.val$item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the item's URL in lastBadHtml; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.outer.lastBadHtml = this.val$item.uri;
    }
  }
}
