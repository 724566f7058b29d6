package com.mivorio.dev739462.app897220;

import android.widget.Toast;

/** Closes the track info progress dialog and tells the user the track info could not be read. */
final class Audio468944ShowTrackInfoError implements Runnable {
   final Audio468944 audio;

   Audio468944ShowTrackInfoError(Audio468944 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Only the progress dialog is removed; pendingItem, currentTask and the track info fields
      // keep their values.
      this.audio.removeDialog(Audio468944.DIALOG_TRACK_INFO_PROGRESS);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
