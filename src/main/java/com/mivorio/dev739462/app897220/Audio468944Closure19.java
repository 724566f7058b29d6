package com.mivorio.dev739462.app897220;

import android.widget.Toast;

final class Audio468944Closure19 implements Runnable {
   final Audio468944 audio;

   Audio468944Closure19(Audio468944 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
