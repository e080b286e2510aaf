package com.Pelretor.suaraMUSIKPERSIB;

// Passes Shoutcast metadata for a track on to Audio534578.

final class ShoutcastTrackListener implements ShoutcastInfoTask.TrackListener {
    final Audio534578 activity;
    final AudioItem item;
    ShoutcastTrackListener(Audio534578 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        // This forwards the metadata together with the item this listener was created for.
        activity.onTrackInfoReady(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // For NOT_A_NUMBER and NOT_A_STATUS_LINE the page will not change, so the item's URI is
        // kept and the screen does not ask for it again.
        if (errorCode == ShoutcastInfoTask.NOT_A_NUMBER
            || errorCode == ShoutcastInfoTask.NOT_A_STATUS_LINE) {
            // Any other result code leaves lastBadHtml unchanged.
            activity.lastBadHtml = item.uri;
        }
    }
}
