/*
 * Listener for one item's Shoutcast info task in the outer Audio534582 activity. Parsed metadata
 * is forwarded to showTrackInfo together with the item; two parse-error codes instead record the
 * item's URL in lastBadHtml.
 */
package com.Pelretor.suaraMUSIKPERSIB;

// receives the stream metadata of the given item
final class Audio534582TrackListener 
	implements ShoutcastInfoTask.TrackListener {
	
	final Audio534582 outer;
	final AudioItem item;
	
	Audio534582TrackListener(Audio534582 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata meta) {
		outer.showTrackInfo(item, meta);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		
		// Only status codes NOT_A_NUMBER and NOT_A_STATUS_LINE are kept; every other code is
		// ignored.
		switch (statusCode) {
			case ShoutcastInfoTask.NOT_A_NUMBER:
			case ShoutcastInfoTask.NOT_A_STATUS_LINE: 
				// remember the stream's URL, so its page is not asked for again
				outer.lastBadHtml = item.uri;
				break;
		}
	}
}
