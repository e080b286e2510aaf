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
        Audio534584.resetTrackInfo(activity);
        activity.trackTitle = item.title;

        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }

        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio534584.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio534584.onTrackInfoReady(activity);
        activity.showDialog(2);
    }
}
