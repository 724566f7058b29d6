package com.mivorio.dev739462.app897220;

import android.widget.Toast;

/** Lets the user know that the track info could not be retrieved. */
final class Audio468956ShowTrackInfoError
  implements Runnable
{
  final Audio469045 activity;

  Audio468956ShowTrackInfoError(Audio469045 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Only the busy dialog is removed; the pending item, task and track info fields keep their
    // values.
    this.activity.removeDialog(Audio469045.DLG_TRACK_BUSY);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
