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
		outer.removeDialog(3);
		outer.pendingTask=null;
		outer.pendingTrack=null;
		outer.trackInfoTitle=item.title;
		outer.trackInfoArtist="";
		outer.trackInfoAlbum="";
		outer.trackInfoYear="";
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		outer.trackInfoScrollY=0;
		outer.showingTrackInfo=true;
		outer.showDialog(2);		
	}
	
}
