package com.Pelretor.suaraMUSIKPERSIB;

// receives the stream metadata of the given item
final class Audio534582$16 
	implements ShoutcastInfoTask.TrackListener {
	
	final Audio534582 outer;
	final AudioItem item;
	
	Audio534582$16(Audio534582 outerObject, AudioItem i) {
		this.outer = outerObject;
		this.item = i;
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata meta) {
		outer.showTrackInfo(item, meta);
	}
	
	@Override
	public final void onError(String html, int statusCode) {
		
		// Only status codes -3 and -1 are kept; every other code is ignored.
		switch (statusCode) {
			case -3:
			case -1: 
				// remember the stream's URL, so its page is not asked for again
				outer.lastBadHtml = item.uri;
				break;
		}
	}
}
