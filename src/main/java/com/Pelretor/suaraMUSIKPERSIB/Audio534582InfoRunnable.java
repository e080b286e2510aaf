/*
 * Shows track info for one item when no metadata can be read: dialog 3 is removed, the pending
 * fetch is cleared, and dialog 2 opens with the item's title and description.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534582InfoRunnable 
	implements Runnable {
	
	final Audio534582 outer;
	final AudioItem item;
	
	Audio534582InfoRunnable(Audio534582 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = item.title;
		// Only the item's own title and description are shown; every metadata field is blanked.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Each new result starts the dialog scrolled to the top.
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
