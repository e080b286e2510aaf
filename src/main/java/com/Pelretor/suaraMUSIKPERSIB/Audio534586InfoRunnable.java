/*
 * Ends a track-info request on Audio534586 without metadata. It closes dialog 3, nulls pendingTask
 * and pendingItem, writes the item's title and description into the track-info fields and opens
 * dialog 2.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows track info for an item that has no metadata lookup. Every field except title and
 * description is blanked.
 */
final class Audio534586InfoRunnable implements Runnable {
	final Audio534586 outer;
	final AudioItem item;
	
	Audio534586InfoRunnable(Audio534586 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		// Blanking the other fields keeps values from an earlier item out of the dialog.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// Fields are filled before this call so the dialog shows them.
		outer.showDialog(2);
	}
}
