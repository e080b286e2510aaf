package com.Pelretor.suaraMUSIKPERSIB;

final class TrackInfoCallback implements MetadataCallback
{
	final AudioItem item;
	final Audio534580 outer;

	TrackInfoCallback(final Audio534580 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackInfo)
	{
		outer.removeDialog(Audio534580.DIALOG_GETTING_TRACK_INFO);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result means the file could not be read: Audio534580 reports that in a toast and
		// shows no dialog.
		if(trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.handler.post(new Audio534580ErrorRunnable(outer, R.string.error_could_not_get_track_info));
			return;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio534580.DIALOG_TRACK_INFO);
	}
}
