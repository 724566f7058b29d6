/*
 * Keeps the audio download cache that belongs to the current cache file, and hands the slow work
 * to other services: AudioCacheLoader reads a file, AudioCacheSaver writes one, FileDownloader
 * fetches audio and AudioCacheUpdater updates another file's map. Those services report back
 * through local broadcasts, which four inner receivers turn into state changes, counter updates
 * and AudioCache.broadcast.* events of their own. The live map sits in the cache field, and the
 * static caches registry passes maps by filename to and from the loader and saver. Every item
 * state change marks the cache dirty, and it is saved when the last active download ends, on
 * request or on destroy.
 */
package com.mivorio.dev739462.app897220;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
		implements CacheStatusListener {

	/**
	 * Registry of maps keyed by cache filename. It is static, so entries outlive a single service
	 * instance, which is why onDestroy detaches this instance's callbacks from them. startSaving
	 * publishes a map here under the name it passes to AudioCacheSaver, and switchCache and
	 * mergeAndDelete look up maps by name here.
	 */
	static private Map<String,AudioCacheMap> caches;


	/**
	 * Stores a map under filename, or removes the entry when cacheMap is null; an empty or null
	 * filename is ignored. For example, putCache("a.cache", m) followed by putCache("a.cache",
	 * null) leaves no entry for "a.cache".
	 */
	static public void putCache(String filename, AudioCacheMap cacheMap) {
		if(filename == null || filename.length() <= 0)
			return;

		// The registry is created lazily on the first put. A ConcurrentHashMap lets the registry
		// be read and written from more than one thread.
		if(caches == null) {
			caches = new ConcurrentHashMap<String,AudioCacheMap>();
		}

		if(caches == null)
			return;

		if(cacheMap == null) {
			caches.remove(filename);
			return;
		}

		caches.put(filename, cacheMap);
	}

	/**
	 * Returns null for an empty name, before any map was ever put, or when nothing is stored under
	 * filename.
	 */
	static public AudioCacheMap getCache(String filename) {
		if(filename == null || filename.length() <= 0
				|| caches == null) {
			return null;
		}

		return caches.get(filename);
	}


	/**
	 * Name of the file the live cache belongs to; empty until setCurrentFile or switchCache
	 * assigns one. Downloads are tagged with it, so that their broadcasts can be matched back to
	 * this cache.
	 */
	private String currentFilename = "";
	/**
	 * A load waiting for the current save to finish. Each saver result (saved, cancelled or error)
	 * starts the loader for it when it is non-empty and then clears it, and startLoader clears it
	 * when it starts that same name.
	 */
	private String pendingFilename = "";

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Receives the result of file deletions started by an AudioCacheMap. A success is broadcast as
	 * DELETED, and a failure as ERROR with the unable_to_delete_file message formatted with the
	 * path.
	 */
	private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if(success)
				broadcastDeleted(key, path);
			else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * lastSaveTime is set when AudioCacheSaver reports SAVED for the file being saved, and
	 * lastChangeTime when an item changes or a load completes; the cache counts as dirty while the
	 * change time is later.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * The live map. It is replaced by switchCache and mergeAndDelete, and set to null in
	 * onDestroy, so methods that read it check for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	private CacheEventSink listener;

	private boolean isDirty() {
		return lastChangeTime > lastSaveTime;
	}


    /**
     * Attached to every map this service adopts. Each state change updates lastChangeTime, so the
     * next saveIfChanged writes the file, and is published as a STATUS_CHANGE broadcast carrying
     * the state's enum name and the item key.
     */
    private CacheEventSink eventSink = new CacheEventSink() {
        @Override
        public void onStateChanged(String key, CacheItem.CacheState state) {
        	lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev739462.app897220.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev739462.app897220.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            // The change is forwarded to an extra listener only when one has been assigned.
            if(listener != null) {
                listener.onStateChanged(key, state);
            }
        }

    };

	/**
	 * Filename that AudioCacheSaver is writing now; empty once the saver reports saved, cancelled
	 * or error. startSaving uses it to refuse a second save of the same file while one is still
	 * running.
	 */
	private String savingFilename;
	/**
	 * Saves under currentFilename only when something changed after the last completed save.
	 * startSaving returns without saving while currentFilename is still empty.
	 */
	private void saveIfChanged() {
		if(isDirty()) {
            startSaving(currentFilename, cache);
		}
	}

	/**
	 * Nothing is saved for an empty filename or a null map, or while a save of that same filename
	 * is still in progress.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if(filename == null || filename.length() <= 0
				|| cache == null) {
			return;
		}

		if(filename.equals(savingFilename))
			return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);

		// The map is published in the registry before the saver starts, because the intent carries
		// only the filename; the saver has to find the map by that name.
		putCache(filename, cache);

		saverIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);
		// savingFilename is set before the service starts, so any call that comes in before the
		// saver's result broadcast is rejected by the check above.
		savingFilename = filename;

		// Starts the saver as a foreground service, which on newer Android versions lets it run
		// while the app is in the background.
		ContextCompat.startForegroundService(this, saverIntent);
	}

	/**
	 * Starts AudioCacheLoader for filename unless that same file is already loading;
	 * loadingFilename is cleared by the loader receiver when the load is loaded, cancelled, not
	 * found or failed.
	 */
	final void startLoader(String filename) {
		if(filename == null || filename.length() <= 0)
			return;

		if(filename.equals(loadingFilename))
			return;

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

		loaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);
		loadingFilename = filename;

		startService(loaderIntent);

		// Starting a pending load directly fulfils it, so the pending name is dropped to avoid
		// loading it a second time after the next save.
		if(filename.equals(pendingFilename))
			pendingFilename = "";
	}

	/**
	 * Runs when a MERGE_AND_DELETE load finishes: the map loaded for filename takes in the entries
	 * of the live cache and becomes the live cache, still under currentFilename; the file itself
	 * is then deleted and marked not found. For example, with "new.cache" current,
	 * loadFile("old.cache") leads here with "old.cache"; the live cache becomes the old map merged
	 * with the current entries, stored as "new.cache", and "old.cache" is deleted. Returns false
	 * for the current name or when no map is registered under filename.
	 */
	private boolean mergeAndDelete(String filename) {
		if(filename == null || filename.length() <= 0
				|| filename.equals(currentFilename))
			return false;

		AudioCacheMap mergeTarget = getCache(filename);

		if(mergeTarget == null)
			return false;

		// Merge current data into the new cache
		if(mergeTarget != null) {
			// The loaded map comes with its own callbacks, which are replaced by this service's so
			// that its state changes and deletions are reported here.
			mergeTarget.deleteCallback = deleteCallback;
			mergeTarget.eventSink = eventSink;

			// Merging is skipped when the loaded map is already the live one, because that would
			// merge a map into itself.
			if(mergeTarget != cache && cache != null)
				mergeTarget.mergeFrom(cache);

			cache = mergeTarget;

			// The merged map is registered under the current name, so the next save writes the
			// combined entries to the current file.
			putCache(currentFilename, cache);
		}

		// Delete the file
		final File cacheFile = getFileStreamPath(filename);
		// getFileStreamPath resolves the name inside the app's private files directory, which is
		// where the name is looked up for deletion. The deletion runs asynchronously in
		// FileDeleteTask, and its outcome is reported as a DELETED broadcast with an empty key or
		// as an ERROR.
		final String cachePath = cacheFile.getAbsolutePath();

		if(cacheFile.exists()) {
			FileDeleteTask deleteTask = new FileDeleteTask(
					new FileDeleteTask.AsyncResponse() {
						@Override
						public void deleteResult(boolean result) {
							if(result) {
								broadcastDeleted("", cachePath);
							}
							else {
								broadcastFileError("",
										getString(R.string.unable_to_delete_file, cachePath));
							}
						}
					});

			deleteTask.execute(cachePath);
		}

		// Recording the file as not found makes later loadFile calls for the same name skip the
		// loader, because the file has been consumed.
		markNotFound(this, filename);

		// Delete state info
		if(filename != null && filename.length() > 0
				&& caches != null) {
			// Dropping the registry entry releases the loaded map under its old name; only the
			// current name now refers to it.
			caches.remove(filename);
		}

		return true;
	}

	/**
	 * Sets the "notfound_" + filename flag in the "AudioCacheService" preferences; loadFile checks
	 * this flag. apply() writes the flag asynchronously, and an empty or null name is ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename == null || filename.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences(
				"AudioCacheService", MODE_PRIVATE);

		if(prefs == null)
			return;

		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null)
			return;

		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	/**
	 * Makes the map registered under filename the live cache, or creates a new one and starts the
	 * loader when none is registered. With clear set, the entries of the previous live cache are
	 * merged into the new one, so items collected before a file was chosen or loaded are kept.
	 */
	private void switchCache(String filename, boolean clear) {
		AudioCacheMap newCache = getCache(filename);

		// No map is registered yet, so a new empty map is created and registered at once, and the
		// loader fills the file's entries in later. When this is called from the LOADED handler,
		// loadingFilename still holds the same name, so the startLoader call below returns without
		// starting a second load.
		if(newCache == null) {
			AudioCacheMap oldCache = cache;
			cache = new AudioCacheMap(deleteCallback);
			cache.eventSink = eventSink;

			if(clear && oldCache != null)
				cache.mergeFrom(oldCache);

			putCache(filename, cache);

			startLoader(filename);
		}
		else {
			// A map reused from the registry may still carry callbacks from an earlier service
			// instance, which onDestroy nulls; rebinding them keeps its events flowing to this
			// instance.
			newCache.deleteCallback = deleteCallback;
			newCache.eventSink = eventSink;

			if(clear && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}

			cache = newCache;
		}

		// currentFilename changes only after the map is in place, so currentFile checks in the
		// receivers never see the new name with the old map.
		currentFilename = filename;
	}

	/**
	 * The builder is created on first use and reused, so PROGRESS updates only change the text and
	 * progress values. The channel id "audio_cache" must match the channel created in onCreate for
	 * the notification to show on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {

			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),
							"audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker("")
						.setOnlyAlertOnce(true)
						.setOngoing(true)
						.setShowWhen(false)
						;

		}

		return notificationBuilder;
	}

	/**
	 * Counts downloads started by download() that have not yet reported an end. Each end handler
	 * decrements it and clamps it at zero; when it reaches zero, a dirty cache is saved and the
	 * foreground notification is removed.
	 */
	private int activeDownloads;
	/**
	 * Keys of items this service has sent to FileDownloader; null rather than empty when there are
	 * none, which isDownloading treats as "not downloading".
	 */
	private Set<String> downloadingKeys;

	/**
	 * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
	 * example "/data/files/audio/track.mp3" gives "track.mp3", "C:\\music\\a.mp3" gives "a.mp3", a
	 * name without separators comes back unchanged, and null gives "".
	 */
	private static String fileNameOf(String filename) {
		if(filename == null)
			return "";

		int index = filename.lastIndexOf('/');
		if(index < 0)
			index = filename.lastIndexOf('\\');

		if(index >= 0)
			filename = filename.substring(index + 1);

		return filename;
	}

	/**
	 * Handles FileDownloader broadcasts. An event counts when it was tagged with the current cache
	 * filename, or when the live map already has the item's URI. The actions are tested one by one
	 * against the same intent, so exactly one block runs for a given action.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.AUDIO_CACHE_FILENAME");
			// The filename extra is the currentFilename that download() put into the request, so a
			// download started under an earlier cache file does not count as current here.
			boolean currentFile = (filename != null && filename.equals(currentFilename));

			if("com.mivorio.dev739462.app897220.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String fileUri = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FROM_URI");

				// Only events for this cache are applied; the item is also recorded as downloading
				// so the end handlers know to decrement activeDownloads.
				if(fileUri != null && fileUri.length() > 0
        && (currentFile || cache.contains(fileUri))) {

					String toPath = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.TO_PATH");

					// Set downloading
					cache.setState(fileUri, CacheItem.CacheState.DOWNLOADING);

					addDownloading(fileUri);

					// Broadcast the event
					broadcastDownloading(fileUri, toPath);
				}
			}

			// A finished download updates the live map when it belongs to this cache. When the
			// download was tagged with another cache file, the result is also handed to
			// AudioCacheUpdater so that file's map records it; both can happen for one event.
			if("com.mivorio.dev739462.app897220.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0) {
					if(currentFile || cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.TO_PATH");

						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

						// The autoplay intent came with the download request, and is sent only
						// when that request asked for autoplay; a cancelled PendingIntent is
						// ignored.
						if(intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", false)) {
							PendingIntent intentAutoplay = intent.getParcelableExtra(
									"com.mivorio.dev739462.app897220.extra.AUTOPLAY_INTENT");

							if(intentAutoplay != null) {
								try {
									intentAutoplay.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// This must be decided before the key is removed from downloadingKeys
						// below, because isDownloading reads that set.
						boolean stopForeground = currentFile || isDownloading(fromUri);

						if(downloadingKeys != null) {
							downloadingKeys.remove(fromUri);
							if(downloadingKeys.isEmpty())
								downloadingKeys = null;
						}

						// Broadcast that the file is downloaded
						broadcastDownloaded(fromUri, toPath);

						// Example: with two downloads running activeDownloads is 2; the first
						// DOWNLOADED brings it to 1 and the notification stays, while the second
						// brings it to 0, saves the cache if dirty and removes the notification.
						if(stopForeground) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download was tagged with a different cache file, so the update is handed
					// to AudioCacheUpdater along with the filename, key and path. Its SAVED,
					// CANCELLED or ERROR broadcast later reaches AudioCacheUpdaterReceiver.
					if(!currentFile) {
						String downloadPath = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.TO_PATH");

						if (filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& downloadPath != null && downloadPath.length() > 0) {

							// Update file from different service
							Intent updaterIntent = new Intent(
									"com.mivorio.dev739462.app897220.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);

							// All extras of the downloader broadcast, including the autoplay flag
							// and intent, are copied first; the three explicit extras are then set
							// over them.
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());

							updaterIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.mivorio.dev739462.app897220.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev739462.app897220.extra.PATH", downloadPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			// Progress only updates the shared notification: the text shows the file name of the
			// target path, and the byte counts are cast to int for setProgress. The same
			// notification id is used for startForeground in download(), so this replaces the
			// notification in place.
			if("com.mivorio.dev739462.app897220.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fileUri = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FROM_URI");

				if(fileUri != null && fileUri.length() > 0
				&& (currentFile || cache.contains(fileUri))) {

					long progressBytes = intent.getLongExtra("com.mivorio.dev739462.app897220.extra.PROGRESS_BYTES", 0l);
					long totalBytes = intent.getLongExtra("com.mivorio.dev739462.app897220.extra.TOTAL_BYTES", 0l);

					String toPath = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.TO_PATH");

					if(toPath != null) {
						toPath = fileNameOf(toPath);
					}
					else {
						toPath = "";
					}

					Notification notification = getNotificationBuilder()
							.setContentText(toPath)
			.setProgress((int)totalBytes, (int)progressBytes, false)
									.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}


			// A cancelled download moves the item to CANCELLED, and, if this service was tracking
			// it, drops it from the set and decrements the active count.
			if("com.mivorio.dev739462.app897220.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0
				&& (currentFile || cache.contains(fromUri))) {

					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

					if(currentFile || isDownloading(fromUri)) {

						if (downloadingKeys != null) {
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty())
								downloadingKeys = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// A failed download moves the item to ERROR and reports it, with the downloader's
			// message when it has one. Without a message, it sends a plain ERROR broadcast with an
			// empty file. Active-count handling is the same as for a cancel.
			if("com.mivorio.dev739462.app897220.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FROM_URI");

				if(fromUri != null && fromUri.length() > 0
				&& (currentFile || cache.contains(fromUri))) {

					cache.setState(fromUri, CacheItem.CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.ERROR_MESSAGE");
					// The message form of the ERROR broadcast carries only the message, without a
					// FILE extra.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev739462.app897220.extra.ERROR_MESSAGE", errorMessage);

						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
						broadcastError();

					if(currentFile || isDownloading(fromUri)) {

						if (downloadingKeys != null) {
							downloadingKeys.remove(fromUri);
							if (downloadingKeys.isEmpty())
								downloadingKeys = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheUpdater results for downloads that were handed off because they belonged
	 * to another cache file. Only keys still tracked in downloadingKeys affect the active count
	 * and the foreground state.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A saved update is reported as DOWNLOADED whether or not the key is tracked; only
			// tracked keys also reduce the active count.
			if("com.mivorio.dev739462.app897220.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.KEY");
				if(key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.PATH");

				if(intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", false)) {

					PendingIntent intentAutoplay = intent.getParcelableExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY_INTENT");
					if(intentAutoplay != null) {
						try {
							intentAutoplay.send();
						} catch (PendingIntent.CanceledException e) {
							// It's only autoplay, try not to crash if the pending intent is canceled
						}
					}
				}

				// Get service notified if needed
				if(isDownloading(key)) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty())
							downloadingKeys = null;
					}

					broadcastDownloaded(key, path);

					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);

			}

			// A cancelled or failed update sends no event of its own; it only releases the
			// tracking of the download.
			if("com.mivorio.dev739462.app897220.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.KEY");

				if(key == null || key.length() <= 0)
					return;

				// Get service notified if needed
				if(isDownloading(key)) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty())
							downloadingKeys = null;
					}

					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

			}

			if("com.mivorio.dev739462.app897220.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.KEY");

				if(key == null || key.length() <= 0)
					return;

				// Get service notified if needed
				if(isDownloading(key)) {

					if (downloadingKeys != null) {
						downloadingKeys.remove(key);
						if (downloadingKeys.isEmpty())
							downloadingKeys = null;
					}

					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load, started by loadFile, is merged
	 * into the live cache. A plain load replaces the live cache only while its filename is still
	 * current. Results for a file that is no longer loading are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");

				if(filename != null && filename.length() > 0) {

					// The LOADED broadcast is sent only when the merge happened; mergeAndDelete
					// refuses the current file and names with no map in the registry.
					if(intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.MERGE_AND_DELETE", false)) {
						if(mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFilename)) {
						// With clear set, items that were added while the load was running are
						// merged into the loaded map and kept.
						switchCache(filename, true);

						if(filename.equals(pendingFilename))
							pendingFilename = "";

						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						// loadingFilename is cleared only after switchCache, which keeps
						// switchCache's startLoader call from starting a second load of the same
						// file.
						loadingFilename = "";
					}
				}
			}

			else if("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");

				// Cancel and error results count only while their filename is the one loading, so
				// a late result for an earlier load is ignored.
				if(filename != null && filename.equals(loadingFilename)) {

					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}

			else if("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");

				// For a merge load, a missing file is only recorded so that loadFile stops asking
				// for it; no error is reported, because the live cache is unaffected.
				if(intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");

				// Errors in merge loads are ignored; only a failure of the tracked plain load is
				// reported.
				if(!intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.MERGE_AND_DELETE", false)) {
					if(filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the file in savingFilename. Each outcome clears
	 * savingFilename so the next save can start, then starts any load that was waiting. Only a
	 * successful save advances lastSaveTime and clears the dirty state.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev739462.app897220.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");

				// Results for a filename other than the one being saved are ignored, so a stale
				// result can neither reset lastSaveTime nor free the guard.
				if(filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();

					// Notify listener
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(savedIntent);

					// The guard is cleared only after the SAVED broadcast, so a save requested
					// from a listener of that broadcast is still refused; later requests go
					// through.
					savingFilename = "";

					// A load waits for the save to finish first, so that it does not read a file
					// while the saver is still writing it.
					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}

			else if("com.mivorio.dev739462.app897220.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename)) {

					broadcastCancelled(filename);

					savingFilename = "";

					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.mivorio.dev739462.app897220.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");

				if(filename != null && filename.equals(savingFilename)) {

					broadcastError();

					savingFilename = "";

					if(pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Saves the live map under the given name, which may differ from currentFilename, as in the
	 * SAVE_CACHE action.
	 */
	private void saveCache(String filename) {
		startSaving(filename, cache);
	}

	/**
	 * The set is created only when first needed, and the end handlers set it back to null once it
	 * empties.
	 */
	private void addDownloading(String fileUri) {
		if(downloadingKeys == null)
			downloadingKeys = new ArraySet<>();

		downloadingKeys.add(fileUri);
	}

	/**
	 * File that AudioCacheLoader is reading for a plain load, or empty. Merge loads started by
	 * loadFile do not set it.
	 */
	private String loadingFilename;

	/**
	 * All AudioCache.broadcast.* events go through this manager, so they reach only receivers
	 * registered in the same process. It is assigned in onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;


  //region Public API

  /**
   * Broadcasts an error without a file name.
   */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILE", "");

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Error broadcast that carries a message and the related key or path. For deletions the
	 * message is the formatted unable_to_delete_file string.
	 */
	final void broadcastFileError(String filename, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev739462.app897220.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILE", filename);

		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Reports a finished download with its source URI and the path it was saved to.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastData = new Intent();
		broadcastData.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.DOWNLOADED");
		broadcastData.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastData.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", fromUri);
		broadcastData.putExtra("com.mivorio.dev739462.app897220.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(broadcastData);
	}

	/**
	 * Reports a deleted file. fromUri is empty when the deleted file was a merged cache file
	 * rather than a downloaded item.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastData = new Intent();
		broadcastData.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.DELETED");
		broadcastData.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastData.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", fromUri);
		broadcastData.putExtra("com.mivorio.dev739462.app897220.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(broadcastData);
	}

	final void broadcastLoaded(String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * The same CANCELLED action is used for both cancelled loads and cancelled saves, told apart
	 * only by the filename extra.
	 */
	final void broadcastCancelled(String filename) {
		Intent cancelledIntent = new Intent("com.mivorio.dev739462.app897220.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Sent when FileDownloader reports that a tracked item started downloading.
	 */
	final void broadcastDownloading(String fromUri, String toPath) {

		Intent progressIntent = new Intent();
		progressIntent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.DOWNLOADING");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		progressIntent.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", fromUri);
		progressIntent.putExtra("com.mivorio.dev739462.app897220.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(progressIntent);

	}

	/**
	 * The CacheStatusListener methods write through to the live map, and do nothing after
	 * onDestroy has cleared it. The map's event sink then records the change and broadcasts
	 * STATUS_CHANGE.
	 */
	@Override
  public final void setState(String key, CacheItem.CacheState state) {
		if(cache != null)
		  cache.setState(key, state);
  }

	@Override
  public final void setProgress(String key, int progress) {
		if(cache != null)
		  cache.setProgress(key, progress);
  }

  @Override
  public final void setDownloaded(String key, boolean downloaded) {
    if(cache != null)
      cache.setDownloaded(key, downloaded);
  }

	/**
	 * True only for keys that download() registered and whose end has not yet been handled. A null
	 * key, or a null set when nothing is tracked, gives false.
	 */
	final boolean isDownloading(String key) {
		return (downloadingKeys != null
		&& key != null && downloadingKeys.contains(key));
	}

	//endregion


	//region Overrides

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this service as its CacheStatusListener.
		return new ServiceBinder<CacheStatusListener>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager must be set before any receiver or broadcast below can be used.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O onward. This one uses low importance, is
		// hidden on the lock screen and has no badge, lights or vibration, so download progress
		// stays quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The EMPTY sentinel is replaced as well as null, so the service always starts with a map
		// it can change and attach callbacks to.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteCallback);
		}

  	cache.eventSink = eventSink;

		IntentFilter broadcastFilter;

		// Each receiver is created and registered only once, and onDestroy sets it back to null
		// when it unregisters it. Including CATEGORY_DEFAULT in the filter lets intents that carry
		// that category match.
		if(downloaderReceiver == null) {

			broadcastFilter = new IntentFilter("com.mivorio.dev739462.app897220.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null) {

				localBroadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}

		if(saverReceiver == null) {
			broadcastFilter = new IntentFilter("com.mivorio.dev739462.app897220.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null) {

				localBroadcastManager.registerReceiver(saverReceiver, broadcastFilter);

				// The save and load guards are reset when their receivers register, so a name left
				// over from before cannot block the first request.
				savingFilename = "";
			}
		}

		if(loaderReceiver == null) {
			broadcastFilter = new IntentFilter("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null) {

				localBroadcastManager.registerReceiver(loaderReceiver, broadcastFilter);

				loadingFilename = "";
			}
		}

		if(updaterReceiver == null) {
			broadcastFilter = new IntentFilter("com.mivorio.dev739462.app897220.AudioCacheUpdater.broadcast.SAVED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.AudioCacheUpdater.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev739462.app897220.AudioCacheUpdater.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so no result arrives while the
		// service is being torn down. The save therefore starts AudioCacheSaver without this
		// instance hearing back from it.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			savingFilename = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFilename = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		// Save the cache if it has changed
		saveIfChanged();

		// saveIfChanged above has already read the live cache; the callbacks are detached only
		// after that, so the save still sees the attached map. Once detached, later changes in a
		// map kept in the static registry do not reach a destroyed service.
		if(cache != null) {
    	cache.eventSink = null;
    	cache.deleteCallback = null;
    }

		// Release the maps of earlier files too
		if(caches != null) {
			for(AudioCacheMap map : caches.values()) {
				if(map.eventSink == eventSink) {
					map.eventSink = null;
					map.deleteCallback = null;
				}
			}
		}

		// From here on, the public methods see a null cache and fall back to their empty results.
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Dispatches started-service actions to the same methods that bound clients call. START and
	 * SET_ITEM do nothing here beyond starting the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if(action.equals("com.mivorio.dev739462.app897220.AudioCache.action.START")) {
		}
		else if(action.equals("com.mivorio.dev739462.app897220.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");
			// When no filename is given, the current file is used; if both are empty, saveCache
			// ignores the request.
			if((filename == null || filename.length() == 0)
			&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// Save cache info to the specified file
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.mivorio.dev739462.app897220.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED set, a clean cache is not written again; without it the save
			// always starts, subject to startSaving's in-progress guard.
			if(!onlyIfChanged || isDirty())
  			saveCache(filename);
		}
		else if(action.equals("com.mivorio.dev739462.app897220.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FILENAME");
			if((filename == null || filename.length() == 0)
			&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			// LOAD_CACHE performs a plain load. Its result replaces the live cache only if the
			// name is still current when LOADED arrives.
			startLoader(filename);
		}
		else if(action.equals("com.mivorio.dev739462.app897220.AudioCache.action.SET_ITEM")) {
		}
		else if(action.equals("com.mivorio.dev739462.app897220.AudioCache.action.DOWNLOAD")) {

			String fileUri = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FROM_URI");
			boolean isOverwrite = intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", false);
			PendingIntent intentAutoplay = intent.getParcelableExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY_INTENT");

			download(fileUri, isOverwrite, autoplay, intentAutoplay);
		}
		else if(action.equals("com.mivorio.dev739462.app897220.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.mivorio.dev739462.app897220.extra.FROM_URI");

			deleteCachedFile(fileUri);
		}

		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// replay these commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

  //endregion


  //region Contract

  public final void setCurrentFile(String filename) {
		// Makes filename the current cache file; filename must be non-null. When another file was
		// current, its map is kept in the registry and saved before switching, and nothing is
		// merged. When no file was set yet, the items collected so far are merged into the new
		// file's map. Asking for the current name again does nothing.
		if(filename.length() <= 0)
			return;

  	if(cache != null) {

			if (filename.equals(currentFilename)) {

				// Already loaded ?
				return;
			}

			// The outgoing map is registered under its own name before the save starts, so
			// switching does not lose it, and a later switch back reuses it without reading the
			// file again.
			if(currentFilename != null && currentFilename.length() > 0) {
				// Keep the current cache state and save it to disk
				putCache(currentFilename, cache);

				// Save current state to disk
				saveCache(currentFilename);
			}
			else {
				// No file was current, so the unnamed items are carried over into the first file
				// with clear set.
				switchCache(filename, true);
				return;
			}
		}

		// This switch replaces the live map without merging; the cache == null case also lands
		// here.
		switchCache(filename, false);
	}

	/**
	 * Requests a merge of the named file into the live cache: the loader is started with
	 * MERGE_AND_DELETE, and its LOADED result goes through mergeAndDelete, which deletes the file
	 * afterwards. Files already marked not found, and the current file itself, are skipped.
	 */
	public final void loadFile(String filename) {
		if(filename.length() <= 0)
			return;

		// Check if already checked once and not found
		boolean isNotFound = false;
		if(filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);

			if(prefs != null) {
				isNotFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}

		if(!isNotFound && !filename.equals(currentFilename)) {

			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

			loaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.FILENAME", filename);
			// The flag is checked by AudioCacheLoaderReceiver to choose between merging and
			// replacing, and is expected to come back on the loader's broadcasts.
			loaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.MERGE_AND_DELETE", true);

			startService(loaderIntent);
		}
	}

	/**
	 * Both checks fall back to false once onDestroy has cleared the live cache.
	 */
	public final boolean isLoaded(String filename) {
		return cache != null && cache.contains(filename);
	}

	public final boolean isInCache(String url) {
		return (cache != null && cache.isCached(url));
	}

	/**
	 * Returns the stored path for the URI from the live map, or an empty string when there is no
	 * live map.
	 */
	public final String getCachePath(String url) {
		if(cache != null)
			return cache.getPath(url);

		return "";
	}

	/**
	 * Returns the path of the named file in the cache directory.
	 */
	public final String getFilePath(String fileName) {
		// The name is joined to the live map's directory; an empty string comes back when there is
		// no live map.
		if(cache != null)
			return new File(cache.getDirectory(), fileName).getPath();

		return "";
	}

	public final CacheItem getCacheItem(String url) {
		if(cache != null)
			return cache.getItem(url);

		return CacheItem.empty();
	}

	/**
	 * Queues a download with no overwrite and no autoplay; it has the same result as download().
	 */
	public final boolean enqueue(String fromUri) {
		return download(fromUri, false, false, null);
  }

  /**
   * Starts a foreground download of fromUri into the cache directory and returns true when the
   * item is handled: already downloading, already on disk, or handed to FileDownloader. Returns
   * false when there is no live map, the URI is empty or the network is not available. Each
   * download that is started adds one to activeDownloads and keeps the service in the foreground
   * until its end is reported.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
			PendingIntent intentAutoplay) {

		// A URI that is already tracked is not requested twice, and the call counts as success.
		if(isDownloading(fromUri))
			return true;

		// The notification is built before the checks below, because startForeground needs it when
		// the download starts.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

	  if(cache != null
	  && fromUri != null && fromUri.length() > 0) {
	    // if this is an existing file and it's already downloaded and this is not a force-overwrite, skip the re-download
	    if(!overwrite && cache.isCached(fromUri)) {
	      // The stored path is checked on disk, so an entry whose file has gone missing is
	      // downloaded again rather than reported as cached.
	      String path = cache.getPath(fromUri);

	      File file = new File(path);

	      if(file.exists()) {
					cache.setState(fromUri, CacheItem.CacheState.READY);

					Intent fileIntent = new Intent();
	        fileIntent.setAction("com.mivorio.dev739462.app897220.AudioCache.broadcast.ALREADY_IN_CACHE");
	        fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        fileIntent.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", fromUri);
	        fileIntent.putExtra("com.mivorio.dev739462.app897220.extra.TO_PATH", path);

					localBroadcastManager.sendBroadcast(fileIntent);

	        return true;
	      }
	    }

			// Without a network, the item is not queued and its state stays as it was.
			if(!NetworkChecker.isAvailable())
				return false;

	    // QUEUED is set first, so cancelDownload can cancel the item before FileDownloader reports
	    // DOWNLOADING.
	    cache.setState(fromUri, CacheItem.CacheState.QUEUED);

	    // Create path for downloaded file
	    File path = new File(cache.getDirectory());
	    // The cache directory is created if it is missing, so the downloader has somewhere to
	    // write; mkdirs does nothing if it already exists.
	    path.mkdirs();

			// The target path is recorded in the map before the download starts, so getCachePath
			// and the downloader broadcasts agree on where the file goes.
			String toPath = cache.createPath(fromUri);

	    cache.setPath(fromUri, toPath);

	    // Start service for download
	    Intent downloaderIntent = new Intent(this, FileDownloader.class);

	    downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", fromUri);
	    downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.TO_PATH", cache.getPath(fromUri));
	    // Only audio is asked for, and text/html responses are listed as unacceptable below, so
	    // the downloader can reject an error or login page.
	    downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.ACCEPT_HEADER", "audio/*");

			// Autoplay when downloaded
			downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY", autoplay);

			// Filename of the current cache map
			downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUDIO_CACHE_FILENAME", currentFilename);

			// Current system timestamp
      downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.TIMESTAMP", System.currentTimeMillis());

	    if (intentAutoplay != null) {
	      downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUTOPLAY_INTENT", intentAutoplay);
	    }

	    downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.OVERWRITE", overwrite);

	    // Reject HTML responses
	    ArrayList<String> unacceptable = new ArrayList<String>();
	    unacceptable.add("text/html");

	    downloaderIntent.putStringArrayListExtra(
	      "com.mivorio.dev739462.app897220.extra.UNACCEPTABLE_MIME_TYPES",
	      unacceptable);

			// The count goes up before startForeground and before the downloader starts, so a
			// quick end broadcast cannot drop it below the number of running downloads.
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);

	    startService(downloaderIntent);
			// The key is added to the tracked set after the downloader starts; the end handlers
			// use this set to decide whether to decrement the count.
			addDownloading(fromUri);

	    return true;

	  }

		return false;
  }

  /**
   * Sends a CANCEL request to FileDownloader only for items that are QUEUED or DOWNLOADING. The
   * state change and count update happen later, when the downloader's CANCELLED broadcast arrives.
   */
  public final void cancelDownload(String fromUri) {
		if(cache != null
		&& fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getState(fromUri);
			if(state == CacheItem.CacheState.QUEUED
			|| state == CacheItem.CacheState.DOWNLOADING) {

				Intent downloaderIntent = new Intent(
						"com.mivorio.dev739462.app897220.FileDownloader.action.CANCEL",
            null,
            getApplicationContext(), FileDownloader.class);

				downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.FROM_URI", fromUri);
        downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.TIMESTAMP", System.currentTimeMillis());
				downloaderIntent.putExtra("com.mivorio.dev739462.app897220.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(downloaderIntent);
			}
		}
  }

  /**
   * Removes the downloaded file of a cached item and marks it not downloaded and READY. Returns
   * false only when there is no live map, the URI is empty or the item is not cached. Returns true
   * otherwise, even though a deletion runs asynchronously and reports its own result by broadcast.
   */
  public final boolean deleteCachedFile(final String fromUri) {
	  // Return false if the item can't be deleted from the cache
    if(cache == null
		|| fromUri == null || fromUri.length() <= 0
		|| !cache.isCached(fromUri))
      return false;

    final String fileName = cache.getPath(fromUri);
    // An item without a stored path has no file to delete, so it counts as done and its state is
    // left as it is.
    if(fileName == null || fileName.length() <= 0)
      return true;

    File file = new File(fileName);

    // The file is deleted by FileDeleteTask; the map is updated and DELETED broadcast only if the
    // deletion succeeds, otherwise an error is broadcast.
    if(file.exists()) {
      FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.AsyncResponse() {
        @Override
        public void deleteResult(boolean result) {
          if (result) {
            cache.setDownloaded(fromUri, false);
            cache.setState(fromUri, CacheItem.CacheState.READY);

            // Broadcast deleted
            broadcastDeleted(fromUri, fileName);
            return;
          }

          broadcastFileError(fromUri,
              getString(R.string.unable_to_delete_file, fileName));
        }
      });
      deleteTask.execute(fileName);
    }
    else {
      // The file is already gone, so only the map is corrected; no DELETED broadcast is sent in
      // this case.
      cache.setDownloaded(fromUri, false);
      cache.setState(fromUri, CacheItem.CacheState.READY);
    }

    return true;
  }

	//endregion

}
