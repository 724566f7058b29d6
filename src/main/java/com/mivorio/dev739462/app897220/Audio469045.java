/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService by sending it start intents for
 * play, pause, stop, previous and next. Playlist loading and expansion run in
 * Audio469045_PlaylistManager; its local broadcasts reach PlaylistManagerReceiver, which installs
 * the new playlist, hands it to the service and refreshes the list. Service state comes back
 * through AudioServiceReceiver and the progressUpdater runnable into the seek bar, time labels,
 * title and play/pause buttons. Shuffle and repeat modes live in shared preferences and are copied
 * into both the activity's and the service's playlists.
 */
package com.mivorio.dev739462.app897220;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio469045 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism. The busy
     * dialog is shown while details for a row are fetched, and preparing it starts the fetch. The
     * info dialog then shows the trackInfo fields that showTrackInfo filled in.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_TRACK_BUSY = 3;

    /**
     * Runtime storage-permission request codes that also encode which sound type to set.
     * checkStoragePermissionAndSet and onRequestPermissionsResult switch on them directly to pick
     * the RingtoneManager type. REQUEST_ID_WRITE_SETTINGS is the activity-result code for the
     * system write-settings screen.
     */
    private static final int REQUEST_ID_RINGTONE = 1;
    private static final int REQUEST_ID_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ID_ALARM_SOUND = 3;
    private static final int REQUEST_ID_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. Each row menu item uses the row position as its item id, so
     * onContextItemSelected reads the action from the group id and the track from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAILS = 6;

    /**
     * PLAYLIST_FILENAME is the file the playlist manager loads from and saves to. PLAYLIST_NAME
     * names every playlist this screen builds. The EXTRA_ and ACTION_ strings are the keys and
     * actions put on intents sent to the services.
     */
    private static final String PLAYLIST_FILENAME = "Audio469045_playlist.json";
    private static final String PLAYLIST_NAME = "Audio469045/playlist_897220_739462_469045";
    private static final String EXTRA_FILENAME = "com.mivorio.dev739462.app897220.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev739462.app897220.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev739462.app897220.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev739462.app897220.extra.FROM_URI";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev739462.app897220.AudioCache.action.DOWNLOAD";

    /**
     * Created in onCreate. savePlaylistState stores the layout manager's first fully visible row
     * under "listIndex", and refreshList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabledByDefault = true;
    private static MivorioActivity.ParentResolver parentNavigation = new MivorioActivity.ParentResolver();
    /**
     * Created with the activity, so it posts to the activity's own thread. showTrackInfo and the
     * busy-dialog error paths post through it, so dialog work runs there whatever thread makes the
     * call.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * The activity's own playlist. PlaylistManagerReceiver replaces it with each loaded or
     * expanded playlist. onServiceConnected swaps in the service's instance when both hold the
     * same tracks.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Local broadcast receivers. Each is registered in onStart only if its field is null, and
     * unregistered and nulled in onStop, so every start/stop pair registers each one once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    /**
     * The sound type (a REQUEST_ID_ value) and row waiting on a permission prompt or the
     * write-settings screen, or -1 when nothing waits. Each path that completes or abandons the
     * request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed and reset
     * to -1 either when the service connects or in refreshList, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first row is played once the service and playlist
     * are both ready. onCreate clears it.
     */
    private boolean autoPlayOnLoad;
    /**
     * True when the track resources describe a playlist the manager must expand. It decides
     * whether onRestart reloads and onStop saves. It survives restarts through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusTracker cacheLoader;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private Toast toast = null;
    /**
     * Icon and text tints for the control bar. applyTheme replaces these starting values.
     * inactiveColor tints the shuffle and repeat icons while those modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still pending at onStop is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder's service reference on connect and cleared in onDestroy. Most actions
     * check it for null because the connection arrives some time after onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Switches for the row context-menu entries and their handlers. allowShareAction decides
     * whether the toolbar share item stays in the menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Seen by onCreateOptionsMenu, which keeps the share action in the menu when this is true.
     */
    private boolean allowShareAction = true;
    /**
     * needRefreshAction keeps the refresh menu item. progressPending records a spinner request
     * made before that item existed; onCreateOptionsMenu replays it. Both are saved across
     * restarts.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text given to setTrackTitle, even when the title view was missing. Comparing it with
     * the no_track string tells receivers whether a real title is shown. It is saved and restored
     * across restarts.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    /**
     * Blink phase: the next blink tick makes the elapsed-time view visible when true and invisible
     * when false, then flips this flag.
     */
    private boolean titleVisible = false;
    /**
     * Background colour taken from onToolbarSwatchReady and applied to the control bar.
     */
    private int toolbarColor;
    /**
     * Runs once a second while the service plays. It copies the service position into the seek bar
     * and elapsed label, and reposts itself only while isPlaying is true, so the loop ends on its
     * own after pause or stop. Nothing happens when the service or seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; it is shown as 0:00 rather than
                    // formatted.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    }
                    else {
                        // Passes -1 straight through; SeekBar clamps progress to its minimum, so
                        // the bar sits at the start.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting on the seek bar ties the next tick to that view; updateControls
                    // also posts this runnable when playback is active.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };
    /**
     * Filled from AppInfo.getAccentColor in onCreate while still -1. It is then passed to
     * AppInfo.getAppName when a share text needs the app name.
     */
    int themeId = -1;
    /**
     * True from the moment showTrackInfo asks for the info dialog until that dialog's OK or
     * cancel. onPrepareDialog fills the dialog only while it is true, and it is saved across
     * restarts.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. onSaveInstanceState captures it and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog, written by showTrackInfo and saved and restored across
     * restarts. Artist, album and year are set to empty there, so those sections are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details are being fetched. It is set before the busy dialog is shown, read by
     * onPrepareDialog to start the fetch, and saved as a parcelable so a restart can fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Background fetch for the busy dialog. It is kept so cancelling the dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadUrl compares a live stream's URI with this value; a stream whose URI equals it skips
     * the status fetch and shows its info at once. It is saved and restored under its own key.
     */
    volatile String lastBadUrl;
    /**
     * Binding callbacks for AudioService. On connect it reconciles which playlist instance both
     * sides use, refreshes the controls and consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the cast assumes the service returns
            // a ServiceBinder.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            isDebugEnabled();

            // Blink the elapsed time if this playlist is the one that is paused.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlinking();
            }

            // Without a playlist yet, the hand-over and auto-play wait for PlaylistManagerReceiver
            // and refreshList.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has a non-empty playlist.
                    // Use it if it contains the same tracks.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later index and mode changes here
                        // act directly on the list the service plays.
                        playlist = servicePlaylist;
                        // Resets the service's retry counter whenever it is given or confirmed a
                        // playlist, here and in every other hand-over.
                        audioService.retryCount = 0;
                        // isAudioCacheEnabled returns false, so this call, like every
                        // setAutoPlay(isAudioCacheEnabled()) in the file, passes false.
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        // The adapter is pointed at the same instance so row highlighting follows
                        // the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Give the service the playlist from the activity
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // An explicit track from the launching intent wins over autoPlayOnLoad; both flags
                // are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    // autoPlayOnLoad with no explicit track starts from the first row, index 0.
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // Indicators are refreshed after the hand-over because getShuffleMode/getRepeatMode
            // may fall back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy,
            // and the null checks elsewhere do not detect a lost connection.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service is told which cache files to
     * use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Both file names are fixed here; the service is configured before any cache query
            // from this screen reaches it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadFile("Audio469045_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound and cacheLoader are cleared, but audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheLoader = null;
            isAudioCacheEnabled();
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick sets visibility from titleVisible and then flips it, so the view
            // alternates visible and invisible. Nothing happens before the elapsed-time view has
            // been looked up.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Switches that return constants, so each branch they guard is decided ahead of time: progress
     * display and now-playing text are on, debug and audio cache are off.
     */
    private static boolean isProgressDisplayEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Records the request as pending, then either sets the sound at once when storage write is
     * already granted, or asks for the permission. When Android suggests a rationale, a confirm
     * dialog is shown first. The grant answer arrives in onRequestPermissionsResult with this
     * request code.
     */
    private void checkStoragePermissionAndSet(final int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without "don't ask again"; the
            // dialog explains why before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRingtoneType as the request code;
                                        // it equals requestCode unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio469045.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Neutral or negative
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back button is cancel
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale needed: prompt directly, keeping requestCode so the result handler
                // knows which sound type to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already held: map the request code to a RingtoneManager type and set it
            // now. Example: REQUEST_ID_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION.
            switch (requestCode) {
                case REQUEST_ID_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ID_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ID_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission result will arrive to clear them.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the largest acceptable
     * age in milliseconds. The result arrives in PlaylistManagerReceiver as a loaded or not-loaded
     * broadcast; not-loaded triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.action.LOAD", null, this, Audio469045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the service resolves.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl. Example: with lastBadUrl null,
     * "a" returns true; with lastBadUrl "a", "a" returns false, and so does null.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Completion path for the track-detail fetch. It clears the pending task and item, then on the
     * handler thread removes the busy dialog, builds the info text and shows the info dialog.
     * result may be null or the empty marker, in which case only the row's own title and
     * description are shown.
     */
    void showTrackInfo(final AudioItem itemUsed, final ResolvedItem result) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the next busy dialog is created fresh and its
                    // onPrepareDialog starts a new fetch.
                    removeDialog(DLG_TRACK_BUSY);
                    String shoutcastInfo = "";
                    // The empty marker is compared by identity with ResolvedItem.empty().
                    if ((result != null) && (result != ResolvedItem.empty())) {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty stream song title is put under the row title after a blank
                        // line, for example "My Radio", an empty line, then "Song X".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = itemUsed.title + crlf + crlf + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = itemUsed.title;
                        }
                        // One line per stream statistic: online or offline from status (any
                        // non-zero value counts as online), then listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        shoutcastInfo =
                                getString(
                                        result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + crlf +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    }
                    else {
                        trackInfoTitle = itemUsed.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for info built here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemUsed.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog fills the dialog only
                    // while it is true.
                    showDialog(DLG_TRACK_INFO);

                    isNewBadUrl(itemUsed.uri);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel alert. The same click listener serves both buttons, so callers switch on
     * the button id they receive. The cancel listener covers dismissal with the back button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener clickCancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        Dialog alertDialog = builder.setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(clickCancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Tints the control bar. A textColor of -1 means none was given: the primary text colour of
     * the toolbar theme is used when that theme resolves, and activeColor is left unchanged when
     * it does not. The inactive tint is the theme's secondary text colour derived from
     * activeColor, or activeColor itself without a theme.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeResId));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }

        // Starts equal to activeColor so the shuffle and repeat icons still get a tint when the
        // toolbar theme does not resolve.
        inactiveColor = activeColor;
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, themeResId), activeColor);
            }
        }

        // Playback buttons and time labels take the active tint. The shuffle and repeat indicators
        // take the inactive tint here; their update methods re-tint them to match their mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid row, a
     * non-live-stream item, and telephony for the ringtone type; each failure shows its own toast
     * and stops. On success it hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.get(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to use as a sound, so they are refused with the
                    // type's name in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev739462.app897220.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev739462.app897220.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                // Reached when the index is outside the playlist or the row holds no item.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. It throws for any other type; callers here
     * pass only the alarm, ringtone and notification types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Ignores null or empty messages. It reuses one Toast, so a new message updates the same toast
     * instead of creating another.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Private preferences file holding the "REPEAT_MODE" and "PLAYLIST_MODE" names written by
     * setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev739462.app897220.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is stored. The playlist, service
     * and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws if the stored string is not a RepeatMode name, so only names written
            // by setRepeatMode may be stored under this key.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // Fallback order when preferences give nothing: the activity's playlist, then the service,
        // then OFF.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Chooses the icon and tint for the repeat indicator. OFF shows the plain icon with the
     * inactive tint, ONE_TRACK shows the repeat-one icon with the active tint, and ALL_TRACKS
     * shows the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the activity's playlist, the
     * indicator and the preferences. It then shows the toast, if any; callers from the options
     * menu pass null to skip it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            // Service and playlist are updated separately because they may be different instances;
            // when onServiceConnected adopted the service's list, both assignments reach the same
            // object.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears or
                // the screen leaves.
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Replaces the refresh menu item with a spinner. When the menu has not been created yet, it
     * records the request in progressPending instead, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        }
        else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Restores the plain refresh item and drops any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Shows pause and hides play only when playback is active and the service holds this screen's
     * playlist. Example: while the service plays another screen's list, this screen keeps showing
     * play. The buttons are looked up lazily because onCreate may run before the controls are
     * inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean disablePlay = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (disablePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (disablePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev739462.app897220.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the playlist manager to build the playlist from this screen's resource arrays. A named,
     * empty playlist carrying the current modes and owner class is handed over through the
     * manager's static setter first, then the intent names the file, title, description and type
     * arrays. The spinner starts now and stops on the expanded broadcast or an ERROR_EXPANDING
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469045_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Must come before startService so the manager finds the builder's playlist when it
        // handles the expand action.
        Audio469045_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469045_track_files);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469045_track_titles);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469045_track_descriptions);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469045_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to also save the result to PLAYLIST_FILENAME, which is why the expanded
        // broadcast handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Installs the playlist in the adapter (creating the adapter the first time), scrolls to the
     * saved row, then consumes pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on a different playlist, so a track paused in this list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls just swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469045);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the activity's private preferences written by
        // savePlaylistState, with 0 when none was saved.
        SharedPreferences cachePrefs = getPreferences(MODE_PRIVATE);
        if (cachePrefs != null) {
            int firstVisibleItem = cachePrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: service paused on this same playlist, so sameTracks is true and
                    // nothing is played; paused on another list, so the requested track starts.
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && !sameTracks)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not the track was played, so the request is used once.
                    autoPlayTrack = -1;
                }
                else if (autoPlayOnLoad) {
                    boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            ((audioService.isPaused()) && !sameTracks)) {
                        playTrack(0);
                    }
                }
                else {
                    return;
                }

                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * True when the service holds a playlist with the same tracks as this screen's, whether or not
     * audio is playing. Many handlers use it to decide whether to act on the service or only on
     * the local list.
     */
    private boolean isPlaylistPlaying() {
        boolean rc = false;
        if (audioService != null) {
            if (playlist != null) {
                rc = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return rc;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        // Request that service save the playlist to a file.
        Intent intent = new Intent("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.action.SAVE", null, this, Audio469045_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio469045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the text in statusText before updating the view, so the status survives a missing
     * view and is saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the playlist cursor to the row, then, if both the adapter row and the service exist,
     * gives the service this playlist and sends a play intent with the index. When the service is
     * not yet bound, the same intent is used to bind, and the connection callback updates the
     * controls.
     */
    private void playTrack(int whichTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(whichTrack);
        }

        // Reads the item through the adapter; an index the adapter cannot supply leaves playback
        // untouched, though the cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(whichTrack) : null;

        if (item != null && audioService != null) {
            // Tell the service to play a new list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action and target class come from the service, so the intent reaches the running
            // service class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, whichTrack);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // serviceBinding is set before bindService, matching the flag pairing that onStop
            // relies on to unbind.
            if (!serviceBound) {
                // This will call playerConnection.onServiceConnected,
                // which will call updateControls
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Handles the control bar. Play, pause and stop become intents to the service. Previous and
     * next go to the service when it holds this playlist; otherwise they only move the local
     * cursor and redraw the list. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick (View view){
        if (view != null){
            final int id = view.getId();
            if (id == R.id.play){
                if (audioService != null){
                    // Tell the service to play a new list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current row, or row 0 when there is no playlist;
                    // the player type extra is 0.
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause){
                if (audioService != null){
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop){
                if (audioService != null){
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev){
                // isPlaylistPlaying being true implies audioService is non-null, which the intent
                // construction needs.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Local-only move: the highlighted row changes, but nothing plays until the
                    // user presses play.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next){
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle){
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat){
                // Three-state cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each
                // with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Mirrors service broadcasts into the controls. It drops every broadcast while the service
     * holds a different playlist, so another screen's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before the action is read, so position, title and error broadcasts are
            // ignored too.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev739462.app897220.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState name, because valueOf throws for
                // anything else, including null.
                String stateName = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: show the new title, show pause, stop blinking and reset the
                    // position to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: reset the bar and buttons. A real title is blanked, while the
                    // no_track text is left as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateControls sets the duration and restarts the once-a-second
                    // progress loop.
                    case Playing:
                        isProgressDisplayEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;
                    // Paused: the play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlinking();
                        break;
                    default:
                        break;
                }

                // Redraws every row so the list's marking follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev739462.app897220.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only once the seek bar has been looked up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev739462.app897220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                    return;
                }
                isDebugEnabled();
            }
            else if ("com.mivorio.dev739462.app897220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. When the service is stopped
                // and a real title is showing, the new text is replaced with an empty string, so a
                // stopped player shows no title.
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    // Example: service Stopped and statusText "Song A" gives an empty title;
                    // statusText equal to no_track keeps the incoming text.
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev739462.app897220.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev739462.app897220.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint, and SHUFFLE keeps the current icon
     * with the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and the preferences, then shows the
     * toast if one is given. Turning shuffle on reshuffles the activity's playlist and redraws the
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service's playlist may be a separate instance or this same one; it receives the mode
        // either way.
        Playlist savedPlaylist = null;
        if (audioService != null) {
            savedPlaylist = audioService.getPlaylist();
        }

        if (savedPlaylist != null) {
            savedPlaylist.shuffleMode = mode;

            // Regenerate the service's order unless it already matches this playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffles the service copy only when its order differs from this playlist.
                // Example: when both are the same instance, the shuffle above already changed it,
                // hasSameOrder is true, and it is not shuffled a second time.
                boolean sameList = (playlist != null) ? savedPlaylist.hasSameOrder(playlist) : false;
                if (!sameList) {
                    savedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Committed synchronously under "PLAYLIST_MODE", the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when none is stored; the other
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a string that is not a ShuffleMode name, so only names written by
            // setShuffleMode may be stored under this key.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Redraws both mode indicators from the current stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Starts the blink controller, which runs the toggle runnable declared with titleBlinker.
     */
    private void startTitleBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking and forces the elapsed time visible, so it is not left hidden in an off
     * phase.
     */
    private void stopTitleBlinking() {
        if (titleBlinker != null) {
            // Skipped until the elapsed-time view has been looked up.
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the service's playback position over to a freshly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. Callers here pass
        // the playlist field itself, so the contentEquals and isSamePlaylist checks compare the
        // service's list with the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                // Checks the playlist class's own state before the comparisons.
                Playlist.validateState();
                // When the service list already has the same content, only the playback state is
                // copied; otherwise the service's current track must be found again in the new
                // list.
                if (!savedPlaylist.contentEquals(playlist)) {
                    if (!savedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it points at the item
                    // the service reports as current.
                    int index = savedPlaylist.getCurrentIndex();
                    // Fallback search: first by item, then by URI. Example: a reloaded list whose
                    // item objects differ still matches by URI; no match leaves -1.
                    if (index == -1 || !AudioItem.areSame(savedPlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service receives the new list even when it held no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // A null item still gets the action entries under a generic header, but no track-info
        // entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, matching the check setAsRingtone makes later.
            if (allowRingtone && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        // Id -1 marks items that do not belong to a row, so the superclass handles them.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only records the row and shows the busy dialog; onPrepareDialog for that dialog starts
        // the fetch, and showTrackInfo replaces it with the info dialog.
        if (groupId == MENU_GROUP_DETAILS) {
            if (playlist != null) {
                AudioItem trackItem = playlist.get(itemIndex);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(DLG_TRACK_BUSY);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (allowRingtone) {
                    // Two steps: system write-settings access first, then the storage permission.
                    // Without write-settings access the request is parked and resumed from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_ID_RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ID_RINGTONE, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_ID_NOTIFICATION_SOUND, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ID_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_ID_ALARM_SOUND, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_ID_ALARM_SOUND, itemIndex);
                    }
                }
                break;
            // Shares the row as plain text; describeTrack's text is used, or the app-name message
            // when that text is empty.
            case MENU_GROUP_SHARE:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.get(itemIndex);
                        if (trackItem != null) {
                            final String itemName = describeTrack(trackItem);
                            String filler = (itemName.length() != 0) ? itemName :
                                    getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, filler);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads the track into the cache and plays it afterwards. Live streams
            // and non-downloadable items are skipped.
            case 11:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Distinct request codes keep the two PendingIntents below from matching,
                        // and so being merged with, earlier ones built from similar intents.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        // The play intent carries everything the service needs to start this track
                        // later: the index, the playlist id, the manager's action prefix, an
                        // optional title, and a PendingIntent that reloads this screen's playlist
                        // file.
                        Intent playIntent = new Intent("com.mivorio.dev739462.app897220.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYLIST_MANAGER_PREFIX", Audio469045_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev739462.app897220.extra.TITLE", title);
                        }
                        // The reload request is wrapped in its own PendingIntent, so whoever
                        // receives the play intent can have the manager load the playlist again.
                        Intent loadIntent = Audio469045_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The whole play request is wrapped as a PendingIntent and given to the
                        // cache download to fire once the file is ready.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as an ACTION_CACHE_DOWNLOAD intent, which also starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Group 12 queues the track for download without playing it, under the same
            // live-stream and downloadable checks.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A bound cache service queues the URI directly; otherwise a download
                        // intent with auto-play off is sent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Group 13 cancels a download; it needs a bound cache service and does nothing
            // otherwise.
            case 13:
                // Cancel a download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.get(itemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Group 16 pauses, but only when the row is the service's current track in this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            // Group 17 stops under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Group 18 rewinds the row to the start. For the current track the service seeks to 0
            // and any cached progress is reset. For another row only the cached progress is reset,
            // which needs a bound cache service.
            case 18:
                // Rewind to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Rewinding the current track also clears retries and auto-play before
                    // seeking.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // Not the current track: only the stored progress in the cache is reset.
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly through a bound service or through a
            // DELETE intent.
            case 19:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem trackItem = playlist.get(itemIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev739462.app897220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch also count as handled.
        return true;
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions grant this access at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Reports whether the device has a phone radio; with no TelephonyManager it returns true.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Parks the request, then offers to open the system screen that grants this app write-settings
     * access. The result returns to onActivityResult under REQUEST_ID_WRITE_SETTINGS, and
     * cancelling clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app instead of
                                // a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev739462.app897220"));
                                startActivityForResult(intent, REQUEST_ID_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Neutral or negative
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back button is cancel
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Builds share text for a track. A titled item gives "title (artist, album, year)" with empty
     * parts left out; a remote item also gets its URI appended; an untitled item gives just its
     * URI. The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String itemName = "";
        if (item != null) {
            if ((item.title != null) &&
                    (item.title.length() > 0)) {
                String extraInfo = "";
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                itemName = item.title;
                // Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)";
                // title "Song" with none of the three stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    extraInfo = itemName + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum) {
                            extraInfo += ", " + album;
                            if (hasYear) {
                                extraInfo += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            extraInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear) {
                            extraInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        extraInfo += year;
                    }
                    extraInfo += ")";
                    itemName = extraInfo;
                }
                // Remote items get their URI after the name, separated by a space when the name is
                // not empty.
                if (item.isRemote()) {
                    String tagsInfo = (itemName.length() > 0) ? itemName + " " : "";
                    tagsInfo += item.uri;
                    itemName = tagsInfo;
                }
            }
            else {
                // An untitled item with a null or empty URI leaves the name empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    itemName = url;
                }
            }
        }

        // Wrapped even when itemName is empty, so callers receive the formatted string.
        final String filler = getString(R.string.listening_to, itemName);
        return filler;
    }

    /**
     * Title and type strings reported to the analytics hooks of the base activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Asks the shared ParentResolver whether a parent screen can be reached, passing the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Chooses the layout the base activity inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is still parked,
     * it continues to the storage-permission step; if not, the parked request is dropped. Other
     * results go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ID_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cancelled dialog would have reset them
                // to -1.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved state, then chooses how
     * to get a playlist. When the manager is idle, an expandable playlist is loaded (or expanded)
     * through the manager, and a plain one is built from resources at once. When the manager is
     * already busy, this screen waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469045_activity_title);

        // The control bar lives in a stub inflated here; it is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of one taken
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields; the other buttons are looked up once here just to
        // attach this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        {
            ImageButton skipPrevWdg = (ImageButton)findViewById(R.id.prev);
            if (skipPrevWdg != null) {
                skipPrevWdg.setOnClickListener(this);
            }

            ImageButton skipNextWdg = (ImageButton)findViewById(R.id.next);
            if (skipNextWdg != null) {
                skipNextWdg.setOnClickListener(this);
            }

            ImageButton wdg = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (wdg != null) {
                wdg.setOnClickListener(this);
            }

            wdg = (ImageButton)findViewById(R.id.indicator_repeat);
            if (wdg != null) {
                wdg.setOnClickListener(this);
            }
        }

        // setHasFixedSize tells the RecyclerView that content changes do not change its own size,
        // so it can skip re-measuring.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only set when still -1, its starting value.
        if (themeId == -1) {
            themeId = AppInfo.getAccentColor(this);
        }

        // True when a track info dialog was showing or being prepared before a restart.
        boolean trackInfoPending;
        // Restores every key written by onSaveInstanceState; the key names on both sides must
        // match.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the busy dialog was waiting for details, which also
            // counts as a pending info dialog.
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects, so the title does not flash
            // empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // The AutoPlayTrack extra, or -1 without one, is consumed later by the service connection
        // or refreshList.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // This screen never auto-plays the first row on load; only an explicit AutoPlayTrack does.
        autoPlayOnLoad = false;
        // When the manager is already loading, a second request is not sent; the broadcast from
        // the first one delivers the playlist.
        if (!Audio469045_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469045_track_types, R.array.Audio469045_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long prevPlaylistMaxAge = 86400000L; // 1 day
                // One day (86,400,000 ms) is the largest accepted age of the saved playlist
                // normally; 0 is passed instead when a track info dialog was showing or pending
                // before the restart.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? prevPlaylistMaxAge : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays with the stored modes, so no manager round trip is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracksBuilder = builder.loadResources(this, R.array.Audio469045_track_files, R.array.Audio469045_track_titles, R.array.Audio469045_track_descriptions, R.array.Audio469045_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after a restart the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio469045_track_types, R.array.Audio469045_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is still running, the spinner resumes until the expanded broadcast
            // stops it.
            if (Audio469045_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        // Records the rotation once at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown. Repeat OFF and any mode outside the switch check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                MenuItem submenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off item, so only ONE_TRACK and ALL_TRACKS change the choice.
                int repeatModeResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(repeatModeResId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins the share action to the bar when allowed, and keeps the
     * refresh item only for expandable playlists. A spinner requested earlier is started now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (allowShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                // Force share action into Action Bar
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set only here, so spinner requests before this point are deferred through
        // progressPending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base activity's three-argument variant with the already inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Cancels any running detail fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items not marked consumed, including the shuffle choices, also go
     * to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, then asks the manager to expand the
            // playlist again.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // The shuffle choices apply the mode without a toast and leave consumed false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Builds share text from the service's current track when it has one: the now-playing
            // text wrapped in listening_to, plus the URI for a remote item. Otherwise it describes
            // the playlist's current row. Empty text falls back to the app-name message.
            case R.id.share:
                final String itemName;
                // The no_track placeholder is not shared as a station name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String stationName = audioService.getNowPlayingText();
                    String message = "";
                    if ((stationName != null) && (stationName.length() > 0) &&
                            !stationName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, stationName);
                    }

                    // Remote items add their URI after the message, separated by a space when the
                    // message is not empty.
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null) {
                        if (streamItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += streamItem.uri;
                        }
                    }

                    itemName = message;
                }
                else if (playlist != null){
                    // No current row gives empty text and so the app-name fallback.
                    if (playlist.getCurrentIndex() != -1) {
                        itemName = describeTrack(playlist.getCurrentItem());
                    }
                    else {
                        itemName = "";
                    }
                }
                else {
                    itemName = "";
                }

                // Example: no service track and no current row gives itemName "", so the text
                // becomes listening_to with the app name.
                final String filler = (itemName.length() != 0) ? itemName :
                        getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                consumed = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, filler);
                startActivity(shareIntent);

                break;
            // Stop sends the stop intent only when the service is known, but the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }

        // Returns the superclass result for unhandled items and true otherwise.
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current index, into the activity's private preferences. refreshList reads
     * "listIndex" back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as an empty list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences cachePrefs = getPreferences(MODE_PRIVATE);
            if (cachePrefs != null) {
                SharedPreferences.Editor editor = cachePrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Playback state and current row are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving here, rather than in onStop, stores the position before any later lifecycle step.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when the platform restores one after a
     * restart. The info dialog is filled from the trackInfo fields. The busy dialog starts the
     * detail fetch for pendingTrackItem: stream status for live streams, tags from an asset
     * descriptor, or artwork tags from a URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // Nothing is filled after the info dialog was dismissed; the view keeps its last
                // contents.
                if (!showingTrackInfo) {
                    return;
                }
                else if ((trackInfoView != null)) {
                    TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txt != null) {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            txt.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            txt.setText(trackInfoTitle);
                        }
                    }

                    // Each section is a heading, a divider line and a text; all three are shown
                    // when the text is non-empty and hidden otherwise. The same pattern repeats
                    // for album, year, stream status and description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoArtist);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoAlbum);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoYear);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoShoutcast);
                            txt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txt = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txt != null) {
                            txt.setText(trackInfoDescription);
                            txt.setVisibility(View.VISIBLE);

                            // Only the description section restores the saved scroll offset, since
                            // it is the one that can be long.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout; scrolling before the
                                // view has its size would be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txt != null) {
                            txt.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            // Starts the fetch for the row saved in pendingTrackItem. Because restored busy
            // dialogs are prepared again, the restored item restarts its fetch after a restart.
            case DLG_TRACK_BUSY:
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams fetch status from the stream URI. Other tracks read tags
                    // through a listener that reports back to this activity.
                    if (trackItem.type.isLiveStream()) {
                        // A stream whose URI equals lastBadUrl skips the network fetch and shows
                        // only the row's own information.
                        if (isNewBadUrl(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Audio469045StreamStatusListener streamInfoListener = new Audio469045StreamStatusListener(this, trackItem);
                            DialogHelper task = new DialogHelper(streamInfoListener);
                            pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            // The empty marker makes showTrackInfo use just the row's title and
                            // description.
                            showTrackInfo(trackItem, ResolvedItem.empty());
                        }
                    }
                    else {
                        // Re-stored so a cancel or destroy during the fetch finds the item.
                        pendingTrackItem = trackItem;

                        Audio469045TrackTagsListener trackInfoListener = new Audio469045TrackTagsListener(this, trackItem);

                        // Asset tracks are opened as file descriptors from the app's assets; the
                        // playlist's folder, when set, is prefixed with a slash.
                        if (trackItem.isAsset()) {
                            AssetLoadTask assetTask = new AssetLoadTask(trackInfoListener);
                            pendingTask = assetTask;
                            try {
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                                // empty or null folder opens "a.mp3".
                                String assetFileName = trackItem.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetFileName = folder + "/" + assetFileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch(IOException ex) {
                                // When the asset cannot be opened, pending state is cleared and a
                                // fallback runnable is posted for the item.
                                ex.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio469045ShowItemInfo(this, trackItem));
                                }
                            }
                        } else {
                            // Other tracks fetch tags from their URI in the background.
                            ArtworkTask artworkTask = new ArtworkTask(trackInfoListener);
                            pendingTask = artworkTask;
                            artworkTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else {
                    // No pending item is known, for example when the dialog is restored without
                    // one; an error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio469045ShowTrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the managed dialogs once per id. The info dialog's inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. The busy dialog is an
     * indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO:
                Context dlgContext = this;
                LayoutInflater factory = LayoutInflater.from(dlgContext);

                int resId = R.layout.audio_track_info;
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = factory.inflate(resId, null);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                Dialog dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so later preparation
                                // and restarts stop restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            // Cancelling cancels the task and removes the dialog, so the next request creates a
            // fresh one.
            case DLG_TRACK_BUSY:
                String msg;
                ProgressDialog busyDialog = new ProgressDialog(this);
                msg = getString(R.string.getting_track_info);
                busyDialog.setMessage(msg);
                busyDialog.setIndeterminate(true);
                busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Does nothing after the task has finished and cleared pendingTask.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_TRACK_BUSY);
                        }
                    }
                });

                return busyDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Answers the storage prompt started by checkStoragePermissionAndSet. A grant sets the parked
     * row as the matching sound type. The parked request is cleared for every request code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_RINGTONE:
                // An empty result array means the prompt was interrupted, which is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after the superclass branch too; a storage request parked at that moment is
        // dropped.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For expandable playlists, returning to a stopped screen refreshes the playlist from the
     * manager's stored status. EXPANDED re-runs the expansion; SAVED reloads the file, accepting
     * one day of age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Plain playlists are built from resources in onCreate and need no refresh here.
        if (playlistExpandable) {
            AdHelper.clearContentAd();

            // The status is read from the manager's stored record, not from this activity's
            // fields.
            PlaylistStatus status = Audio469045_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the dialog and title state that onCreate restores under the same keys. The pending
     * item lets a restart resume the detail fetch, and the scroll offset is read only while the
     * info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // Written only when set, so onCreate reads null when no fetch was pending.
        if (pendingTrackItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        icicle.putString("LastBad7Html", lastBadUrl);

        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // While the info dialog is hidden, no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Written every time, even when no dialog shows, so the last info text survives until
        // replaced.
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean("StartProgressWhenActionReady", progressPending);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        icicle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service if not already bound or binding, registers the three local
     * receivers if they are not registered, then updates the controls. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so changed preferences take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guarding on both flags prevents a second bind while the first connection is still
        // pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev739462.app897220.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts for state, now-playing text, position, track change and errors.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739462.app897220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev739462.app897220.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts for loaded, not-loaded, saved, expanded and error results.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects as well, so the controls show their idle state at once.
        updateControls();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist and has a track, the bar gets the duration and position and the progress
     * loop starts if playing; otherwise everything resets to 0:00 and the no_track title.
     */
    private void updateControls() {
        // Looked up again each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this screen's playlist.
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int total = audioService.getDuration();
                    seekBar.setMax(total);
                    // The service title replaces the shown one only when no title view is cached
                    // yet, nothing has been shown, or the shown text is no_track, so an error
                    // message set earlier is not overwritten.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String posText;
                    // A position or duration of -1 is shown as 0:00 instead of being formatted.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    String durText;
                    total = audioService.getDuration();
                    if (total != -1) {
                        durText = TimeFormatter.format(total);
                    } else {
                        durText = "0:00";
                    }
                    setTotalTimeText(durText);
                    // Starts the once-a-second loop; progressUpdater keeps it going only while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call. Only user drags seek, and only while
                // the service holds this playlist; the elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Checked again at drag time because another screen may have taken
                                // the service since the listener was attached.
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Play/pause follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar at 0, play shown, zero times, the no_track title, no
                // blinking and a redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds the service, unregisters the receivers and clears cached views. The spinner is
     * stopped and its request dropped; a later onStart and menu rebuild decide the state again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping when isSaving avoids queuing a second save of the same playlist.
        if (playlistExpandable) {
            if (!Audio469045_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only a bind request is pending, matching how playTrack and onStart set
        // serviceBinding.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updateControls and setTrackTitle look the views up again.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Applies the toolbar colour to the control bar when one is given (-1 means none) and re-tints
     * the icons with the supplied text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A missing colour leaves the bar's background unchanged, but the tint below still runs.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Applies playlist manager results. Loaded and expanded both install the manager's playlist
     * with the stored modes, sync it into the service and refresh the list. Not-loaded falls back
     * to expansion. Errors only stop the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Loaded from the saved file: install it, save it back and update the controls.
            if ("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same tracks as the old list, meaning the new list should
                // take its place in the service.
                boolean servicePlaying = (audioService != null) ?
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static holder; null means there is
                // nothing to install.
                Playlist initialPlaylist = Audio469045_PlaylistManager.getCurrentPlaylist();

                if (initialPlaylist != null) {
                    playlist = initialPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run before refreshList, which may auto-play a track and relies on the
                    // service's index being carried over to the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Saves the list with the stored modes applied.
                    savePlaylist();

                    // Repeats the hand-over for a service that had no playlist, since
                    // syncServicePlaylist needs the service and skips the state copy then.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    isProgressDisplayEnabled();
                    updateControls();
                    isDebugEnabled();
                    // A paused track from this list resumes blinking after the reload.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlinking();
                    }
                    isAudioCacheEnabled();
                }
            }
            else if ("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if not loaded, expand
                expandPlaylist();
            }
            else if ("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = (audioService != null) ?
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist initialPlaylist = Audio469045_PlaylistManager.getCurrentPlaylist();

                // Expanded: the same install steps as loading, minus the save (the expand request
                // already asked the manager to save) and the control update.
                if (initialPlaylist != null) {
                    playlist = initialPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isAudioCacheEnabled();
                }

                // Stopped whether or not a playlist arrived, so the spinner does not outlive the
                // request.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev739462.app897220.Audio469045.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; valueOf throws otherwise.
                String status = intent.getStringExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the spinner; saving and loading errors are
                    // ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and the
     * current playback. It clears or sets downloaded flags, re-queues queued downloads when
     * allowed, and marks the playing item as streaming, playing or paused. The list is redrawn
     * afterwards if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * The activity whose playlist and services are read; its fields are read from the
         * background thread while the pass runs.
         */
        Audio469045 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean somethingChanged = false;

            // Does nothing without both a playlist and a cache service; the result is then false.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                final boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With the audio service bound, playback states are reconciled as well as files;
                // without it, only the downloaded flags are.
                if (owner.audioService != null) {
                    boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // as the playing item.
                    AudioItem playingItem = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistLen = owner.playlist.size();
                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            // Only URIs the cache service has records for are reconciled.
                            if (owner.audioCacheService.isLoaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // A record marked downloaded whose file is gone, or with the cache
                                // disabled, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when its
                                    // file exists, or is reset to NONE when it does not.
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                // Read from the record object fetched above, before the calls just
                                // made.
                                CacheItem.CacheState state = cacheItem.state;

                                // Update status of cached items
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // A queued item is re-queued only when downloads are allowed,
                                    // it is downloadable and it is not a live stream.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.enqueue(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlaylistPlaying || !isPlayingItem)) {
                                    // A record left as playing or streaming that is no longer the
                                    // current item of this playlist becomes STOPPED.
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }

                            // The current item's record follows the service: streaming, playing or
                            // paused. Any other service state leaves it as it is.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flags are reconciled, with the
                    // same rules as above.
                    final int playlistLen = owner.playlist.size();
                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.get(i);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.audioCacheService.isLoaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // A downloaded record whose file still exists with the cache
                                // enabled is skipped without counting as a change.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    // Records neither downloaded nor in DOWNLOADED state are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // Boxed so the generic result type can carry it.
            return new Boolean(somethingChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the pass finished uncancelled, something changed and the list
         * exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;

            // isCancelled is checked again here because a cancel can arrive after the background
            // pass returned.
            if (!isCancelled() && somethingChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
