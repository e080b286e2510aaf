package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Ties one AudioItem to Audio534580, so the shown metadata belongs to the item it was requested
 * for.
 */
final class Audio534580TrackListener implements ShoutcastInfoTask.TrackListener
{
	final AudioItem item;
	final Audio534580 outer;

	Audio534580TrackListener(final Audio534580 audio534580, final AudioItem item)
	{
		this.outer = audio534580;
		this.item = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata)
	{
		outer.doShowTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int responseCode)
	{
		// Only response codes -3 and -1 keep the reported string.
		switch(responseCode)
		{
			case -3:
			case -1:
				outer.lastHtml = html;
			break;

			default:
			break;
		}
	}
}
