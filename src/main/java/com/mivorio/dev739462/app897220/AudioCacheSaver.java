package com.mivorio.dev739462.app897220;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the audio cache index held under a file name ({@link AudioCacheService#getCache})
 * to that file in the files dir, and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheService.getCache(filename).writeTo(getFileStreamPath(filename));
        } catch (IOException | JSONException ex) {
            result = "ERROR";
        }

        Intent resultIntent = new Intent("com.mivorio.dev739462.app897220.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Shows the notice that a service started by startForegroundService must show.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_index_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
