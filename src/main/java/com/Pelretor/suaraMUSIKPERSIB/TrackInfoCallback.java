package com.Pelretor.suaraMUSIKPERSIB;

final class TrackInfoCallback implements MetadataCallback
{
	final AudioItem item;
	final Audio534580 outer;

	TrackInfoCallback(final Audio534580 audio534580, final AudioItem item)
	{
		this.outer = audio534580;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackInfo)
	{
		outer.removeDialog(3); // track info progress dialog
		outer.releaseProgressDialog();
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog: artist, album and year are blanked, and the title
		// and description come from the item.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.acquireRegularWakeLock();
		outer.showingTrackInfo = true;
		outer.obtainWifiLock();
		outer.showDialog(2); // track info dialog
	}
}
