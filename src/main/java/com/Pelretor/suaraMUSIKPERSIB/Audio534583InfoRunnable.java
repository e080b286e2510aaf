/*
 * Replaces the outer object's loading dialog with its track info dialog, filling the info fields
 * from the item's title and description only.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows track info using only the item's own title and description. All other fields are cleared.
 */
final class Audio534583InfoRunnable implements Runnable
{
	final Audio534583 outer;
	final AudioItem item;
	Audio534583InfoRunnable(final Audio534583 outer,final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	
	@Override
	final public void run()
	{
		outer.removeDialog(Audio534583.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTask=null;
		outer.pendingTrack=null;
		outer.trackInfoTitle=item.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		// A new dialog starts scrolled to the top, so no scroll offset from an earlier track
		// carries over.
		outer.trackInfoScrollY=0;
		outer.showingTrackInfo=true;
		outer.showDialog(Audio534583.DIALOG_TRACK_INFO);		
	}
	
}
