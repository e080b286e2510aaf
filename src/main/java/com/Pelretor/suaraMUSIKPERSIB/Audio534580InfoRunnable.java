/*
 * A Runnable bound to an Audio534580 and one AudioItem. run closes the progress dialog and clears
 * trackInfoTask and pendingItem. It copies the item's title and description into the trackInfo
 * fields and opens DIALOG_TRACK_INFO.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows the track info dialog using only the item's title and description. Every metadata field is
 * blanked and no lookup is made.
 */
final class Audio534580InfoRunnable implements Runnable
{
	final Audio534580 outer;
	final AudioItem item;

	Audio534580InfoRunnable(final Audio534580 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio534580.DIALOG_GETTING_TRACK_INFO);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// An offset of 0 opens the dialog at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio534580.DIALOG_TRACK_INFO);
	}
}
