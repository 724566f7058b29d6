package com.mivorio.dev739462.app897220;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of the deletion.
     */
    public interface AsyncResponse {

        /**
         * @param result true when every file was deleted
         */
        void deleteResult(boolean result);
    }

    private final AsyncResponse response;

    /**
     * @param response told the result once the files are deleted
     */
    public FileDeleteTask(AsyncResponse response) {
        this.response = response;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        response.deleteResult(result);
    }
}
