package com.mivorio.dev739462.app897220;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track (given as an {@link AssetFileDescriptor}, which it closes) and
 * hands them to its {@link TrackInfoListener} on the main thread: null when the asset can't be read.
 */
final class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {

    private final TrackInfoListener listener;

    AssetLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            return TrackInfo.read(retriever ->
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
