package com.Pelretor.suaraMUSIKPERSIB;

/**
 * Records the item's URL in lastBadHtml only for codes NOT_A_NUMBER and NOT_A_STATUS_LINE; other
 * error codes are dropped without effect.
 */
final class TrackInfoResultListener implements ShoutcastInfoTask.TrackListener {
    final Audio534584 activity;
    final AudioItem item;

    TrackInfoResultListener(Audio534584 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case ShoutcastInfoTask.NOT_A_NUMBER:
            case ShoutcastInfoTask.NOT_A_STATUS_LINE:
                activity.lastBadHtml = item.uri;
        }
    }
}
