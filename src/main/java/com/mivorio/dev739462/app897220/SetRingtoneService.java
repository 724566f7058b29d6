package com.mivorio.dev739462.app897220;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // This stays the error broadcast unless MediaStore gave a URI and the default was set.
        // Exactly one broadcast goes out whatever happens.
        String action = BROADCAST_ERROR;
        try {
            Uri mediaUri = copyToMediaStore(item, folder, type);
            if (mediaUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, mediaUri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // A filter matches only when it lists every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of its type (Ringtones, Notifications, Alarms) of
     * external storage and adds the copy to MediaStore as a sound of that type. From Android 10 on,
     * MediaStore places the file itself (RELATIVE_PATH); before, the file is written there and its
     * path given to MediaStore (DATA).
     * @return The copy's MediaStore URI, or null when MediaStore refused it.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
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
        // The last path segment is both the copy's file name and the source of its MIME type. An
        // unknown extension puts a null MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The file is built for every version but written only before Android 10; from then on the
        // output goes through the MediaStore URI.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // mkdirs' result is ignored; a folder that can't be made shows up as an IOException
            // when FileOutputStream opens.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // A null or empty folder means the asset sits at the top of the assets, e.g. "Tones" and
        // "a.mp3" give "Tones/a.mp3".
        String asset = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // The source is opened before the insert, so a missing asset or an unreachable URL throws
        // before any MediaStore row exists.
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream()) {
            ContentResolver resolver = getContentResolver();
            Uri mediaUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (mediaUri == null) {
                return null;
            }
            try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? resolver.openOutputStream(mediaUri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A failed copy removes its row so no empty sound is left in MediaStore.
                // Rethrowing makes the caller broadcast the error.
                resolver.delete(mediaUri, null, null);
                throw e;
            }
            return mediaUri;
        }
    }
}
