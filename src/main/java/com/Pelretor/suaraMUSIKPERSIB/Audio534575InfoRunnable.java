/*
 * Shows the track info dialog for one item with only its title and description, leaving artist,
 * album, year and Shoutcast blank. It first drops the getting-info dialog and the owner's pending
 * task and track, and sets every field before showDialog.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534575InfoRunnable implements Runnable {
	final Audio534575 owner;
	final AudioItem item;
	
	Audio534575InfoRunnable(Audio534575 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio534575.DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		owner.pendingTrack = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio534575.DIALOG_TRACK_INFO);
	}
}
