/*
 * Runnable that swaps the owner's busy dialog for the track info dialog, filling only the item's
 * title and description and setting the artist, album, year and shoutcast fields to empty strings.
 */
package com.mivorio.dev739462.app897220;

/** Shows the track info dialog with only the item's own title and
 * description. */
final class Audio469045ShowItemInfo implements Runnable {
  final AudioItem item;
  final Audio469045 owner;
  Audio469045ShowItemInfo(Audio469045 activity, AudioItem item) {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio469045.DLG_TRACK_BUSY);
    // Clears the owner's pending item and task before the info dialog is shown.
    owner.pendingTrackItem = null;
    owner.pendingTask = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio469045.DLG_TRACK_INFO);
  }
}
