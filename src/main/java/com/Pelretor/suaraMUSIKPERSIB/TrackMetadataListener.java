package com.Pelretor.suaraMUSIKPERSIB;

/**
 * When metadata arrives, removes the getting-track-info dialog and shows the track info dialog
 * with this item's track info.
 */
final class TrackMetadataListener implements MetadataCallback {
	// CONSTRUCTOR
	TrackMetadataListener(Audio534579 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	// INTERFACE MetadataCallback
	@Override
    public final void onMetadata(TrackMetadata track) {
    	this.outer.removeDialog(Audio534579.GETTING_TRACK_INFO_DIALOG);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null track blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (track != null) {
			this.outer.trackInfoArtist = track.artist;
			this.outer.trackInfoAlbum = track.album;
			this.outer.trackInfoYear = track.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// All fields are filled before the dialog is updated and shown.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio534579.TRACK_INFO_DIALOG);
	}
	
	// Members
	Audio534579 outer;
	AudioItem item;
}
