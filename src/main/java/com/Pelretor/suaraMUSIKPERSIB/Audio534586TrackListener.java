/*
 * Connects a ShoutcastInfoTask to Audio534586 for one AudioItem. A metadata result goes to
 * showTrackInfo with that item, and two error statuses record the item's uri in lastBadHtml.
 */
package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Relays stream responses and metadata for one item back to its Audio534586.
 */
final class Audio534586TrackListener implements ShoutcastInfoTask.TrackListener {
	final Audio534586 outer;
	final AudioItem item;
	
	Audio534586TrackListener(Audio534586 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onError(String html, int status) {
		// Only statuses NOT_A_NUMBER and NOT_A_STATUS_LINE mark the item's URL as bad, so the
		// screen does not ask for it again. All other statuses leave lastBadHtml unchanged.
		if (status != ShoutcastInfoTask.NOT_A_NUMBER && status != ShoutcastInfoTask.NOT_A_STATUS_LINE)
			return;
		// The field holds only one uri, so each such error replaces the one before.
		outer.lastBadHtml = item.uri;
	}

	@Override
	public void onMetadata(ShoutcastMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

}
