package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Relays stream responses and metadata for one item back to its Audio534586.
 */
final class Audio534586TrackListener implements ShoutcastInfoTask.TrackListener {
	final Audio534586 this$0;
	final AudioItem item;
	
	Audio534586TrackListener(Audio534586 paramAudio534586, AudioItem paramAudioItem)
	{
		this$0 = paramAudio534586;
		item = paramAudioItem;
	}

	@Override
	public void onError(String html, int status) {
		// Only responses with status -3 or -1 are kept. All other statuses leave lastHtml
		// unchanged.
		if (status != -3 && status != -1)
			return;
		this$0.lastHtml = html;
	}

	@Override
	public void onMetadata(ShoutcastMetadata metadata) {
		Audio534586.access$3300(this$0, item, metadata);
	}

}
