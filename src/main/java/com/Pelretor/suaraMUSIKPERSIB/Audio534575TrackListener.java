package com.Pelretor.suaraMUSIKPERSIB;

import com.Pelretor.suaraMUSIKPERSIB.ShoutcastInfoTask.TrackListener;

/**
 * Passes Shoutcast info for one item to the owner. Failures of any type other than NOT_A_NUMBER
 * and NOT_A_STATUS_LINE are dropped.
 */
final class Audio534575TrackListener implements TrackListener {
	final Audio534575 owner;
	final AudioItem item;
	
	Audio534575TrackListener(Audio534575 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int type) {
		// only failure types NOT_A_NUMBER and NOT_A_STATUS_LINE (a status page that cannot be
		// parsed) keep the stream's URL, which the owner's guard compares before asking again
		if(type == ShoutcastInfoTask.NOT_A_NUMBER || type == ShoutcastInfoTask.NOT_A_STATUS_LINE)
			owner.lastBadHtml = item.uri;
	}
}
