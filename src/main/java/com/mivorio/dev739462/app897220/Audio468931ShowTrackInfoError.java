package com.mivorio.dev739462.app897220;

import android.widget.Toast;

/** Lets the user know that the track info could not be retrieved. */
final class Audio468931ShowTrackInfoError implements Runnable {

    final Audio469045 outer;

    Audio468931ShowTrackInfoError(Audio469045 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Only the busy dialog is removed; the pending item, task and track info fields keep their
        // values.
        outer.removeDialog(Audio469045.DLG_TRACK_BUSY);

        // Show an error message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
