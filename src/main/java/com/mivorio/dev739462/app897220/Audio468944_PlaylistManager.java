package com.mivorio.dev739462.app897220;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlist data in the background.
 */
public class Audio468944_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX, which is different.
     * Senders and receivers must use the constants rather than retyping the strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev739462.app897220.Audio468944.PlaylistManager.";

    /**
     * Prefix of the extras' keys
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev739462.app897220.PlaylistManager.";

    /**
     * Name of the preferences holding the status
     */
    private static final String PREFS_NAME = "com.mivorio.dev739462.app897220.Audio468944.PlaylistManager";

    /**
     * Action for manager to load playlist data from storage
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Action for manager to build playlist data
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Action for manager to save data to storage
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Action for manager to cancel operation
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra of Playlist file name
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra of PlaylistId
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


    /**
     * Extra of Playlist file load's maximum age
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Extra of resource id for Files
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Extra of resource id for Titles
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Extra of resource id for Descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra of resource id for Track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra of Status
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra to save after expanding
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast Action for "Playlist Loaded"
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast Action for "Playlist expanded"
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast Action for "Playlist Saved"
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast Action for "Playlist Not loaded"
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast Action for general Error
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Playlist data
     */
    private static Playlist currentPlaylist = null;

    /**
     * Loads and saves the playlist
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Builds the playlist when expanding
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Cancellation flag
     */
    private volatile boolean cancelled;
    /**
     * Broadcast manager
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service.
     */
    public Audio468944_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio468944_PlaylistManager");
    }

    /**
     * Returns status of Playlist manager
     *
     * @param context context to read the status from
     * @return status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // A status that was never written reads as UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name. Renaming a constant breaks reading a status saved under the old name.
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of the manager's actions
     *
     * @return action prefix
     */
    public static String getActionPrefix() {
        // The broadcast actions share this prefix, so receivers can use it to match them.
        return ACTION_PREFIX;
    }

    /**
     * Sets status of Playlist manager
     *
     * @param status status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept both in memory for broadcasts and in preferences for the static
        // readers.
        this.status = status;
        SharedPreferences sp =
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the static is* checks in other components see
                // the new status as soon as it has been set here.
                editor.commit();
            }
        }
    }

    /**
     * Creates intent to load playlist data from storage
     *
     * @param context  Context
     * @param fileName file name to load
     * @return intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The explicit component makes sure only this service handles the intent. A max age of 0
        // disables the freshness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio468944_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;

    }

    /**
     * Returns true if expanding Playlist data
     *
     * @return true if expanding Playlist data
     */
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the field, so they work without a reference
        // to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if loading or expanding Playlist data
     *
     * @return true if loading or expanding Playlist data
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if saving or expanding Playlist data
     *
     * @return true if saving or expanding Playlist data
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, because an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is never cancelled on destroy, so a stopped service does not leave a
        // half-written file. Loads are marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService runs onHandleIntent one intent at a time on a worker thread, so CANCEL
            // is acted on here on the main thread, where it can reach the job that is currently
            // running.
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for this service instance, so any LOAD or EXPAND still queued
                // in it is reported as cancelled.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts a intent on errors
     *
     * @param fileName       filename to include in intent or null
     * @param playlistId playlist id to include in intent or null
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is included so receivers can tell which operation failed and how.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers have to handle a missing file name or id.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns current Playlist data
     *
     * @return current Playlist data
     */
    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it is shared between service instances and lasts as long as
        // the process, even after the service is destroyed.
        return currentPlaylist;
    }

    /**
     * Sets current Playlist data
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 h) default applies only when the extra is absent.
                // createLoadIntent always puts 0, and 0 means no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the play list.
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result. A cancelled load reports
                    // CANCELLED_LOADING even if a playlist was produced, and the current playlist
                    // is left unchanged.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Store in our objects.
                        if (playlist != null) {

                            // Let everyone know we have the playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one. The status
                            // stays FRESH from loadPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the play list.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Playlist newPlaylist;
                    // All four ids must name string arrays. A missing extra gives 0, and
                    // getStringArray then throws Resources.NotFoundException, which is not caught
                    // here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test. With the flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation before expansion starts returns early, and currentPlaylist
                    // keeps the unexpanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                        return;
                    } else {
                        Resources res = null;
                        if (playlist != null) {
                            res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    // Get our string data from resources.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Set basic info.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.artworkUrl = playlist.artworkUrl;
                                    expander.category = playlist.category;
                                    expander.ownerClassName = playlist.ownerClassName;

                                    // Expand it.
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } else {
                                    newPlaylist = null;
                                }
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }
                    // Cancellation during expansion takes priority over any result it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the expanded playlist becomes current and is
                        // broadcast.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            // Let everyone know we have the playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist?
                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED does not remain the final status.
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no file name, this ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Save playlist data to storage
     *
     * @param playlist Playlist data to save
     * @param fileName filename to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty input is reported as an error without touching storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // SAVING is set before the loader is replaced, so onDestroy never cancels a loader
            // that is saving.
            setStatus(PlaylistStatus.SAVING);
            // Each save replaces playlistStore, so a cancel always targets the newest operation.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }


    /**
     * Load play list from file.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        // Each load also replaces playlistStore, for the same reason as in savePlaylist.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before load(), so the time spent reading is not counted in the
                // file's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // Cancelled and failed loads return null and leave the status at LOADING. The
                // caller then broadcasts NOT_LOADED with LOADING as the status, unless it detects
                // the cancellation.
                if (playlistStore.isCancelled()) {
                    // Give up if cancelled.
                } else if (playlistStore.hasFailed()) {
                    // Give up if the loader is busy.
                } else {
                    final long lastModified = playlistStore.lastModified;
                    final long age = now - lastModified;
                    // A non-positive maxAge accepts any file age. Otherwise the age must lie in
                    // 0..maxAge, so a file modified in the future is rejected. Example: with
                    // maxAge 86400000, a file written 90000000 ms ago gives STALE and a null
                    // playlist.
                    if (maxAge <= 0 || (0 <= age && age <= maxAge)) {
                        // Get the data.
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
