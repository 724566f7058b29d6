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
        outer.removeDialog(3);
        Audio469045.access$5300(outer);

        // Update field values displays.
        Audio469045.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio469045.access$5100(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
