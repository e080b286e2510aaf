/*
 * A Runnable bound to one Audio534578 and one AudioItem. run closes dialog 3 and clears the
 * activity's pending task and item. It then loads the track info fields from the item given at
 * construction, resets the scroll offset and opens dialog 2, which reads those fields.
 */
package com.Pelretor.suaraMUSIKPERSIB;

// Shows the track info dialog with only the item's title and description.

final class Audio534578InfoRunnable implements Runnable {
    final Audio534578 activity;
    final AudioItem item;
    Audio534578InfoRunnable(Audio534578 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing trackInfoTask and gettingTrackInfoItem marks the lookup as finished before the
        // info dialog opens.
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Every metadata field is cleared, so only the title and description from the item are
        // shown.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // An offset of 0 opens the dialog's scroll view at its top for this item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
