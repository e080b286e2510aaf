/*
 * Fills Audio534585's track-info fields from an AudioItem alone and opens the track info dialog
 * when no metadata result is used. It nulls trackInfoTask and pendingTrackInfoItem first, so no
 * lookup is left marked as pending.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534585InfoRunnable implements Runnable {
    final AudioItem item;
    final Audio534585 outer;

    Audio534585InfoRunnable(Audio534585 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same dialog as Audio534585MetadataListener but with only title and description.
     */
    @Override
    public final void run() {
        outer.removeDialog(Audio534585.DIALOG_GETTING_TRACK_INFO);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // The Shoutcast text is blanked too, so a value from an earlier item does not show with
        // this one.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio534585.DIALOG_TRACK_INFO);
    }
}
