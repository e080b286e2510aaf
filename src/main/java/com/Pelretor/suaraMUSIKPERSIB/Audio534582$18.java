package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534582$18 
	implements Runnable {
	
	final Audio534582 outer;
	final AudioItem item;
	
	Audio534582$18(Audio534582 outerObject, AudioItem i) {
		this.outer = outerObject;
		this.item = i;
	}
	
	@Override
	public final void run() {
		
		outer.removeDialog(3);
		
		outer.pendingTask = null;
		outer.pendingItem = null;
		
		outer.trackInfoTitle = (item.title);
		// Only the item's own title and description are shown; every metadata field is blanked.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = (item.description);
		
		outer.trackInfoScrollY = 0;
		
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
