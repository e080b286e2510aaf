/*
 * Receives a metadata read for one item and moves the outer Audio534582 activity from progress
 * dialog 3 to info dialog 2. Tag values fill artist, album, year and a non-empty title. The item
 * supplies the description and, when there is no tag title, the title.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534582MetadataListener 
	implements MetadataCallback {
	final Audio534582 outer;
	final AudioItem item;
	
	Audio534582MetadataListener(Audio534582 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta) {
		
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		outer.removeDialog(3);
		
		// Clearing both pending references marks the read as finished.
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		// The tag title is used when the file has one; otherwise the item's title.
		outer.trackInfoTitle = meta != null && meta.title.length() > 0? meta.title: item.title;
		
		// Without metadata, the fields are blanked so that values from an earlier track do not
		// remain.
		if (meta != null) {
			outer.trackInfoArtist = meta.artist;
			outer.trackInfoAlbum = meta.album;
			outer.trackInfoYear = meta.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// This path has no stream metadata, so the Shoutcast line is cleared.
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		
		// Each new result starts the dialog scrolled to the top.
		outer.trackInfoScrollY = 0;
		
		// The flag is set before the dialog is shown.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
