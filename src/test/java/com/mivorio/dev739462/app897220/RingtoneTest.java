/*
 * Drives the context-menu items that set a track as ringtone, notification sound or alarm sound in
 * the screens Audio468944 and Audio469045, opened through TrackInfoTest's helpers, which also
 * build the SystemHost that hands started services their intents. grantAll grants what setting
 * needs, mounts storage and counts each RINGTONE_SET local broadcast in ringtonesSet. assertSet
 * follows a system setting to its MediaStore row and checks the copied file.
 * ringtoneServiceStarted lets every other started service run but only reports the
 * SetRingtoneService intent and never delivers it, so a test can see that the screen asked without
 * anything being set.
 */
package com.mivorio.dev739462.app897220;

import static com.mivorio.dev739462.app897220.TrackInfoTest.choose;
import static com.mivorio.dev739462.app897220.TrackInfoTest.host;
import static com.mivorio.dev739462.app897220.TrackInfoTest.idle;
import static com.mivorio.dev739462.app897220.TrackInfoTest.item;
import static com.mivorio.dev739462.app897220.TrackInfoTest.menuItem;
import static com.mivorio.dev739462.app897220.TrackInfoTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Setting a track as ringtone, notification sound or alarm sound from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Compared with the class name of each started intent's component in ringtoneServiceStarted.
     */
    private static final String SERVICE = SetRingtoneService.class.getName();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Incremented only by the receiver registered in grantAll, so it stays 0 in a test that never
     * calls grantAll; JUnit makes a new instance per test, so counts don't carry over.
     */
    private int ringtonesSet;

    /** Allows or denies the app writing system settings (Settings.System.canWrite). */
    private void allowWriteSettings(boolean allowed) {
        // The op is set for this process's uid and package, which is what the app's own
        // Settings.System.canWrite check reads.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Grants write-settings and storage permission and mounts external storage. */
    private void grantAll() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // IntentFilter.match fails when the intent carries a category the filter lacks, so adding
        // CATEGORY_DEFAULT also admits a broadcast that carries it.
        IntentFilter filter = new IntentFilter("com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager posts delivery to the main looper, so the count rises only once
        // the looper is idled, as host.run and idle do.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtonesSet++;
            }
        }, filter);
    }

    /** Runs the system until idle, all but SetRingtoneService; true when the screen asked for that. */
    private boolean ringtoneServiceStarted() throws Exception {
        boolean started = false;
        // Idling first runs what the menu choice posted. After each delivery the loop idles again,
        // so work a service posts is handled before the next intent is taken. An intent for
        // SetRingtoneService is taken off the queue but not handed over.
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (SERVICE.equals(intent.getComponent().getClassName())) {
                started = true;
            } else {
                host.deliver(intent);
            }
        }
        return started;
    }

    /** Checks that the default of the type is a MediaStore entry flagged for it, a copy in external storage. */
    private void assertSet(String directory, String name, byte[] bytes, String setting, String flag) throws Exception {
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        // Only DATA and the flag are asked for, so column 0 is the copy's path and column 1 the
        // flag.
        try (Cursor entry = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag},
                null, null, null)) {
            assertTrue(entry.moveToFirst());
            File copy = new File(entry.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), copy.getParentFile());
            // Only the name's stem is checked: for "tone_a440.mp3" the prefix is "tone_a440", so a
            // copy named, say, "tone_a440_1.mp3" still passes.
            assertTrue(copy.getName(), copy.getName().startsWith(name.substring(0, name.lastIndexOf('.'))));
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            // The flag column must be 1 for the row to count as a ringtone, notification or alarm.
            assertEquals(1, entry.getInt(1));
        }
    }

    @Test
    public void eachItemSetsAnAssetAsTheDefaultOfItsType() throws Exception {
        grantAll();
        // open builds a fresh host and runs it until the playlist has loaded.
        Audio468944 screen = open(Audio468944.class);
        byte[] bytes;
        // The asset's bytes are what every copy must hold.
        try (InputStream in = app.getAssets().open("Audio468944/tone_a440.mp3")) {
            bytes = in.readAllBytes();
        }

        choose(screen, 0, R.string.audio_context_menu_ringtone);
        // Unlike ringtoneServiceStarted, host.run delivers the SetRingtoneService intent, so the
        // copy is made and the setting written.
        host.run();
        assertSet(Environment.DIRECTORY_RINGTONES, "tone_a440.mp3", bytes, Settings.System.RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        host.run();
        assertSet(Environment.DIRECTORY_NOTIFICATIONS, "tone_a440.mp3", bytes, Settings.System.NOTIFICATION_SOUND,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertSet(Environment.DIRECTORY_ALARMS, "tone_a440.mp3", bytes, Settings.System.ALARM_ALERT,
                MediaStore.Audio.AudioColumns.IS_ALARM);
        // One broadcast per item: ringtone, notification and alarm.
        assertEquals(3, ringtonesSet);
    }

    @Test
    public void aRemoteFileIsCopiedThroughItsUrl() throws Exception {
        byte[] bytes = "ID3 remote audio".getBytes();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/remote.mp3", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/files/cut.mp3", exchange -> {
            // A length of 0 selects chunked transfer, so throwing after the flush ends the
            // exchange without its last chunk and the client reads a broken stream.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(bytes);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        try {
            grantAll();
            Audio469045 screen = open(Audio469045.class);
            // Row 1's item is changed in place, so the next menu choice acts on the remote URL.
            AudioItem track = item(screen, 1);
            track.type = AudioItem.TrackType.REMOTE_FILE;
            track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/remote.mp3";

            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            host.run();
            assertSet(Environment.DIRECTORY_NOTIFICATIONS, "remote.mp3", bytes, Settings.System.NOTIFICATION_SOUND,
                    MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
            assertEquals(1, ringtonesSet);

            // Cut off midway: nothing is set and MediaStore keeps no entry of it.
            track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/cut.mp3";
            // The title is what the MediaStore query below looks for.
            track.title = "Cut";
            choose(screen, 1, R.string.audio_context_menu_alarm_sound);
            host.run();
            try (Cursor left = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.MediaColumns.TITLE + "=?", new String[]{"Cut"}, null)) {
                assertEquals(0, left.getCount());
            }
            // Still 1: the failed copy sends no broadcast.
            assertEquals(1, ringtonesSet);
        } finally {
            // In finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void missingPermissionsAreAskedForAndRefusalsSetNothing() throws Exception {
        // grantAll is not called, so storage permission is not granted and no RINGTONE_SET
        // receiver is registered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio468944 screen = open(Audio468944.class);
        ShadowActivity shadow = shadowOf(screen);

        // Without write-settings permission: a refusal of the explanation ends it.
        allowWriteSettings(false);
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // A refused explanation starts no activity.
        assertNull(shadow.getNextStartedActivityForResult());

        // Accepted: the system's write-settings screen, then the storage permission request; refused.
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is switched before the result arrives, as it would be once the user returns
        // from the system screen.
        allowWriteSettings(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        answerPermissionRequest(shadow, PackageManager.PERMISSION_DENIED);
        // After the storage refusal no SetRingtoneService intent was started.
        assertFalse(ringtoneServiceStarted());

        // Storage permission granted: the service is asked to set the track.
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        // Write-settings is already allowed now, so the next request started is the storage one.
        answerPermissionRequest(shadow, PackageManager.PERMISSION_GRANTED);
        assertTrue(ringtoneServiceStarted());
    }

    /** Answers the screen's storage permission request as the system's permission screen does. */
    private static void answerPermissionRequest(ShadowActivity shadow, int result) {
        // Activity.requestPermissions starts its request as an activity for result; the reply's
        // names and results extras are what the framework turns into onRequestPermissionsResult.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void liveStreamNoPhoneAndNoStorageGiveTheirToastAndSetNothing() throws Exception {
        grantAll();
        Audio469045 screen = open(Audio469045.class);

        // Row 1 of this screen, as loaded, is a live stream, which is refused with a toast naming
        // the sound type.
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());

        MenuItem ringtone = menuItem(screen, 0, R.string.audio_context_menu_ringtone);
        // With no phone only the ringtone item is refused; the notification item on the same row
        // still starts the service.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertTrue(ringtoneServiceStarted());

        // With storage removed the alarm is refused, and ALARM_ALERT stays null because no
        // SetRingtoneService intent was ever delivered in this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
