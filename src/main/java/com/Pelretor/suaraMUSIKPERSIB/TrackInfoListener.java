package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Ties one AudioItem to Audio534580, so the shown metadata belongs to the item it was requested
 * for.
 */
final class TrackInfoListener implements TrackListener
{
	final AudioItem item;
	final Audio534580 outer;

	TrackInfoListener(final Audio534580 audio534580, final AudioItem item)
	{
		this.outer = audio534580;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final ShoutcastMetadata metadata)
	{
		outer.doShowTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String lastUrl, final int responseCode)
	{
		// Only response codes -3 and -1 keep the reported string.
		switch(responseCode)
		{
			case -3:
			case -1:
				outer.lastHtml = lastUrl;
			break;

			default:
			break;
		}
	}
}
