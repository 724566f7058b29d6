/*
 * A Runnable that closes the busy dialog and opens the track info dialog for an item without
 * reading its tags. Only the title and description come from the item; artist, album, year and the
 * Shoutcast field are blanked, and the scroll position is reset to the top.
 */
package com.mivorio.dev739462.app897220;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio468931ShowItemInfo implements Runnable {

    final Audio469045 outer;
    final AudioItem item;

    Audio468931ShowItemInfo(Audio469045 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio469045.DLG_TRACK_BUSY);
        outer.pendingTrackItem = null;

        // Update field values displays.
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(Audio469045.DLG_TRACK_INFO);
    }
}
