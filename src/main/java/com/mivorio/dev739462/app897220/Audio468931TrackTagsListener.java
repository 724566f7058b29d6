/*
 * Receives the tags read for an item, closes the busy dialog and opens the track info dialog. The
 * title and description come from the item and the artist, album and year come from the tags. The
 * Shoutcast field and the scroll position are reset.
 */
package com.mivorio.dev739462.app897220;

/** Shows the track info dialog with the tags read from the item. */
final class Audio468931TrackTagsListener implements TrackInfoListener {

    final AudioItem item;
    final Audio469045 outer;

    Audio468931TrackTagsListener(Audio469045 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio469045.DLG_TRACK_BUSY);
        outer.pendingTrackItem = null;

        // Update field values displays.
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked as
        // Audio468931ShowItemInfo does.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.pendingTask = null;
        outer.showDialog(Audio469045.DLG_TRACK_INFO);
    }
}
