package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534575MetadataListener implements MetadataCallback {
	final Audio534575 owner;
	final AudioItem item;
	
	Audio534575MetadataListener(Audio534575 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Null metadata blanks artist, album and year, so the previous track's values are not
		// kept. The track info dialog is shown only after every field is set.
		owner.removeDialog(Audio534575.DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		owner.pendingTrack = null;
		
		owner.trackInfoTitle = item.title;
		
		if(metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio534575.DIALOG_TRACK_INFO);
	}
}
