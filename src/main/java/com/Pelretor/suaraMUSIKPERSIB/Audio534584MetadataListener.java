package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Title and description always come from the item. A null result leaves artist, album and year
 * empty instead of stale.
 */
final class Audio534584MetadataListener implements MetadataCallback {
    final Audio534584 activity;
    final AudioItem item;

    Audio534584MetadataListener(Audio534584 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
