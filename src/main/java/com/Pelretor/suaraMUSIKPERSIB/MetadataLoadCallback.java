/*
 * Fills the owner's track-info fields from the item and the received metadata, clears its pending
 * task and item, and replaces dialog 3 with dialog 2.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class MetadataLoadCallback implements MetadataCallback {
	final Audio534586 owner;
	final AudioItem item;
	
	MetadataLoadCallback(Audio534586 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metaData) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings; the title and description
		// always come from the item.
		if (metaData!=null) {
			owner.trackInfoArtist = metaData.artist;
			owner.trackInfoAlbum = metaData.album;
			owner.trackInfoYear = metaData.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
