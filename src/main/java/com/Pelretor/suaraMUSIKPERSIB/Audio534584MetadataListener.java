/*
 * Receives the result of a metadata lookup for one AudioItem, turns it into Audio534584's
 * track-info fields and opens the track info dialog. It nulls pendingTask and pendingTrack first,
 * so the lookup no longer counts as running.
 */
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
        // The getting-track-info dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio534584.DIALOG_GETTING_TRACK_INFO);
        activity.pendingTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;

        // A non-null result is copied as it is, so an artist, album or year that is null in the
        // result stays null here.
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
        activity.showDialog(Audio534584.DIALOG_TRACK_INFO);
    }
}
