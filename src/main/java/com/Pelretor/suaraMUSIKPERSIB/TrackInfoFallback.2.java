package com.Pelretor.suaraMUSIKPERSIB;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio534585 outer;

    TrackInfoFallback(Audio534585 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Same dialog as TrackMetadataCallback but with only title and description. Here the buttons
     * are updated before showingTrackInfo is set.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        outer.updateTrackInfoButtons();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
