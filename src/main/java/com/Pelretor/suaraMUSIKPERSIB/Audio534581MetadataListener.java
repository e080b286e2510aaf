/*
 * Receives the result of a metadata read for one item and moves the outer Audio534581 activity
 * from the progress dialog to the track-info dialog. The item given at construction supplies the
 * title and description; the metadata supplies only artist, album and year.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534581MetadataListener
  implements MetadataCallback
{
  final Audio534581 outer;
  final AudioItem item;

  Audio534581MetadataListener(final Audio534581 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  /**
   * Removes the getting-track-info dialog and fills the track-info fields, then shows the track
   * info dialog. Null metadata leaves artist, album and year empty instead of null, and the
   * Shoutcast text is always cleared.
   */
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.outer.removeDialog(Audio534581.DIALOG_GETTING_TRACK_INFO);
    // Clearing both pending references marks the read as finished, so nothing treats it as still
    // running.
    this.outer.pendingTask = null;
    this.outer.pendingTrack = null;
    // The title always comes from the item here, even when the metadata carries one.
    this.outer.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.outer.trackInfoArtist = metadata.artist;
      this.outer.trackInfoAlbum = metadata.album;
      this.outer.trackInfoYear = metadata.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audio534581.DIALOG_TRACK_INFO);
  }
}
