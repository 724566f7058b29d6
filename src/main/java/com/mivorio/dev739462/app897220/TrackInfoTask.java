package com.mivorio.dev739462.app897220;

/**
 * A running look-up of track info that the screen can cancel (the progress dialog's cancel).
 * Every {@link android.os.AsyncTask} satisfies it.
 */
interface TrackInfoTask {

    /**
     * Cancels the look-up; its listener is then not called.
     * @param mayInterruptIfRunning True to interrupt the thread doing the work.
     * @return False when the task could not be cancelled (it has already finished).
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
