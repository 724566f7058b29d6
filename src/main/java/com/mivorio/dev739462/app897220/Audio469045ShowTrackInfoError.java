package com.mivorio.dev739462.app897220;

import android.widget.Toast;

/** Lets the user know that the track info could not be retrieved. */
final class Audio469045ShowTrackInfoError implements Runnable {
  final Audio469045 owner;
  Audio469045ShowTrackInfoError(Audio469045 activity) {
    owner = activity;
  }
  
  @Override
  public final void run() {
    // Only the busy dialog is removed; the pending item, task and track info fields keep their
    // values.
    owner.removeDialog(Audio469045.DLG_TRACK_BUSY);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
  }
}
