/*
 * Listens to a ShoutcastInfoTask for one AudioItem. Metadata is passed to
 * Audio534585.showTrackInfo together with that item, and two error codes record the item's uri on
 * the screen.
 */
package com.Pelretor.suaraMUSIKPERSIB;

final class Audio534585TrackListener
        implements ShoutcastInfoTask.TrackListener {
    final AudioItem item;
    final Audio534585 outer;

    Audio534585TrackListener(Audio534585 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata md) {
        outer.showTrackInfo(item, md);
    }

    /**
     * NOT_A_STATUS_LINE and NOT_A_NUMBER both store the item's uri on outer, which the screen's
     * guard compares with the uri of the next stream asked for. All other codes are ignored.
     */
    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case ShoutcastInfoTask.NOT_A_STATUS_LINE:
            case ShoutcastInfoTask.NOT_A_NUMBER:
                // The field holds only one uri, so each later failure of this kind replaces the
                // one before.
                outer.lastBadHtml = item.uri;
        }
    }
}
