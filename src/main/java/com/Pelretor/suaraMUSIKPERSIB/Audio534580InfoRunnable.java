package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows the track info dialog using only the item's title and description. Every metadata field is
 * blanked and no lookup is made.
 */
final class Audio534580InfoRunnable implements Runnable
{
	final Audio534580 outer;
	final AudioItem item;

	Audio534580InfoRunnable(final Audio534580 audio534580, final AudioItem item)
	{
		this.outer = audio534580;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3); // track info progress dialog
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2); // track info dialog
	}
}
