/*
 * A background service that loads, expands and saves one shared playlist and reports each outcome
 * to in-process receivers by local broadcast. Intents are handled one at a time on the
 * IntentService worker thread, where the action picks the path. LOAD reads a file and may refuse
 * one that is older than a maximum age. EXPAND rebuilds the current playlist from string-array
 * resources and can then save it, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus in a field and in shared preferences for the static query methods. CANCEL is
 * handled in onStartCommand, ahead of the queue.
 */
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

public class Audio469045_PlaylistManager extends IntentService {
    private static final String PREFIX_EXTRA = "com.mivorio.dev739462.app897220";
    private static final String BROADCAST_NAME_SUFFIX = ".broadcast";
    /**
     * This also names the shared preferences file that holds the status, and it prefixes every
     * action and broadcast name built below.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev739462.app897220.Audio469045.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME = PREFIX_EXTRA + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = PREFIX_EXTRA + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Local broadcasts reach only receivers in this process. This is set in onCreate, so it is
     * ready before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * It is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. It mirrors the persisted status and is the value
     * broadcastError reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is kept so that a CANCEL or onDestroy on the main thread can flag the load or save the
     * worker is running. It is replaced on each load and save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * This is kept so that a CANCEL or onDestroy can cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * It is static, so it outlives this service instance. EXPAND and SAVE work on it, each
     * successful load or expansion replaces it, and other code reads it through
     * getCurrentPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND paths.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used however
     * old it is. Without this extra, the 24-hour default would apply.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio469045_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and the
     * file is fresh enough. Otherwise it returns null, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at LOADING when the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist returnPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the age is measured from the moment the
                // load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // Example: with maxAgeMillis of 86,400,000 and a file modified 25 hours
                    // earlier, the age is 90,000,000, so the status is STALE. A modification time
                    // later than now gives a negative age and is also STALE. A maxAgeMillis of 0
                    // or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        returnPlaylist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist on this worker thread before the
                        // PLAYLIST_LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(returnPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be recorded apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnPlaylist;
    }

    /**
     * IntentService takes a name for its worker thread in its constructor.
     */
    public Audio469045_PlaylistManager() {
        super("Audio469045_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus so that callers outside the service can check
     * progress, and returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf
     * throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = ctx.getSharedPreferences(
                ACTION_PREFIX, Context.MODE_PRIVATE);
        if ((playlistPrefs != null) && playlistPrefs.contains("STATUS")) {
            statusOut = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusOut;
    }

    /**
     * Every action and broadcast name in this class begins with this string, so receivers can
     * match on it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    /**
     * Writes the playlist through a loader built from it. A null playlist, or a null or empty
     * name, fails at once with ERROR_SAVING and an error broadcast. On success the status becomes
     * SAVED, and a PLAYLIST_SAVED broadcast carries the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PREFIX + BROADCAST_NAME_SUFFIX + ".PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and persists it with commit, which writes synchronously, so a
     * static query made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences playlistPrefs = getSharedPreferences(
                ACTION_PREFIX, Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefsEdit = playlistPrefs.edit();
            if (playlistPrefsEdit != null) {
                playlistPrefsEdit.putString("STATUS", newStatus.name());
                playlistPrefsEdit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must set the failure
     * status first. The file name and playlist id are attached only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + BROADCAST_NAME_SUFFIX + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int arithmetic before widening to long.
     * It is used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus aStatus = readStatus(ctx);
        // EXPANDING counts as loading as well.
        return ((aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus aStatus = readStatus(ctx);
        // EXPANDING counts as saving as well, since an expansion may end with a save.
        return ((aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loader that is running or pending outside a
        // save is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. Each path
     * sets its status first, so static queries see the work as soon as it begins.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24-hour default, while createLoadIntent passes 0 to
                // disable the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (loadFilename == null || "".equals(loadFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(loadFilename, maxAgeMillis);

                // Cancellation takes priority over the load result: even a playlist read in full
                // is dropped and reported as CANCELLED_LOADING.
                if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFilename, null);
                    return;
                }

                // Broadcast the playlist once it exists.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PREFIX + BROADCAST_NAME_SUFFIX + ".PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current one before receivers are
                        // told, so a receiver that calls getCurrentPlaylist on PLAYLIST_LOADED
                        // gets it.
                        lastPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, loadFilename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // A null result carries the status that explains it, such as STALE or
                    // NOT_FOUND. If the loader reported failure without throwing, the status sent
                    // is still LOADING.
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX + BROADCAST_NAME_SUFFIX + ".PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, loadFilename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the last loaded, expanded or set playlist. When
                // there is none, the path ends in ERROR_EXPANDING with a null id.
                Playlist playlistToExpand = lastPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // Resource ids of the string arrays to expand the playlist from.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing id defaults to 0. Resources.getStringArray throws for an id it
                    // cannot find, so the intent must carry all four array ids.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Get the playlist's filename, which might be null, and use it to determine whether to
                    // save it after expansion.
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra to be set and a name other than the empty
                    // string. A null name passes this test, and savePlaylist then reports it as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            if (playlistToExpand != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the source so that the expanded
                                    // playlist keeps its description, author, artwork, category
                                    // and owner.
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.artworkUrl = playlistToExpand.artworkUrl;
                                    playlistExpander.category = playlistToExpand.category;
                                    playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                    expandedPlaylist = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // A cancel during expand() takes priority even though a playlist was built;
                    // that playlist is discarded.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is told first, then the shared playlist is replaced,
                        // and then receivers are notified.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast that something has changed.
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PREFIX + BROADCAST_NAME_SUFFIX + ".PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // The save runs in this same worker pass and moves the status from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. With no current playlist or no
                // file name, the status turns to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to the
     * superclass, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
