package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows the item's own title and description with every metadata field blank. onTrackInfoReady
 * runs before those fields are set.
 */
final class Audio534584InfoRunnable implements Runnable {
	final Audio534584 activity;
	final AudioItem item;
	
	Audio534584InfoRunnable(Audio534584 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
        activity.removeDialog(3);
        Audio534584.resetTrackInfo(activity);
        Audio534584.onTrackInfoReady(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio534584.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
