package com.mivorio.dev739462.app897220;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The playback service. It plays the tracks of the playlist the screens hand it on the
 * framework's {@link MediaPlayer}: assets from the playlist's folder, remote files and live
 * streams from their URLs. It is driven by start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS)
 * and tells the screens what it does through local broadcasts (STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR). At the end of a track it moves on by the
 * playlist's repeat and shuffle modes. While a track is loaded it runs in the foreground with an
 * ongoing notification that reopens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * The playback states; their names go out with STATE_CHANGED.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev739462.app897220.";

    /** Plays the track at EXTRA_TRACK_INDEX, or resumes the paused one. */
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";

    /** Pauses playback. */
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";

    /** Stops playback and releases the player. */
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";

    /** Plays the next track of the playlist. */
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /** Plays the previous track of the playlist. */
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /** The index of the track to play (int). */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    /** The player type's ordinal (int). */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /** The id of the playlist a PLAY intent means (String). */
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    /** A PendingIntent that has the playlist's manager load that playlist. */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The name of the new state, with STATE_CHANGED. */
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";

    /** The player's position in milliseconds, with POSITION_CHANGED. */
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";

    /** The text that tells what is playing, with NOW_PLAYING_TEXT_CHANGED. */
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";

    /** The message of an ERROR broadcast. */
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The playback state changed. */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";

    /** The player moved to another position. */
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";

    /** The text that tells what is playing changed. */
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";

    /** Another track was taken up. */
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";

    /** A track could not be played. */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The boolean extra of the intent the notification opens its screen with. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /** The notification channel of the playback notification. */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The id of the playback notification. */
    private static final int NOTIFICATION_ID = 1;

    /** The service that runs now, for the playlist managers' calls. */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /**
     * The number of tracks that failed to play since a screen last reset it.
     */
    public int retryCount;

    /** Whether the screen asked to play cached copies; the screens always pass false. */
    private boolean autoPlay;

    private Playlist playlist;

    private AudioItem currentItem;

    private PlaybackState state = PlaybackState.Stopped;

    private MediaPlayer player;

    private LocalBroadcastManager broadcastManager;

    /** The id of the playlist a PLAY intent waits for, or null. */
    private String pendingPlaylistId;

    /** The track to play once the awaited playlist comes. */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Static offerPlaylist finds the service through this; the weak reference does not keep a
        // destroyed service alive, and onDestroy clears it.
        runningService = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS do nothing without a playlist or when it has no track to move to.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: once the system kills the service it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        runningService.clear();
        super.onDestroy();
    }

    /**
     * Called by the playlist managers when they have loaded a playlist.
     * If a PLAY intent waits for that playlist, its track is played.
     *
     * @param playlist the loaded playlist
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Called by the playlist managers when they have expanded a playlist.
     * If a PLAY intent waits for that playlist, its track is played.
     *
     * @param playlist the expanded playlist
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Hands a playlist from a manager's worker thread to the running service on the main thread.
     */
    private static void offerPlaylist(final Playlist offered) {
        // The managers call from their worker thread; posting to the main looper keeps every field
        // of the service on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService.get();
                // Only the playlist a PLAY waits for is taken up; any other, or one offered while
                // no service runs, is ignored.
                if (service != null && offered != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(offered.id)) {
                    service.pendingPlaylistId = null;
                    service.playlist = offered;
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Handles PLAY: the paused track resumes when it is the one asked for; otherwise the asked
     * track is played. When the intent names a playlist this service does not hold, its load
     * intent is sent and the track is played once the manager has loaded it.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without EXTRA_TRACK_INDEX the current track is played again, or the first when no
        // playlist is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        // Another playlist was asked for: the track plays later, in offerPlaylist, once the
        // manager has loaded it. Without a load intent nothing plays and nothing waits.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load intent can no longer be sent, so nothing waits.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Resumes only when the paused track is the one asked for; the prepared player is still
        // held in Paused.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.get(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * Loads the track at the given index of the playlist (the first track when the index is
     * not valid) into a new player and starts preparing it.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The old player is released before the new one is made, so two never play at once;
        // TRACK_CHANGED goes out before the new track is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Preparing is set before the data source is opened, so a failure below moves Preparing to
        // Stopped through fail.
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an empty
                // folder leaves the uri as it is.
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                // openFd works only on assets stored uncompressed in the package; the descriptor
                // is closed as soon as setDataSource returns.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing ends in onPrepared or onError. The catch also takes the
            // IllegalStateException and IllegalArgumentException that setDataSource can throw.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Pauses the playing track.
     */
    private void pause() {
        // In any other state this does nothing; a track still preparing starts once it is ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops playback, releases the player and drops the notification.
     */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopForeground does nothing when the service was not in the foreground.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Stops after a track failed to open or play and tells the screens why.
     */
    private void fail() {
        // retryCount grows by one on every failure and is never reset here.
        retryCount++;
        stop();
        // stop leaves currentItem set, so the failed track's title is still at hand after it.
        String title = currentItem != null ? getNowPlayingText() : "";
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state.
            playlist.playbackState = newState;
        }
        // The player type is always STREAM, whether the track is an asset or not.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, as the managers' broadcasts do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the ongoing notification; a tap on it reopens the playlist's owner screen.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setShowWhen(false);
        // Reached only after onPrepared, when playTrack has made sure a playlist is held. Without
        // an owner class a tap on the notification opens nothing.
        if (playlist.ownerClassName != null) {
            // SINGLE_TOP hands the intent to an owner screen already on top through onNewIntent
            // instead of opening another.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
            // extras; FLAG_IMMUTABLE is required for apps targeting Android 12 or later.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Called for each prepared track; the same id replaces the notification rather than adding
        // one.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        showNotification();
    }

    /**
     * Moves on at the end of a track by the playlist's repeat and shuffle modes
     * ({@link Playlist#next}); stops when the playlist has nothing more to play.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the repeat mode leaves nothing more to play, playback and the service stop.
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true keeps MediaPlayer from calling onCompletion after the error.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
    }

    /**
     * Moves the player to the given position; POSITION_CHANGED follows when it got there.
     *
     * @param position the position in milliseconds
     */
    public void seekTo(int position) {
        // Ignored in Stopped and Preparing, where MediaPlayer would throw IllegalStateException.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
        }
    }

    /**
     * @return the player's position in milliseconds, -1 when no track is ready
     */
    public int getCurrentPosition() {
        // Preparing also gives -1, as the player is not ready yet.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track's length in milliseconds, -1 when no track is ready
     */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    /**
     * @return the current track's title (its URI when it has none), "" when there is no track
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title gives the URI.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * @return true while a track is loaded (preparing, playing or paused)
     */
    public boolean hasTrack() {
        // Also true while Preparing, before any sound plays.
        return state != PlaybackState.Stopped;
    }

    /**
     * @return true when the current track comes over the network rather than from the assets
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * @return the track last taken up, or null
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist the next PLAY, NEXT and PREVIOUS work on.
     *
     * @param playlist the playlist
     */
    public void setPlaylist(Playlist playlist) {
        // The current track and any playlist a PLAY waits for stay as they were.
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Records whether the screen asks to play cached copies. The screens always pass false and
     * the service plays every track from its own source.
     *
     * @param autoPlay the screen's wish
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
