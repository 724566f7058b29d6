package com.mivorio.dev739462.app897220;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track through its URL and hands them to its {@link TrackInfoListener}
 * on the main thread: null when the track can't be read.
 */
final class ArtworkTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoListener listener;

    ArtworkTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
