/*
 * A MetadataCallback bound to one AudioItem. onMetadata ends the pending lookup on Audio534578 and
 * copies the tag values, or the item's own values, into the activity's trackInfo fields. It then
 * opens dialog 2, which reads those fields. A null md is handled the same as a lookup that found
 * nothing.
 */
package com.Pelretor.suaraMUSIKPERSIB;

// Fills the track info fields of Audio534578 from the received metadata and shows the track info dialog.

final class Audio534578MetadataListener implements MetadataCallback {
    final Audio534578 activity;
    final AudioItem item;
    Audio534578MetadataListener(Audio534578 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata md) {
        // The progress dialog is removed on every call, whether or not metadata arrived.
        activity.removeDialog(3);
        // Both references are cleared, so the activity no longer points at the finished lookup or
        // its item.
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;

        // An empty or missing tag title gives the item's title.
        activity.trackInfoTitle = md != null && md.title.length() > 0 ? md.title : item.title;
        // Null metadata clears artist, album and year to empty strings, so nothing from a previous
        // track remains.
        if (md != null) {
            activity.trackInfoArtist = md.artist;
            activity.trackInfoAlbum = md.album;
            activity.trackInfoYear = md.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        // The description always comes from the item, never from the tags.
        activity.trackInfoDescription = item.description;

        // Each new item opens its dialog scrolled to the top, not at an offset left over from an
        // earlier track.
        activity.trackInfoScrollY = 0;

        // The fields are set before the dialog is shown, so it opens with this track's
        // values.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
