package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Passes Shoutcast metadata for one item to the activity so its dialog can be updated.
 */
final class ShoutcastListener implements ShoutcastInfoTask.TrackListener {
	// CONSTRUCTOR
	ShoutcastListener(Audio534579 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	// INTERFACE ShoutcastInfoTask.TrackListener
	@Override
	public final void onMetadata(ShoutcastMetadata info) {
		this.outer.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Only NOT_A_NUMBER and NOT_A_STATUS_LINE (a page that is no status line) store the item's uri
		// in lastBadHtml, so the stream is not asked again. Other codes are ignored.
		switch (errorCode) {
		case ShoutcastInfoTask.NOT_A_NUMBER:
		case ShoutcastInfoTask.NOT_A_STATUS_LINE:
			this.outer.lastBadHtml = this.item.uri;
			break;
		}
	}
	
	// Members
	Audio534579 outer;
	AudioItem item;
}
