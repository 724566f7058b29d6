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

/** Manages loading, expanding and saving of playlists on an IntentService thread. */
public class Audio468956_PlaylistManager extends IntentService {

  // ACTIONS
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";

  /**
   * Expands the current playlist from the four string-array resources named by the *_RES_ID
   * extras, and saves it afterwards if requested.
   */
  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";

  /** Saves the current playlist under the file name given in EXTRA_FILENAME. */
  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";

  /**
   * Acted on in onStartCommand; when its queued copy reaches onHandleIntent, nothing is done.
   */
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";
  // END ACTIONS

  // BROADCAST ACTIONS 
  private static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  /**
   * Sent when a load yields no playlist; EXTRA_STATUS tells why.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";
  // END BROADCAST ACTIONS

  // EXTRAS
  private static final String EXTRA_FILENAME =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String EXTRA_STATUS =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.STATUS";

  private static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev739462.app897220.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // END EXTRAS

  // PREFERENCES (for persisting state information)
  private static final String PREFS_NAME =
      "com.mivorio.dev739462.app897220.Audio468956.PlaylistManager";

  private static final String PREF_STATUS = "STATUS";

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Loads or saves playlist files and mediates cancelling those operations. */
  private volatile Playlist.PlaylistLoader loader;

  /** Mediates cancelling the expansion of the playlist that is currently loaded.
   * */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * the same holds for status, loader and expander.
   */
  private volatile boolean cancelled;

  /** Sends LocalBroadcasts to notify interested parties of the outcomes of 
   * various tasks. */
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so the playlist outlives this service instance, which is destroyed once its queue is
   * empty.
   */
  private static Playlist currentPlaylist;

  public Audio468956_PlaylistManager() {
    // Names the worker thread that processes queued intents.
    super("Audio468956_PlaylistManager");
  }

  /** Creates and returns an Intent which the client can use to request loading
   * of the specified playlist file. 
   * @param playlistFileName The playlist to load. */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio468956_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    // An explicit 0 turns the age check off, so loads started through this intent never become
    // STALE; only intents without this extra get the 24-hour default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /** Loads the specified playlist file. If maxAgeMillis is positive and the
   * loaded file is older than that (or its timestamp lies in the future), the
   * status becomes STALE and nothing is returned.
   * @param playlistFileName The name of the playlist file to load.
   * @param maxAgeMillis The max age of the playlist file; 0 or less disables
   * the check.
   * @return The playlist if it was loaded successfully or null if it wasn't. */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();    
    if (loader != null) {
      try {
        // Taken before the load, so the time spent loading does not count toward the file's age.
        long loadAttemptedTimeMillis = System.currentTimeMillis();

        loader.load(this, playlistFileName);

        // If the loader was cancelled or failed without throwing, status stays LOADING and null is
        // returned; the caller decides what to report.
        if (!loader.isCancelled() && !loader.hasFailed()) { // Neither cancelled nor failed.
          long ageMillis = loadAttemptedTimeMillis - loader.lastModified;
          // For example, with maxAgeMillis 86,400,000 a file modified 25 hours earlier has an age
          // of 90,000,000 and is STALE; a negative age means its timestamp is in the future, which
          // is also STALE.
          if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }
  
  /** Convenience method to lookup the PlaylistStatus. If none has been stored
   * yet, return PlaylistStatus.UNKNOWN.
   * @param context The context to use.
   * @return The current status of the PlaylistManager if known or 
   * PlaylistStatus.UNKNOWN otherwise. */
  static PlaylistStatus readStatus(ContextWrapper context) {
    SharedPreferences prefs = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      // The stored string must match a PlaylistStatus constant name, because valueOf throws
      // IllegalArgumentException otherwise.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Called from static field initializers, so it must return a constant and not read any static
   * field.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev739462.app897220.Audio468956.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }
  
  /** Saves the specified playlist under the specified file name.
   * @param playlist The playlist to save.
   * @param playlistFileName The name of the file that should store the
   * playlist. */
  private void savePlaylist(Playlist playlist, String playlistFileName) {
    // Without a playlist or a non-empty name nothing is written; the error broadcast carries no
    // file name when it is null.
    if (playlist == null || playlistFileName == null 
        || "".equals(playlistFileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFileName, null);      
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replaces the loader so that a cancel arriving during the save targets this one.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader != null) {
      try {
        loader.save(this, playlistFileName);
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
      }
    }
  }
  
  /**
   * Also updates the field that broadcastError and the NOT_LOADED broadcast put into EXTRA_STATUS,
   * so call this before broadcasting.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Persist the status so that other components can query it via readStatus.
    SharedPreferences prefs = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so a receiver of the broadcast that follows sees the new
        // value through readStatus.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String playlistFileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFileName != null) {
      intent.putExtra(EXTRA_FILENAME, playlistFileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return status == PlaylistStatus.LOADING 
        || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING 
        || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this); 
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only loading or pending loads are cancelled.
    if (status != PlaylistStatus.SAVING
        && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      // extract the parameters from the intent extras
      final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
      // Applies only when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
          24 * 60 * 60 * 1000);

      if (playlistFileName == null || "".equals(playlistFileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFileName, null);
        return;
      }
      final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);

      // check if cancel has been called. 
      if (cancelled || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistFileName, null);
        return;
      }

      // If the playlist loaded OK, send a broadcast message...
      if (playlist != null) {
        // Stored before the broadcast so receivers calling getCurrentPlaylist get this playlist.
        setCurrentPlaylist(playlist);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
            playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      } else {
        // ...otherwise send a different broadcast message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader stopped without
        // throwing.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist tmpPlaylist = getCurrentPlaylist();
      if (tmpPlaylist != null) {
        String playlistId = tmpPlaylist.id;

        // extract the parameters from the intent extras.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // An empty file name disables saving, but a null one with the flag set still reaches
        // savePlaylist, which reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(playlistFileName) 
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // If cancel has already been called, report it instead of expanding.
        Playlist expandedPlaylist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, tmpPlaylist.id);
          return;
        } else {
          if (tmpPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(tmpPlaylist.id,
                  tmpPlaylist.title);
  
              if (expander != null) {
                final String[] mediaUris = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(
                    descriptionsResId);
                final String[] trackTypeIds = resources.getStringArray(
                    trackTypesResId);
  
                expander.description =
                    tmpPlaylist.description;
                expander.author =
                    tmpPlaylist.author;
                expander.artworkUrl =
                    tmpPlaylist.artworkUrl;
                expander.category =
                    tmpPlaylist.category;
                expander.ownerClassName = tmpPlaylist.ownerClassName;
                expandedPlaylist = expander.expand(mediaUris, titles, descriptions,
                    trackTypeIds).build();
              }
            }
          }
        }

        // check if cancel has been called during expansion and if so bail out.
        if ((expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        // If an expanded playlist was produced, tell anyone who's interested
        // that it is now available.
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if ((expandedPlaylist != null)) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast goes out.
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Runs after the EXPANDED broadcast, so status moves on to SAVING and then SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, playlistFileName);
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
      // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist.
      setStatus(PlaylistStatus.SAVING);
      final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(getCurrentPlaylist(), playlistFileName);
    } else if (ACTION_CANCEL.equals(action)) {
      // Handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here because onStartCommand runs on the main thread as soon as the intent
    // arrives, while IntentService queues onHandleIntent calls one at a time on its worker thread.
    // A cancel sent through the queue would only run after the task it should stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
