/*
 * Runs as a task that copies an AudioItem's own text into Audio534584's track-info fields and
 * opens DIALOG_TRACK_INFO, without any lookup result. It first removes the getting-track-info
 * dialog and nulls pendingTask and pendingTrack, so no lookup is still marked as running when the
 * info appears.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows the item's own title and description with every metadata field blank.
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
        activity.removeDialog(Audio534584.DIALOG_GETTING_TRACK_INFO);
        activity.pendingTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio534584.DIALOG_TRACK_INFO);
    }
}
