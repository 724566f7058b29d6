/*
 * When run, it removes the progress dialog and clears the pending item and current task. It then
 * fills the track info fields from the item alone and opens the track info dialog scrolled to the
 * top.
 */
package com.mivorio.dev739462.app897220;

/** Shows the track info dialog with the item's own title and description. */
final class Audio468944ShowItemInfo implements Runnable {
   final Audio468944 audio;
   final AudioItem item;

   Audio468944ShowItemInfo(Audio468944 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio468944.DIALOG_TRACK_INFO_PROGRESS);
      this.audio.pendingItem = null;
      this.audio.currentTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // The artist, album, year and shoutcast fields are blanked so that values from an earlier
      // track do not remain.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio468944.DIALOG_TRACK_INFO);
   }
}
