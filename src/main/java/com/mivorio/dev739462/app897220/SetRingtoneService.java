package com.mivorio.dev739462.app897220;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: copies the track (an
 * asset of the playlist's folder, or a remote file through its URL) to the matching public folder of
 * external storage, adds the copy to MediaStore, makes it the default of that type (RingtoneManager)
 * and broadcasts {@link #BROADCAST_RINGTONE_SET}, or {@link #BROADCAST_ERROR} when it can't.
 */
public class SetRingtoneService extends IntentService {

    /** Extra: the {@link AudioItem} to set. */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev739462.app897220.SetRingtoneService.AUDIO_ITEM";

    /** Extra: the playlist's asset folder, or null/"" when its assets are at the top. */
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev739462.app897220.SetRingtoneService.AUDIO_FOLDER";

    /** Extra: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_TYPE";

    /** Local broadcast: the track has been set. */
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_SET";

    /** Local broadcast: the track could not be set. */
    static final String BROADCAST_ERROR = "com.mivorio.dev739462.app897220.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = BROADCAST_ERROR;
        try {
            File file = copyToExternalStorage(item, folder, type);
            Uri mediaUri = addToMediaStore(item, file, type);
            if (mediaUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of its type (Ringtones, Notifications, Alarms).
     * @return The copy.
     */
    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * Adds the copy to MediaStore as a sound of the given type, in place of an earlier entry for it.
     * @return The copy's MediaStore URI, or null when MediaStore refused it.
     */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }
}
