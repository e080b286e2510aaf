package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Shows track info for an item that has no metadata lookup. Every field except title and
 * description is blanked.
 */
final class Audio534586InfoRunnable implements Runnable {
	final Audio534586 this$0;
	final AudioItem item;
	
	Audio534586InfoRunnable(Audio534586 paramAudio534586, AudioItem paramAudioItem)
	{
		this$0 = paramAudio534586;
		item = paramAudioItem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// Fields are filled before this call so the dialog shows them.
		this$0.showDialog(2);
	}
}
