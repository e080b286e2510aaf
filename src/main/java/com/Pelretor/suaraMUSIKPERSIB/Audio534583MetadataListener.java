/*
 * Ends a track-info fetch on the outer object. It clears the pending task and track, copies the
 * result's artist, album and year onto the info fields, and opens the track info dialog with the
 * item's title and description.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Metadata callback that replaces the loading dialog with the track info dialog for the item.
 */
final class Audio534583MetadataListener implements MetadataCallback
{
	final Audio534583 outer;
	final AudioItem item;
	Audio534583MetadataListener(final Audio534583 outer,final AudioItem item)
	{
		this.outer=outer;
		this.item=item;
	}
	
	@Override
	final public void onMetadata(final com.Pelretor.suaraMUSIKPERSIB.TrackMetadata result)
	{
		// The loading dialog is removed first, so only the info dialog is left open.
		outer.removeDialog(Audio534583.DIALOG_GETTING_TRACK_INFO);
		outer.pendingTask=null;
		outer.pendingTrack=null;
		outer.trackInfoTitle=item.title;
		// Missing metadata sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if(result!=null)
		{
			outer.trackInfoArtist=result.artist;
    		outer.trackInfoAlbum=result.album;
    		outer.trackInfoYear=result.year;
		}
		else
		{
			outer.trackInfoArtist="";
    		outer.trackInfoAlbum="";
    		outer.trackInfoYear="";
		}
		// The Shoutcast field is always blanked here, whatever the result holds.
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription=item.description;
		outer.trackInfoScrollY=0;
		outer.showingTrackInfo=true;
		
		outer.showDialog(Audio534583.DIALOG_TRACK_INFO);
	}
	
}
