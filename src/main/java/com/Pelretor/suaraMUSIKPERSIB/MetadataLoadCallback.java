package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Fills the track info fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class MetadataLoadCallback implements MetadataCallback {
	final Audio534586 this$0;
	final AudioItem item;
	
	MetadataLoadCallback(Audio534586 paramAudio534586, AudioItem paramAudioItem)
	{
		this$0 = paramAudio534586;
		item = paramAudioItem;
	}

	@Override
	public void onMetadata(TrackMetadata metaData) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked so values from an earlier track do
		// not show.
		if (metaData!=null) {
			this$0.trackInfoArtist = metaData.artist;
			this$0.trackInfoAlbum = metaData.album;
			this$0.trackInfoYear = metaData.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		// Set before showDialog(2) is called.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
