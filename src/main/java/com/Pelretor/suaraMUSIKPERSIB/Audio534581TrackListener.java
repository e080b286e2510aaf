/*
 * Connects a Shoutcast info task to the outer Audio534581 activity for one item. Parsed metadata
 * goes to showTrackInfo together with the item, and a failed parse stores the item's URL in
 * lastBadHtml.
 */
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
    // The item fixed at construction, not anything in the metadata, decides which track the dialog
    // describes.
    this.outer.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes NOT_A_NUMBER and NOT_A_STATUS_LINE keep the item's URL in lastBadHtml;
    // other codes are ignored.
    if ((errorCode == ShoutcastInfoTask.NOT_A_NUMBER) || (errorCode == ShoutcastInfoTask.NOT_A_STATUS_LINE)) {
      this.outer.lastBadHtml = this.item.uri;
    }
  }
}
