/*
 * When the tags arrive, it closes the progress dialog, fills the track info fields from the item's
 * title and description plus the tags, resets scrolling and shows the track info dialog.
 */
package com.mivorio.dev739462.app897220;

/** Listens for the tags read from a track and shows them in the track info dialog. */
final class Audio468944TrackTagsListener implements TrackInfoListener {
   final Audio468944 audio;
   final AudioItem item;

   Audio468944TrackTagsListener(Audio468944 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(Audio468944.DIALOG_TRACK_INFO_PROGRESS);
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null trackInfo blanks the artist, album and year instead of failing, so the dialog still
      // opens with the item's own text.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // The shoutcast field is always cleared, because file tags never supply it.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.currentTask = null;
      this.audio.showDialog(Audio468944.DIALOG_TRACK_INFO);
   }
}
