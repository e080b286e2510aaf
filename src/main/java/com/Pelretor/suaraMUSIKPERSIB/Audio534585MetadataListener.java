/*
 * Callback for a metadata lookup on one AudioItem. It ends the lookup on Audio534585 by nulling
 * trackInfoTask and pendingTrackInfoItem, stores the result in the screen's track-info fields and
 * opens the track info dialog.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534585MetadataListener implements MetadataCallback {
    final AudioItem item;
    final Audio534585 outer;

    Audio534585MetadataListener(Audio534585 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Closes the progress dialog and fills the track fields, using blanks for artist, album and
     * year when no metadata came back. Then it shows the track info dialog.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.removeDialog(Audio534585.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        // Title and description always come from the item and never from the lookup result.
        outer.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist
                    = trackMetadata.artist;
            outer.trackInfoAlbum
                    = trackMetadata.album;
            outer.trackInfoYear
                    = trackMetadata.year;
        } else {
            outer.trackInfoArtist
                    = "";
            outer.trackInfoAlbum
                    = "";
            outer.trackInfoYear
                    = "";
        }
        // The Shoutcast field is always emptied, so a value left from an earlier stream does not
        // show with this track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio534585.DIALOG_TRACK_INFO);
    }
}
