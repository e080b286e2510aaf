package com.Pelretor.suaraMUSIKPERSIB;

final class TrackInfoListener
        implements ShoutcastInfoTask.TrackListener {
    final AudioItem item;
    final Audio534585 outer;

    TrackInfoListener(Audio534585 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastMetadata md) {
        outer.showTrackInfo(item, md);
    }

    /**
     * -1 falls through into -3, so both codes store the html on outer. All other codes are
     * ignored.
     */
    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -1: {
            }
            case -3: {
                outer.lastHtml = html;
            }
        }
    }
}
