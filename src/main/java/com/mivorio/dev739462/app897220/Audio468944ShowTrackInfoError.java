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
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
