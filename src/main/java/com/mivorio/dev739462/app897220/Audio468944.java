/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * play, pause, stop, next and previous intents through startService. The service is bound in
 * onStart and unbound in onStop. Between those, local broadcast receivers report playback state,
 * position, now-playing text and playlist-manager results, and most of those paths end in
 * updateControls or refreshList to repaint the controls and rows. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio468944_PlaylistManager, which hands Playlist objects back and forth through its static
 * current-playlist slot. Shuffle and repeat modes are kept in shared preferences, so they are
 * known without a running service. Row context menus lead through write-settings and storage
 * permission steps to SetRingtoneService, and track-info lookups run as background tasks whose
 * results come back through showTrackInfo on the UI thread.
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
import android.support.v4.content.ContextCompat;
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

/**
 * Acts as the click listener for every playback control button. It also serves as the
 * PlaylistAdapter row-click and row-context-menu listener, because refreshList passes this
 * activity to the adapter in both roles.
 */
public class Audio468944 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * One resolver is shared by every instance of the activity; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * Accent color
     */
    int accentColor = -1;

    /**
     * The background color of the toolbar
     */
    private int toolbarColor;

    /**
     * Indicates that we need to start updating the progress indicator as soon as the
     * "refresh" action item is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Controls current time text elapsed time in playback.
     */
    private TextView currentTimeView;

    /**
     * Controls total time text length of current track.
     */
    private TextView totalTimeView;

    /**
     * Controls control buttons' color.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Controls the color of the shuffle and repeat indicators.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Controls visibility of 'set as ringtone' menu item.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Controls visibility of 'set as notification' menu item.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Controls visibility of 'set as alarm' menu item.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Controls visibility of 'share' menu item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Controls visibility of 'share' option menu item.
     */
    private boolean shareOptionEnabled = true;

    /**
     * The service that brings the currently playing stuff to us.
     */
    private AudioService audioService;

    /**
     * The connection used to bind to the audio service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once a bind from onStart or playTrack completes. It stores the service, syncs the
        // controls and reconciles the activity's playlist with the one the service already holds.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service rather than the service itself, so the
            // value read here can be null. Every later step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            // Setting this flag stops playTrack from binding a second time and tells onStop that
            // it must unbind.
            serviceBound = true;

            // Update the controls
            updateControls();
            traceSeekBar();

            // A connection can arrive while the service is paused on this playlist. In that case
            // the elapsed-time text blinks, just as when a Paused broadcast arrives.
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The playlists are reconciled here. If the service already holds a non-empty playlist
            // that isSamePlaylist matches, the activity adopts the service's object, so both sides
            // share one current index and state. If the service holds nothing, it is given the
            // activity's playlist. If it holds a different non-empty playlist, that playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // traceCacheState() returns false, so each setAutoPlay(traceCacheState())
                        // call in this method turns auto-play off. retryCount is reset to 0 at the
                        // same time.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(traceCacheState());
                        traceCacheState();
                        // The adapter is pointed at the service's Playlist object, so the rows
                        // show the index and state that the service changes.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(traceCacheState());
                }
                traceCacheState();
                // autoPlayTrack comes from the launching intent and is used only once; resetting
                // it to -1 stops refreshList from replaying the same track. If no track was asked
                // for but autoPlayPending is set, playback starts at index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Both modes are read from preferences first, so the indicators show the saved choice
            // even when the service reports something else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its old reference, and bindRequested
            // stays true, so onStop still calls unbindService.
            serviceBound = false;
        }
    };

    /**
     * Whether we are currently bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * Whether we are in the process of binding to the audio service.
     */
    private boolean bindRequested = false;

    /**
     * Controls track title text while we are showing position info.
     */
    private TextView trackTitleView;

    /**
     * Save this so we can restore it later.
     */
    private String statusText;

    /*
     * The seek bar that shows playback progress.
     */
    private SeekBar seekBar;

    /**
     * The receiver that gets notifications of changes to the audio service state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread through LocalBroadcastManager. It turns service broadcasts
            // into changes to the seek bar, time text, title, play/pause buttons and row states.
            String action = intent.getAction();

            // isPlaybackActive is true only when the bound service holds a playlist that matches
            // ours. Every action is dropped otherwise, including position and error broadcasts.
            if (!isPlaybackActive()) {
                // Right now, we are just interested in messages from the current media player.
                return;
            }

            // The STATE extra holds the name of a PlaybackState constant. Enum.valueOf throws if
            // the extra is missing or holds an unknown name, so the service must always send a
            // valid name.
            if ("com.mivorio.dev739462.app897220.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.STATE");
                intent.getIntExtra("com.mivorio.dev739462.app897220.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop, the title is blanked unless it already shows the no-track
                        // text, so that text survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While a track is preparing, the title shows the service's now-playing text,
                    // the pause button is shown and the position restarts at 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateControls reads the new duration and position and starts the one-second
                    // positionUpdater loop, because isPlaying is now true.
                    case Playing:
                        shouldUpdateControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // On pause, the play button comes back and the elapsed time starts blinking;
                    // stopBlink ends the blinking on the next Stopped, Preparing or Playing
                    // broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Row appearance depends on playback state, so every state change redraws all rows
                // instead of one row.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    // Something changed, any change may alter the state of the list items
                    recyclerAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev739462.app897220.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is written straight to the seek bar, whose maximum
                // updateControls set from getDuration, so both values share one unit. If the bar
                // has not been looked up yet, the update is dropped.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev739462.app897220.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    traceSeekBar();
                }

            } else if ("com.mivorio.dev739462.app897220.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text falls back to the no-track string. Otherwise, if the
                // service is stopped and the title shows something other than the no-track text,
                // the title is blanked, which matches how the Stopped case treats it.
                traceNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev739462.app897220.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev739462.app897220.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title; a broadcast without that
                // extra changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runnable to update the position display while we are running.
     */
    private Runnable positionUpdater = new Runnable() {
        // Posted to the seek bar's message queue by updateControls. Each run copies the service
        // position into the bar and the time text, then posts itself again after 1000 ms.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to give, so the text falls back
                    // to 0:00 instead of a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Once the service stops playing, the loop ends at this point; updateControls
                    // starts it again when a Playing broadcast arrives.
                    if (audioService.isPlaying()) {
                        // Only schedule the next update if we're playing
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                // With no seek bar (for example after onStop set it to null) the loop ends here
                // without posting itself again.
                traceSeekBar();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below depend on the base class having set the content view by the
        // time it returns.
        super.onCreate(savedInstanceState);

        // Set things up for broadcasting result events back to listeners within our process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title.
        setToolbarTitle(R.string.Audio468944_activity_title);

        // Inflate the music controls into their placeholder.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID, the inflated root keeps the id from the music_controls layout instead of
        // taking the stub's id. onToolbarSwatchReady later looks up R.id.music_controls to paint
        // its background.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up buttons.
        if (playButton == null) {
            // The buttons are cached in fields. updatePlayPauseButtons repeats the same lazy
            // lookup, so either place may be the first to run.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Hook up shuffle and repeat indicators.
        ImageButton si = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (si != null) {
            si.setOnClickListener(this);
        }

        ImageButton ri = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ri != null) {
            ri.setOnClickListener(this);
        }

        // Set up recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The rows never change the RecyclerView's own size, so fixed size avoids a new layout
        // pass each time the adapter is notified.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Capture accent color.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // initialize other variables and restore state if necessary.
        boolean shouldGetTrackInfo;
        // State is restored after recreation. shouldGetTrackInfo is true when the track-info
        // dialog was showing or a lookup was still pending (pendingItem saved). It then picks a
        // maximum playlist age of 0 below instead of one day.
        if (savedInstanceState != null) {
            shouldGetTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = shouldGetTrackInfo;

            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                shouldGetTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // setTrackTitle also stores the text back in statusText, so the restored title
                // keeps taking part in the no-track comparisons.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            shouldGetTrackInfo = false;
        }

        // Get the track to autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A value of 0 or more is played once the service
            // connects or the playlist arrives in refreshList.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;

        // If the manager is not busy loading, the playlist is set up now. An expandable playlist
        // is requested from the manager, and the rest of the setup happens in
        // PlaylistManagerReceiver. A fixed playlist is built at once from the resource arrays and
        // shown.
        if (!Audio468944_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio468944_track_types, R.array.Audio468944_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // We want to force a reload only if we are not showing track info.
                long maxAgeMillis = showingTrackInfo || shouldGetTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // The name, source, modes and owner class match those that expandPlaylist sets, so
                // both ways of building give playlists described alike.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio468944/playlist_897220_739462_468944";
                Playlist.PlaylistExpander loaded = builder.loadResources(this,
                        R.array.Audio468944_track_files, R.array.Audio468944_track_titles, R.array.Audio468944_track_descriptions, R.array.Audio468944_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }

        } else {
            // If we're responding to screen rotation, don't overwrite playlistExpandable.
            // We need it in onCreateOptionsMenu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio468944_track_types, R.array.Audio468944_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is still running, the refresh item shows progress. When the menu
            // does not exist yet, showRefreshIcon only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the progress later.
            if (Audio468944_PlaylistManager.isExpanding(this)) {
                // Track whether we are expanding a playlist.
                showRefreshIcon();
            }
        }

        // Set the volume control stream type for this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ads.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Query the default display to get an initial rotation value.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Display.getRotation returns one of the Surface.ROTATION_* constants; screenRotation
            // stays -1 if no display is returned.
            screenRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the control color from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences on each start, so a change made in settings
        // applies when the activity becomes visible again.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the time between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev739462.app897220.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. bindService delivers this
            // intent to the service's onBind, not to onStartCommand.
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager, so it hears only broadcasts sent
        // inside this process. The null checks pair with onStop, which unregisters each receiver
        // and sets it to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739462.app897220.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev739462.app897220.broadcast.ERROR");
            // A filter category does not exclude intents that carry no category, because matching
            // only requires the intent's own categories to appear in the filter.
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the display.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate reads back, so a recreated activity can reopen the info
        // dialog, resume a pending lookup and keep its refresh and playlist flags.
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running. Because managed dialogs are
        // shown again after recreation, onPrepareDialog can then restart the lookup for the same
        // item.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadUrl);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is left out and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll position, player state and current index to the activity's
        // preferences each time the activity leaves the foreground.
        savePlaybackState();

        // Cleared on every pause. onRetainCustomNonConfigurationInstance, which runs later in a
        // configuration-change teardown, sets it again.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back when the activity stops, unless the manager is
        // already saving, so two saves never queue up at once.
        if (playlistExpandable && !Audio468944_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the worker thread; CacheSyncTask checks isCancelled in its
        // loops and in onPostExecute, so a cancelled run changes no rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService also cancels a bind that has not connected yet, which is why a bind that
        // was only requested is undone as well. Both flags are reset so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These two views are looked up lazily, so they are found again after a restart. The time
        // views stay cached.
        trackTitleView = null;
        seekBar = null;

        // Removes any progress view from the refresh item and clears startProgressWhenReady, so a
        // stop during an expansion shows no stale spinner.
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy() {
        // An info lookup still running is cancelled, and the references to the pending item and
        // the service are dropped before the base class finishes.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio468944_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // We set the color of the play and pause buttons directly.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentResolver is static, so every instance of this activity asks the same resolver.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same container that onCreate uses, once the base class
        // signals that a delayed ad load may go ahead.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int primary) {
        // Capture requested toolbar color.
        if (rgb != -1) {
            toolbarColor = rgb;
            // The inflated music_controls root keeps its own id (see onCreate), so it can be found
            // here and given the toolbar background.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                // Paint music controls background.
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primary);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is pinned to the action bar with its share icon when shareOptionEnabled
        // is set, and removed from the menu otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the action from the menu.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. Its reference lets
        // showRefreshIcon and hideRefreshIcon swap in a progress bar. Progress asked for before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked radio entries follow the modes read from
        // preferences, however those modes were last changed.
        MenuItem trackMenu = menu.findItem(R.id.shuffle_mode);
        if (trackMenu != null) {
            SubMenu subMenu = trackMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off entry and any other mode checks the on entry.
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        trackMenu = menu.findItem(R.id.repeat_mode);
        if (trackMenu != null) {
            SubMenu subMenu = trackMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;
                // ONE_TRACK maps to the single entry, ALL_TRACKS to the all entry, and any other
                // value to the off entry.
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // done marks the items handled here. The shuffle entries leave it false, so after the mode
        // changes the base class also sees the item and its answer is returned. The repeat entries
        // count as handled only when a playlist exists.
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping is sent as a service intent built from the service's own stop
                    // action and class, rather than by calling the service directly.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                done = true;
                break;

            case R.id.share:
                {
                    // The share text is chosen in order. First comes the service's now-playing
                    // text, followed by the item URI when that item is remote. Next comes
                    // describeItem of the playlist's current item. If both give nothing, the app
                    // name is used. Example: now-playing "Song" and a remote URI u give
                    // listening_to("Song") + " " + u.
                    String shareText = "";
                    // hasTrack is not tied to isPlaybackActive, so a service playing another
                    // playlist still supplies the shared text.
                    if (audioService != null && audioService.hasTrack()) {
                        // We are playing an audio item.  Get the current track.
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackName);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            // Append URL of current track being shared
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                    if (shareText.length() == 0) {
                        String appName = AppInfo.getAppName(this, accentColor);
                        shareText = getString(R.string.listening_to, appName);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);

                    done = true;
                }
                break;

            case R.id.refresh:
                {
                    // Get the playlist.
                    savePlaybackState();
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    done = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry gives no navigation; it only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            default:
                break;
        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Positions below 0, such as RecyclerView.NO_POSITION (-1), are ignored, so playTrack is
     * called only with a real row index.
     */
    @Override
    public final void onItemClick(int position) {
        // Sanity check.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Each entry takes its action from its group id and the row position as its item id.
        // onContextItemSelected reads both back. Example: the ringtone entry for row 3 has group
        // RINGTONE_GROUP (1) and id 3.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                // The info entry is added only when the row has an item; otherwise only a generic
                // header is shown.
                menu.setHeaderTitle(item.title);

                // Offer to show information about this track.
                menu.add(AUDIO_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Offer to set as ringtone.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Offer to set as notification sound.
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Offer to set as alarm sound.
            if (alarmMenuEnabled) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Offer to share this item's details.
            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The row position comes back as the item id. Items whose id is -1 belong to the base
        // class and are passed on.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            case RINGTONE_GROUP:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Setting a sound needs two permissions in turn: write-settings first (granted
                // through a system screen), then storage. canWriteSettings is true below API 23,
                // so older devices go straight to the storage step.
                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_RINGTONE_CODE, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_RINGTONE_CODE, position);
                }
                return true;

            case NOTIFICATION_GROUP:
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_NOTIFICATION_CODE, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_NOTIFICATION_CODE, position);
                }
                return true;

            case ALARM_GROUP:
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_ALARM_CODE, position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_ALARM_CODE, position);
                }
                return true;

            case SHARE_GROUP:
                {
                    if (!shareMenuEnabled) {
                        break;
                    }

                    Intent shareIntent = null;
                    // A missing playlist or item shows an error toast instead of sharing, and the
                    // method then falls through to return true.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(position);
                        if (selectedItem != null) {
                            String shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, accentColor);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case AUDIO_INFO_GROUP:
                {
                    // Setting pendingItem before showDialog matters, because onPrepareDialog for
                    // the progress dialog reads pendingItem to choose and start the lookup task.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.get(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_GROUP:
                // Only downloadable, non-live items are accepted. The cache service is given a
                // PendingIntent that, once the download completes, starts AudioService on this row
                // with the playlist id, the manager prefix, the title and a second PendingIntent
                // that loads the saved playlist file.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // With flags 0, a PendingIntent that matches an existing one would reuse
                        // it and keep its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev739462.app897220.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev739462.app897220.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYLIST_MANAGER_PREFIX", Audio468944_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev739462.app897220.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio468944_PlaylistManager.createLoadIntent(this, "Audio468944_playlist.json");
                        playIntent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent that carries the same URI, auto-play flag
                        // and PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev739462.app897220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case AUDIO_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Queues a plain download without auto-play, either directly or through a
                        // DOWNLOAD intent whose AUTOPLAY extra is false.
                        if (cacheService != null) {
                            cacheService.enqueue(selectedItem.uri);
                            return true;
                        }

                        intent = new Intent("com.mivorio.dev739462.app897220.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CANCEL_DOWNLOAD_GROUP:
                // Cancelling needs a bound cache service; without one, the entry is consumed and
                // nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.get(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            case STREAM_GROUP:
            // Both entries start the row from the service's side through playTrack, which sends a
            // PLAY intent for that index.
            case PLAY_FROM_BEGINNING_GROUP:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE_GROUP:
                // The row acts only when the service is playing our playlist and the row is its
                // current item; otherwise the entry is consumed and nothing happens.
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    // It isn't our playlist, or it isn't the item shown in the item menu.
                    break;
                }

                // Auto-play is turned off before the pause is sent, so the service does not resume
                // or move on by itself.
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;

            case STOP_GROUP:
                if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    // It isn't our playlist, or it isn't the item shown in the item menu.
                    break;
                }

                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;

            case RESTART_GROUP:
                // For the current track, the service seeks to 0 and the cached progress is reset.
                // For any other row, only the cached progress is reset, which needs a bound cache
                // service. The rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case DELETE_GROUP:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.get(position);
                    if (selectedItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent for the item's URI goes to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }

                        intent = new Intent("com.mivorio.dev739462.app897220.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out of the switch still return true, so disabled or failed entries are
        // consumed instead of reaching the base class.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and prepared on each showDialog. removeDialog
        // discards an instance so the next show builds a new one.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner stops the lookup and removes the dialog, so
                            // the next request builds a new spinner whose preparation starts a new
                            // task.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so it is
                            // neither saved nor shown again after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the trackInfo* fields each time it is shown. Each optional
                // section (artist, album, year, shoutcast, description) shows its heading,
                // separator and text only when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title.
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            // A missing or empty title shows the no-title text, so the title line
                            // is never blank.
                            titleText = getString(R.string.track_has_no_title);
                        }
                        title.setText(titleText);
                    }

                    // Set artist.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // Set album.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    // Set year.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    // Set shoutcast.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    // Set description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout has measured
                                // the new text. trackInfoScrollY is 0 for a new dialog, because
                                // showTrackInfo resets it, and holds the saved offset after
                                // recreation.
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                {
                    // Chooses a lookup by item kind. A live stream is queried for stream status,
                    // an asset is read through a file descriptor, and anything else goes to
                    // ArtworkTask. Each result reaches showTrackInfo through its listener.
                    AudioItem item = pendingItem;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // isNewBadUrl is false for a null URI or one equal to lastBadUrl. Such
                            // a stream is not queried, and showTrackInfo receives
                            // ResolvedItem.empty(), which fills only the title and description.
                            if (isNewBadUrl(item.uri)) {
                                // The url differs from the one that failed last time, so try it.
                                pendingItem = item;
                                Audio468944StreamStatusListener streamListener = new Audio468944StreamStatusListener(this, item);
                                DialogHelper helperTask = new DialogHelper(streamListener);
                                currentTask = helperTask;
                                helperTask.execute(new String[]{item.uri});
                                return;
                            }
                            // This URL failed earlier; show what we have without asking again.
                            showTrackInfo(item, ResolvedItem.empty());
                            return;
                        }

                        pendingItem = item;
                        Audio468944TrackTagsListener infoListener = new Audio468944TrackTagsListener(this, item);
                        if (item.isAsset()) {
                            AssetLoadTask assetTask = new AssetLoadTask(infoListener);
                            currentTask = assetTask;

                            try {
                                // Read the item from our assets.
                                String path = item.uri;
                                String playlistPath = playlist.folder;
                                // The asset path is prefixed with the playlist folder when there
                                // is one. Example: folder "music" and URI "a.mp3" give
                                // "music/a.mp3", while a null or empty folder leaves "a.mp3".
                                String assetPath = playlistPath != null && !"".equals(playlistPath) ? playlistPath + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                                return;
                            } catch (IOException e) {
                                // openFd throws for a missing asset, or for one stored compressed.
                                // The task state is cleared and a runnable that shows the item's
                                // own info is posted, so the spinner does not wait forever.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio468944ShowItemInfo(this, item));
                                }
                                return;
                            }
                        }

                        ArtworkTask artworkTask = new ArtworkTask(infoListener);
                        currentTask = artworkTask;
                        artworkTask.execute(new String[]{item.uri});
                        return;
                    }

                    // With no pending item there is nothing to look up, so an error runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new Audio468944ShowTrackInfoError(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result comes back from the system write-settings screen. If the permission is now
        // granted, the saved operation and track go on to the storage step; otherwise they are
        // discarded.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Proceed with operation.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request file system storage permission at runtime, as necessary.
     * @param requestCode The request code for the permission (PERMISSION_RINGTONE_CODE, PERMISSION_NOTIFICATION_CODE, ...)
     * @param trackIndex The index of the track for which the operation is requested.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The operation and track are recorded first, because the answer can come back later
        // through the rationale dialog or onRequestPermissionsResult. When permission is already
        // granted, the sound is set at once and the record is cleared.
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, request the permission.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio468944.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // default comes before BUTTON_NEGATIVE, so any button other than the
                            // positive one abandons the pending operation.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);

            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            switch (requestCode) {
                case PERMISSION_RINGTONE_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request write settings permission at runtime.
     * @param requestCode The request code for the permission (PERMISSION_RINGTONE_CODE, PERMISSION_NOTIFICATION_CODE, ...)
     * @param trackIndex The index of the track for which the operation is requested.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask operating system to show write settings dialog.
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI opens the write-settings screen on this app's own entry
                        // instead of the full list.
                        grantIntent.setData(Uri.parse("package:com.mivorio.dev739462.app897220"));
                        startActivityForResult(grantIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Give up.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Show a dialog asking the user to confirm.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing by back or touch goes to cancelListener.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // grantResults is empty when the user dismissed the request, so the length check keeps
            // a dismissal from counting as a grant.
            case PERMISSION_RINGTONE_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_NOTIFICATION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_ALARM_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending operation is cleared after every result, granted or not, including results
        // passed on to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Begin a new track.
     * @param position Playlist index of item to start.
     */
    private void playTrack(int position) {
        // Set the current track
        if (playlist != null) {
            // The index is moved even when the lookup below finds no item or no service exists, so
            // the list selection can change without playback.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, so refreshList must have set an adapter first;
        // without one, nothing is sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Start loading the new audio item in the audio service.
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev739462.app897220.extra.TRACK_INDEX", position);
            startService(intent);

            // Forget the title view; it is looked up again when needed.
            trackTitleView = null;

            // Bind to the service if we aren't already doing so.
            if (!serviceBound) {
                // If not yet bound, the same PLAY intent is used to bind, and onServiceConnected
                // then syncs the controls. Otherwise the controls are synced at once.
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                // Update the display to match the currently bound service.
                updateControls();
            }
        }
    }

    /**
     * Handle clicks on the playback controls.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the playlist's current index, which can be -1 when no track was
                    // selected, and falls back to 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev739462.app897220.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev739462.app897220.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // While the service plays our playlist it handles previous itself. Otherwise only
                // the local index moves and the rows redraw; nothing is played.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Like previous: the service moves on when active; otherwise the local playlist
                // advances with reason MANUAL and the rows redraw.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state, unlike the menu entries, which pass no message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Each click moves the repeat mode one step in the cycle OFF → ONE_TRACK →
                // ALL_TRACKS → OFF, with a toast for each step.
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

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when the user comes back to this app
    @Override
    protected void onRestart() {
        // Only an expandable playlist is checked again on restart. An EXPANDED status from the
        // manager starts a fresh expansion, SAVED reloads with the one-day age limit, and any
        // other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            // Clear content ad.
            AdHelper.clearContentAd();

            PlaylistStatus playlistStatus = Audio468944_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist.
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Records that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Show track information for the passed item in the track info dialog.
     */
    void showTrackInfo(final AudioItem selectedItem, final ResolvedItem shoutcastStatus) {
        // May be called from a lookup listener. The task state is cleared at once, and the dialog
        // work is posted to the UI thread through handler.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // ResolvedItem.empty() is compared by reference. With no status, the dialog
                    // shows only the item title, and the shoutcast section is hidden because
                    // trackInfoShoutcast is empty.
                    if (shoutcastStatus == null || shoutcastStatus == ResolvedItem.empty()) {
                        trackInfoTitle = selectedItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a status, a non-empty song title is added after two line
                        // separators. The shoutcast block lists online/offline (status other than
                        // 0 counts as online), current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String lineEnding = System.getProperty("line.separator");

                        if (shoutcastStatus.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title +
                                    lineEnding +
                                    lineEnding +
                                    shoutcastStatus.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }

                        trackInfoShoutcast =
                                (shoutcastStatus.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineEnding +
                                getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) +
                                lineEnding +
                                getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners) +
                                lineEnding +
                                getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners) +
                                lineEnding +
                                getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
                    }

                    // These fields are blanked so the artist, album and year sections are hidden;
                    // only the title, shoutcast and description sections can show here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(selectedItem.uri);
                }
            });
        }
    }

    /**
     * Build the share text describing the passed item.
     */
    private String describeItem(AudioItem item) {
        // Builds the sentence passed to listening_to. Details go in brackets after the title.
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Album "B" with year
        // "Y" and no artist gives "T (B, Y)". A remote item then has " " plus its URI appended.
        // With no title the URI is used alone, and with neither the text is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty in this branch, so a remote item always gets a space between
                // title and URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Set the currently playing track position display.
     * @param currentTimeText String representing current position in currently playing track
     */
    private void setCurrentTimeText(String currentTimeText) {
        // Lazy-get the currentTimeView from the activity.
        if (currentTimeView == null) {
            // The view is looked up on first use and then cached; onStop does not clear it.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Set the currently playing track total time display.
     * @param totalTimeText String representing current track length
     */
    private void setTotalTimeText(String totalTimeText) {
        // Lazy-get the totalTimeView from the activity.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Set the track title display.
     * @param trackInfo Text to show as the track title
     */
    private void setTrackTitle(String trackInfo) {
        // statusText records every title set here. It is saved in onSaveInstanceState and compared
        // with the no-track text in several places, so titles should go through this method.
        statusText = trackInfo;

        // Lazy-get the trackTitleView from the activity.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackInfo);
        }
    }

    /**
     * Update the play and pause buttons to match the playback state of the audio service.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only operate on the currently bound audio service.
        playing = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stop the position blinker, and make sure the position TextView is visible.
     */
    private void stopBlink() {
        // Does nothing until the time view has been looked up once; otherwise it stops the blinker
        // and makes sure the text is left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sync the seek bar, time and title displays with the audio service.
     */
    private void updateControls() {
        // The seek bar is looked up again on each call because onStop sets it to null. Without the
        // bar, nothing at all is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the bar's maximum is the track duration, the title is filled if none
            // is set or it shows the no-track text, the position and total time are written with
            // -1 shown as 0:00, and positionUpdater is started while playing.
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String positionText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only changes made by the user
                // seek, and the seek happens only if playback is still active when the user drags;
                // the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle branch: the bar is disabled and zeroed, both times read 0:00, the title shows
            // the no-track text, blinking stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Apply the control colors derived from the toolbar color.
     * @param color Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColor(int color) {
        // With -1, the primary text color of the toolbar theme is used when the theme attribute
        // resolves; if it does not, primaryColor keeps its earlier value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is replaced by the theme's secondary text
        // color, which is derived from primaryColor, when the theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapContext(this, themeId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its pixels with the given
            // color. Shuffle and repeat take the secondary color, and everything else the primary.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Start the progress indicator on the refresh item, or remember to once it exists.
     */
    private void showRefreshIcon() {
        boolean pending;
        // While the menu has not been built, the request is only remembered in
        // startProgressWhenReady, and onCreateOptionsMenu calls this again once the refresh item
        // exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Stop the progress indicator on the refresh item.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Start downloading the playlist.
     */
    private void expandPlaylist() {
        // The manager receives an empty playlist with our name, source, modes and owner through
        // its static slot, plus the resource array ids to fill it from. SAVE_AFTER_EXPANDING asks
        // it to write the file afterwards, and the result comes back as a PLAYLIST_EXPANDED
        // broadcast.
        Intent intent = new Intent("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio468944_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio468944/playlist_897220_739462_468944";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio468944_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.FILES_RES_ID", R.array.Audio468944_track_files);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio468944_track_titles);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio468944_track_descriptions);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio468944_track_types);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.FILENAME", "Audio468944_playlist.json");
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshIcon();
    }

    /**
     * Show the playlist in the list view.
     */
    private void refreshList() {
        // Creates the adapter on the first call, with this activity as both listeners, and later
        // only swaps its playlist. The list is then scrolled to the saved position, and any
        // pending auto-play is started.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Initialize the list's adapter since it isn't yet set.
            RecyclerView.Adapter recyclerAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio468944);
            recyclerView.setAdapter(recyclerAdapter);
        } else {
            // Reset the item list behind this adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Decide whether we need to start playing an item.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioServiceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on another
                // playlist, so playback that is already running is not interrupted. The request is
                // dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceHasPlaylist)) {
                    // Start playing the selected track.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a specific track, the playlist starts at 0 only if autoPlayPending was
                // set; otherwise nothing more happens.
                if (!autoPlayPending) {
                    return;
                }
                boolean audioServiceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceHasPlaylist)) {
                    // Start playing from the beginning of the playlist.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get the manager to load the playlist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.action.LOAD", null, this, Audio468944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.FILENAME", "Audio468944_playlist.json");
        // The manager decides from this age whether its saved file can be reused; onCreate passes
        // 0 or one day, and onRestart passes one day.
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Bring the audio service's playlist in line with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set playlist to newPlaylist first, so contentEquals(playlist) compares the
        // service's old list with the new one. A changed list that is a different playlist is left
        // alone. A changed list that is the same playlist passes its current track on to the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.validateState();
                if (!oldPlaylist.contentEquals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the current track position in the new playlist.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.get(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so rows for the current
                // track keep showing playing or paused after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Get the preferences saved by the activity.
     * @return Preferences object used by the activity
     */
    private SharedPreferences getPrefs() {
        // A named preference file holds the shuffle and repeat modes apart from the activity's own
        // list-position preferences.
        return getSharedPreferences("com.mivorio.dev739462.app897220.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Set the current repeat mode. If the parameter message is non-empty, show
     * a toast notification with this message.
     * @param repeatMode to apply to current list
     * @param message toast message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service and the local playlist and saved with commit, which
        // writes synchronously, so getRepeatMode sees it at once. A toast appears only for a
        // non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // We save a copy of the repeat mode so that we don't need to rely on a
        // running audio service to know the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the current shuffle mode. If the parameter message is non-empty, show
     * a toast notification with this message.
     * @param shuffleMode to apply to current list
     * @param message toast message to display
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Turning shuffle on reorders the local list and redraws the rows. Switching to
            // SEQUENTIAL only records the mode; the current order stays as it is here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has the order we show.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // We save a copy of the shuffle mode so that we don't need to rely on a
        // running audio service to know the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the view that tells how the repeat mode is currently set.
     * @param mode Current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one
            // icon in the primary color, and ALL_TRACKS the plain icon in the primary color; the
            // last setColorFilter call sets the color that shows.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Get the current preference for whether there should be a repeated item.
     * @return Current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Step 1: Check the saved preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Because the default is the OFF name, this always yields a mode when preferences
            // exist, so the playlist and service fall-backs apply only if getPrefs returned null.
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode != null) {
            return repeatMode;
        }

        // Step 2: Check for the playlist repeat mode.
        if (playlist != null) {
            return playlist.repeatMode;
        }

        // Step 3: Poll the audio service.
        if (audioService != null) {
            return audioService.getRepeatMode();
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Update the view that tells whether we are shuffling the current playlist.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the secondary color. SHUFFLE keeps the current
            // image and turns it the primary color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Get the current preference for whether to shuffle the current playlist.
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Step 1: Check the saved preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with the repeat mode, the SEQUENTIAL default means preferences decide the result
            // whenever they exist, and an unknown stored name makes valueOf throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }

        // Step 2: Check for the playlist shuffle mode.
        if (playlist != null) {
            return playlist.shuffleMode;
        }

        // Step 3: Poll the audio service.
        if (audioService != null) {
            return audioService.getShuffleMode();
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Show a toast to the user with the passed message.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        // One Toast is reused, so quick toggles replace the text shown instead of queueing
        // separate toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Save the current display position in the saved preferences.
     */
    private void savePlaybackState() {
        // Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION is
        // -1), along with the playlist's state name and current index, which can be -1.
        // refreshList reads listIndex back.
        if (layoutManager != null) {
            // Save the scroll position.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save the scroll position and player state in the preference file.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.action.SAVE", null, this, Audio468944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.FILENAME", "Audio468944_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // sent, because the intent carries only the file name.
        Audio468944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Return true if the currently bound audio service is playing our playlist.
     * @return True if active.
     */
    private boolean isPlaybackActive() {
        // True only when the service exists, we have a playlist and isSamePlaylist matches the
        // service's list. Most control and broadcast paths depend on this check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check to make sure we can write system settings. Only API level 23+ provides the API
     * to check for permission to write system settings.
     * @return True if write system settings permission is granted.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; older versions are treated as already
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Check whether this device has phone service.
     * @return True if device has service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        // A missing telephony manager counts as having phone service; only a phone type of NONE
        // counts as none.
        boolean result = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Check whether the passed url differs from the last url for which getting track info failed.
     * @param url to be compared to 'bad' url previously captured
     */
    private boolean isNewBadUrl(String url) {
        // A null URL is treated like a known bad one, so it is never queried.
        if (url == null || url.equals(lastBadUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Check whether the cached file with the passed name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // A file counts as present only with a bound cache service and a non-empty name whose
        // path, as resolved by that service, exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event": "Audio".toLowerCase() is "audio", and "_event" is appended.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true and has no side effects.
     */
    private static boolean shouldUpdateControls() {
        return true;
    }

    /**
     * Returns false and has no side effects.
     */
    private static boolean traceSeekBar() {
        return false;
    }

    /**
     * Returns true and has no side effects.
     */
    private static boolean traceNowPlaying() {
        return true;
    }

    /**
     * Returns false and has no side effects, so setAutoPlay(traceCacheState()) turns auto-play
     * off.
     */
    private static boolean traceCacheState() {
        return false;
    }

    /**
     * Checks run in a fixed order, each ending in a toast: external storage mounted, playlist
     * present, valid index with an item, not a live stream, and phone service for ringtones. The
     * item, folder and sound type then go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Sanity check parameters.
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            selectedItem = this.playlist.get(trackIndex);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without phone service; only the ringtone type
        // is refused.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Hand the item to the service that sets it as a ringtone.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev739462.app897220.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev739462.app897220.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        // Callers pass only the three RingtoneManager types used here; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Receives cache-service broadcasts and calls only traceCacheState, which has no side effects.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            traceCacheState();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev739462.app897220.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev739462.app897220.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // currentPlaylistActive is computed before playlist is replaced, so it describes the
            // service's relation to the old list; a service with no playlist counts as active.
            if ("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentPlaylistActive = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylistActive = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static slot, takes the saved modes,
                // and is synced to the service before the rows are rebuilt. It is then saved back
                // and the controls are refreshed.
                Playlist p = Audio468944_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // If the service was on our old list or had none, it is given the new list
                    // directly, even where syncServicePlaylist left it alone.
                    if (currentPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    shouldUpdateControls();
                    updateControls();
                    traceSeekBar();
                    // After a load, a service that is paused on this list makes the time text
                    // blink, just as onServiceConnected does.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                    traceCacheState();
                }

            } else if ("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand our playlist.
                expandPlaylist();

            } else if ("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without an explicit save, because
                // expandPlaylist asked the manager to save after expanding. The refresh progress
                // is hidden even when no playlist came back.
                boolean currentPlaylistActive = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    currentPlaylistActive = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio468944_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    traceCacheState();
                }
                hideRefreshIcon();

            } else if ("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev739462.app897220.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra names a PlaylistStatus constant, and valueOf throws on an
                    // unknown name. ERROR_EXPANDING hides the refresh progress and then falls
                    // through to the empty loading and saving cases.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AsyncTask used to bring the cache state of the playlist items in line with the
     * cached files and the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        // Who we work for.
        Audio468944 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist currentPlaylist = activity.playlist;
            boolean repaintList = false;

            // With a bound service, the full pass runs: downloaded flags are checked against the
            // files, queued downloads are sent again, stale playing states are reset, and the
            // current track takes its live state. Without a service, only the downloaded flags are
            // checked.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands for its
                    // current item, so no row matches it.
                    AudioItem serviceCurrentItem = currentPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.get(i);
                        if (selectedItem != null) {
                            String uri = selectedItem.uri;
                            boolean currentItemMatched = selectedItem.isSameAs(serviceCurrentItem);

                            // Process items that are in the cache.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag stands only if caching is enabled and the file
                                // exists; otherwise the flag is cleared and the row is marked for
                                // redraw.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        repaintList = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    repaintList = true;
                                }

                                // Clean up left-over queues and playing items.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED item is enqueued again when downloads are allowed, as
                                // long as it is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {

                                    // Enqueue a download request.
                                    if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                        activity.cacheService.enqueue(selectedItem.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylistActive || !currentItemMatched)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    repaintList = true;
                                }
                            }

                            // The row of the service's current item takes STREAMING or PLAYING
                            // while playing and PAUSED while paused; other service states leave it
                            // unchanged.
                            if (currentPlaylistActive && currentItemMatched) {
                                // Set the cache state of the current item to match playback state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    repaintList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    repaintList = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem selectedItem = activity.playlist.get(i);
                        if (selectedItem != null) {
                            String uri = selectedItem.uri;

                            // Process items that are in the cache.
                            if (activity.cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // In the branch without a service, the continue statements skip
                                // rows whose state is already consistent, so repaintList is set
                                // only for rows that were changed.
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                repaintList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            // The Boolean carries the redraw decision to onPostExecute on the UI thread.
            return new Boolean(repaintList);
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean repaint = (Boolean) arg;
            // A cancelled pass, as from onStop, never redraws, even if it changed cache states
            // before stopping.
            if (!isCancelled() && repaint && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Playlist we are displaying.
     */
    protected RecyclerView recyclerView;

    /**
     * The LinearLayoutManager used in the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Maximum age of a saved playlist before it is reloaded.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Key used to get the playlist item we want to play.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Key used to tell whether the user activated this session from a notification.
     */
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    /**
     * Key used to save internal state about what track we are currently getting info on.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * Key used to save internal state about last url for which getting track info failed.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Key used to save internal state about track information for the current track.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    /**
     * Key used to save internal state about track information for the current track.
     */
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    /**
     * Key used to save internal state about track information for the current track.
     */
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    /**
     * Key used to save internal state about track information for the current track.
     */
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    /**
     * Key used to save internal state about track information for the current track.
     */
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    /**
     * Key used to save internal state about track information for the current track.
     */
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Key used to save internal state about where we have our track info view scrolled.
     */
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Key used to save internal state about whether to start the progress indicator.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";

    /**
     * Key used to save internal state about whether we have a refresh menu item.
     */
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    /**
     * Key used to save internal state about whether the playlist can be expanded.
     */
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Key used to save internal state about whether the track info dialog is showing.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Key used to save internal state about the track title text.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Id of the progress dialog shown while getting track info.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Id of the track info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /*
     * Request code for permission to write system settings.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /*
     * Permission code to save the current file as a ringtone.
     */
    private static final int PERMISSION_RINGTONE_CODE = 1;
    /**
     * The group id equals the permission code (1), so a context-menu group can be passed straight
     * on as the request code for permissions and write settings.
     */
    private static final int RINGTONE_GROUP = PERMISSION_RINGTONE_CODE;

    /*
     * Permission code to save the current file as a notification sound.
     */
    private static final int PERMISSION_NOTIFICATION_CODE = 2;
    /**
     * Equals PERMISSION_NOTIFICATION_CODE (2), so the notification entry's group id is also its
     * permission request code.
     */
    private static final int NOTIFICATION_GROUP = PERMISSION_NOTIFICATION_CODE;

    /*
     * Permission code to save the current file as an alarm sound.
     */
    private static final int PERMISSION_ALARM_CODE = 3;
    /**
     * Equals PERMISSION_ALARM_CODE (3), so the alarm entry's group id is also its permission
     * request code.
     */
    private static final int ALARM_GROUP = PERMISSION_ALARM_CODE;

    /*
     * Group ID for context menu.  Share the current song.
     */
    private static final int SHARE_GROUP = 4;

    /**
     * Group ID for context menu.  Show track info.
     */
    private static final int AUDIO_INFO_GROUP = 6;

    /**
     * Group ID for context menu.  Download and then play.
     */
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;

    /**
     * Group ID for context menu.  Download.
     */
    private static final int AUDIO_DOWNLOAD_GROUP = 12;

    /**
     * Group ID for context menu.  Cancel download.
     */
    private static final int CANCEL_DOWNLOAD_GROUP = 13;

    /**
     * Group ID for context menu.  Play.
     */
    private static final int STREAM_GROUP = 14;

    /**
     * Group ID for context menu.  Play.
     */
    private static final int PLAY_FROM_BEGINNING_GROUP = 15;

    /**
     * Group ID for context menu.  Pause.
     */
    private static final int PAUSE_GROUP = 16;

    /**
     * Group ID for context menu.  Stop.
     */
    private static final int STOP_GROUP = 17;

    /**
     * Group ID for context menu.  Restart from the beginning.
     */
    private static final int RESTART_GROUP = 18;

    /**
     * Group ID for context menu.  Delete download.
     */
    private static final int DELETE_GROUP = 19;

    /**
     * Display rotation captured at creation.
     */
    private int screenRotation = -1;

    /**
     * Whether or not we are showing track information in a dialog view.
     */
    boolean showingTrackInfo;

    /**
     * Used to redisplay Toast messages, as the user toggles repeat and shuffle settings.
     */
    private Toast toast = null;

    /**
     * Item we are interested in playing as soon as playlist is available.
     */
    private int autoPlayTrack = -1;

    /**
     * Indicates that we are going to autoplay whatever is available.
     */
    private boolean autoPlayPending;

    /**
     * Operation selected from ui that needs writing permission to proceed.
     */
    private int pendingPermissionType = -1;

    /**
     * Track selected from ui for this operation.
     */
    private int pendingTrackIndex = -1;

    /**
     * Current playlist we are playing.
     */
    private Playlist playlist;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheStatusTracker cacheStatusTracker;

    /**
     * Current player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both buttons are looked up lazily, in onCreate or in updatePlayPauseButtons, whichever runs
     * first, and then stay cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Local broadcast manager used to receive service updates.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Controls the receiver for audio service status updates.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Controls the receiver for set ringtone status updates.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Controls the receiver for playlist updates.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handler to give us a way to get back into the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Controls whether the refresh action is shown.
     */
    private boolean needRefreshAction;

    /**
     * Controls whether the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Item we are getting track info for.
     */
    AudioItem pendingItem;

    /**
     * The last url for which getting track info failed.
     */
    volatile String lastBadUrl;

    /**
     * We keep a copy of the current track information while the info dialog is showing.
     */
    String trackInfoTitle;

    /**
     * We keep a copy of the current track information while the info dialog is showing.
     */
    String trackInfoAlbum;

    /**
     * We keep a copy of the current track information while the info dialog is showing.
     */
    String trackInfoArtist;

    /**
     * We keep a copy of the current track information while the info dialog is showing.
     */
    String trackInfoYear;

    /**
     * We keep a copy of the shoutcast information while the info dialog is showing.
     */
    String trackInfoShoutcast;

    /**
     * We keep a copy of the current track information while the info dialog is showing.
     */
    String trackInfoDescription;

    /**
     * Current task getting info on a track.
     */
    TrackInfoTask currentTask;

    /**
     * Scroll position of scroll view in track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Controls track info view, the one displayed in the track info dialog.
     */
    private View trackInfoView;

    /**
     * Indicates that the instance data was saved because of a configuration change.
     */
    private boolean retainingInstance;

    /**
     * AsyncTask used to check that anything left in the playlist cache is still available.
     */
    private CacheSyncTask cacheTask;

    /**
     * Controls the service to download and keep online content locally.
     */
    private AudioCacheService cacheService;

    /**
     * Indicates we have bound to the cache service
     */
    private boolean cacheBound;

    /**
     * The connection used to bind to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and loads this playlist's cache data file after setting the
        // service's current file.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Audio468944_cache.dat");
            traceCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On disconnect, the bound flag and tracker are cleared, but cacheService keeps its
            // reference, so the null checks elsewhere still pass.
            cacheBound = false;
            cacheStatusTracker = null;
            traceCacheState();
        }
    };

    /**
     * The controller we use to blink the play time.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick from BlinkController toggles the elapsed-time text. blinkVisible starts false,
        // so the first tick hides the text, the second shows it, and so on. stopBlink leaves the
        // text visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Whether the blinking play time is shown on the next blink.
     */
    private boolean blinkVisible = false;

}
