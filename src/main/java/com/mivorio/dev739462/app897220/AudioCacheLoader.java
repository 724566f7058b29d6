package com.mivorio.dev739462.app897220;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads an audio cache index file from the files dir and holds the map under its file name
 * ({@link AudioCacheService#putCache}); broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.readFrom(file));
            } catch (IOException | JSONException ex) {
                result = "ERROR";
            }
        }

        Intent resultIntent = new Intent("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);
        resultIntent.putExtra("com.mivorio.dev739462.app897220.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
