/*
 * Receives the looked-up tags for an item and shows them in the owner's track info dialog. It
 * first closes the busy dialog and clears the pending item and task. The item's own title and
 * description fill the rest of the dialog.
 */
package com.mivorio.dev739462.app897220;

/** Shows the user the results of having looked up the song info. */
final class Audio469045TrackTagsListener implements TrackInfoListener {
  final AudioItem item;
  final Audio469045 owner;
  Audio469045TrackTagsListener(Audio469045 activity, AudioItem item) {
    owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(Audio469045.DLG_TRACK_BUSY);
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingTask = null;
    owner.showDialog(Audio469045.DLG_TRACK_INFO);
  }
}
