/*
 * A ShoutcastInfoTask.TrackListener bound to one item. onMetadata passes a non-null result to
 * outer.showTrackInfo. onError records pages that hold no status in lastBadHtml, clears
 * pendingItem and posts an Audio534580ErrorRunnable through outer.handler.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Ties one AudioItem to Audio534580, so the shown metadata belongs to the item it was requested
 * for.
 */
final class Audio534580TrackListener implements ShoutcastInfoTask.TrackListener
{
	final AudioItem item;
	final Audio534580 outer;

	Audio534580TrackListener(final Audio534580 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata)
	{
		// A null status follows onError, which has reported the failure.
		if(metadata != null)
			outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int responseCode)
	{
		// Only the codes for a page that holds no status keep the item's URL, so the same page is
		// not asked for again.
		switch(responseCode)
		{
			case ShoutcastInfoTask.NOT_A_NUMBER:
			case ShoutcastInfoTask.NOT_A_STATUS_LINE:
				outer.lastBadHtml = item.uri;
			break;

			default:
			break;
		}
		// pendingItem is cleared on every error code, so the lookup counts as finished whatever
		// went wrong.
		outer.pendingItem = null;
		// The dialog removal and toast are posted to outer.handler, so they run on that handler's
		// thread rather than on the thread that reported the error.
		outer.handler.post(new Audio534580ErrorRunnable(outer, R.string.error_could_not_get_stream_track_info));
	}
}
