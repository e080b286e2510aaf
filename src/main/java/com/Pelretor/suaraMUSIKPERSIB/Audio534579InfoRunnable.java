/*
 * A Runnable bound to an Audio534579 and one AudioItem. run ends the pending lookup by clearing
 * trackInfoTask and trackInfoItem. It copies the item's title and description into the trackInfo
 * fields, blanks the rest, resets the scroll offset and opens TRACK_INFO_DIALOG.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album and year
 * stay blank.
 */
final class Audio534579InfoRunnable implements Runnable {
	// CONSTRUCTOR
	Audio534579InfoRunnable(Audio534579 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	// INTERFACE Runnable
	@Override
    public final void run() {
    	this.outer.removeDialog(Audio534579.GETTING_TRACK_INFO_DIALOG);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// An offset of 0 opens the info dialog at its top rather than where an earlier track left
		// it.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio534579.TRACK_INFO_DIALOG);
	}
	
	// Members
	Audio534579 outer;
	AudioItem item;
}
