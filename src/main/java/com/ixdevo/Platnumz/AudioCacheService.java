/*
 * Keeps an in-memory audio cache map for the current cache file name and runs background work on
 * it. download() starts FileDownloader services, while startSaver and startLoader start
 * AudioCacheSaver and AudioCacheLoader. Their results come back as local broadcasts to four inner
 * receivers, which update the map and send AudioCache.broadcast.* intents of their own. A
 * process-wide static registry maps cache file names to AudioCacheMap objects, so a map can be
 * found by name through getCache. currentFileName tags each download with its owning cache,
 * savingFileName and loadingFileName block a second save or load of the same name,
 * pendingDownloads and activeDownloadCount keep the foreground notice up while downloads run, and
 * lastUpdateTime against lastSaveTime decides whether a save is due. onCreate must run before any
 * broadcast, because it sets broadcastManager and registers the receivers.
 */
package com.ixdevo.Platnumz;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service that acts as the CacheController. Public methods work on whichever
 * map is in the cache field at the time of the call, and that field changes when switchCache runs
 * or when a merge-and-delete load arrives.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Static, so it is shared by every instance in the process. It stays null until the first
     * registerCache call with a non-empty key, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCacheRegistry;
    /**
     * Assigned only in onCreate. Every broadcast helper and receiver registration uses it, so none
     * of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The name under which the current map is loaded and saved. download() stamps it on each
     * request, and FileDownloaderReceiver compares the stamp with it to decide whether a result
     * belongs to this map. SAVE_CACHE and LOAD_CACHE fall back to it when no name is given.
     */
    String currentFileName = "";
    /**
     * Millisecond timestamps, both 0 at start, so nothing counts as changed until a status change
     * or load sets lastUpdateTime. lastSaveTime is set only when a SAVED result matches
     * savingFileName.
     */
    private long lastSaveTime, lastUpdateTime;
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so the start notice and later progress updates share one
     * builder and its settings.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download started by download() and lowered by the receivers when a download
     * ends. It is clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloadCount;
    /**
     * Keys of downloads in flight. It is created lazily, and each receiver sets it back to null
     * once it is emptied, so code must always null-check it, as isPendingDownload does.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress. startSaver refuses to start a second save for the same name,
     * and a SAVED, CANCELLED or ERROR result for this name resets it to "".
     */
    private String savingFileName;
    /**
     * Name of the load in progress, guarding startLoader the same way. The loader receiver resets
     * it to "" when the load for this name finishes, is cancelled or fails.
     */
    private String loadingFileName;
    /**
     * When non-empty, any outcome of the tracked save starts a loader for this name. Starting or
     * finishing that load clears it again.
     */
    private String pendingLoadName = "";
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Passed to every AudioCacheMap this service creates or adopts. It turns the map's delete
     * outcome into a DELETED broadcast, or into an ERROR broadcast with a localized message that
     * names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteFinished(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteCallback above is already set here.
     * statusCallback below is still null at this point, which is why onCreate and switchCache
     * attach it separately.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Set on every map the service adopts. Each status change marks the cache as changed, is
     * rebroadcast locally and is then passed to the optional listener.
     */
    private CacheController.StatusCallback statusCallback = new CacheController.StatusCallback() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            // Stamping the time first makes every status change count as an edit. With
            // lastUpdateTime newer than lastSaveTime, the next saveIfChanged starts a saver.
            lastUpdateTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum constant name, so renaming a CacheState constant
            // changes what receivers of STATUS_CHANGE see.
            intent.putExtra("com.ixdevo.Platnumz.extra.STATUS", status.name());
            intent.putExtra("com.ixdevo.Platnumz.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // Forward the status change to the listener, if any.
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Holds a single listener. setListener replaces the previous one rather than adding to it.
     */
    private CacheController.StatusCallback listener;

    /**
     * Set the callback that hears of every status change, or <em>null</em> to remove it.
     *
     * @param listener The callback.
     */
    @Override
    public final void setListener(final CacheController.StatusCallback listener) {
        this.listener = listener;
    }

    /**
     * Register an AudioCache under the given key, or unregister it
     * when the cache is <em>null</em>.
     *
     * @param key   The cache file name.
     * @param cache The AudioCache.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        // A null or empty key is ignored without error. For any other key, put replaces a map
        // already registered under that name.
        if ((key != null) && (key.length() > 0)) {
            if (audioCacheRegistry == null) {
                audioCacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheRegistry != null) {
                if (cache != null) {
                    audioCacheRegistry.put(key, cache);
                } else {
                    audioCacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Check whether the given cache file name was marked as not found.
     *
     * @param key The key.
     * @return True if the key was marked, false otherwise.
     */
    static boolean hasNotFoundMarker(final Context context, String key) {
        // The preference file name and the "notfound_" prefix must match markNotFound, or the
        // markers it writes are never seen here. key must be non-null, as length() is called on
        // it, and an empty key returns false without reading preferences.
        final String prefsName = "AudioCacheService";
        boolean found = false;
        if (key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (prefs != null) {
                found = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return found;
    }

    /**
     * Saves the current map under currentFileName only if it changed since the last recorded save.
     * With an empty currentFileName, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Start an AudioCacheSaver.
     *
     * @param key   The cache file name to save to.
     * @param cache The AudioCache object.
     */
    private void startSaver(final String key, final AudioCacheMap cache) {
        // A save for a name that is already saving is dropped. Starting a save for a different
        // name replaces savingFileName, so from then on AudioCacheSaverReceiver only acts on
        // results for the newer name.
        if ((key != null) && (key.length() > 0) && (cache != null) && !key.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the same name that goes into the FILENAME extra, so it
            // is reachable through getCache by that name once the saver starts.
            AudioCacheService.registerCache(key, cache);
            intent.putExtra("com.ixdevo.Platnumz.extra.FILENAME", key);
            savingFileName = key;
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService on older versions.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Get the cache registered for the given key.
     *
     * @param key The key.
     * @return An AudioCache, or <em>null</em> if there is no cache registered for the key.
     */
    public static AudioCacheMap getCache(final String key) {
        // Returns null for a null or empty key, or when nothing has been registered yet.
        AudioCacheMap cache = null;
        if ((key != null) && (key.length() > 0)) {
            if (audioCacheRegistry != null) {
                cache = audioCacheRegistry.get(key);
            }
        }
        return cache;
    }

    /**
     * Mark the given key as a name that has not been found.
     *
     * @param key The key.
     */
    private static void markNotFound(final Context context, final String key) {
        // A null or empty key writes nothing. apply() updates the in-memory preferences at once
        // and writes to disk later, so hasNotFoundMarker sees the marker straight away.
        if ((key != null) && (key.length() > 0)) {
            final String prefsName = "AudioCacheService";
            final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if ((prefs != null)) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so equal stamps count as saved. For example, an update at 1000 ms and a
     * save at 1000 ms give false, while an update at 1001 ms gives true.
     */
    private boolean hasChangedSinceSave() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate, or on Android O and
     * later the notice has no channel. Ongoing and alert-once settings keep repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates. A key added by download() and again by the DOWNLOADING
     * broadcast is stored once, so one removal clears it.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    // -----------------------------------
    // Internal Broadcasts
    // -----------------------------------

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.Platnumz.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the current cache under the given name.
     *
     * @param name The cache file name.
     */
    final void saveCache(final String name) {
        // Always saves the current map, whatever name is given. startSaver drops the call for an
        // empty name or one already being saved.
        startSaver(name, cache);
    }

    /**
     * Set the download progress of a cache item by key (name).
     *
     * @param key      The key.
     * @param progress The progress.
     */
    public final void setProgress(final String key, final int progress) {
        // Does nothing once onDestroy has set cache to null.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Set the state of a cache item by key (name).
     *
     * @param key   The key.
     * @param state The state.
     */
    public final void setState(final String key, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    /**
     * Broadcast an item downloaded message.
     *
     * @param key  The cache item key.
     * @param path The path of the downloaded file, or <em>null</em>.
     */
    final void broadcastDownloaded(final String key, final String path) {
        // The key goes in FROM_URI because item keys are the download URLs. path may be null when
        // the source broadcast carried no TO_PATH.
        final Intent intent = new Intent();
        intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.Platnumz.extra.FROM_URI", key);
        intent.putExtra("com.ixdevo.Platnumz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Dynamically switch a cache.
     *
     * @param name  The file name for the cache.
     * @param merge True to merge the current cache into the registered one.
     */
    final void switchCache(final String name, final boolean merge) {
        // Either adopts a map already registered under name, optionally merging the current one
        // into it, or creates an empty map for name and starts a loader for it. In both cases the
        // service's callbacks are attached to the map it ends up with.
        AudioCacheMap cache = getCache(name);
        if (cache == null) {
            // No cache registered under this name: create a new one and load it.
            this.cache = new AudioCacheMap(deleteCallback);
            // The callback is attached before registering and loading, so status changes on the
            // new map are reported from the start.
            this.cache.statusCallback = statusCallback;
            AudioCacheService.registerCache(name, this.cache);
            // startLoader skips the call when name already equals loadingFileName. When
            // switchCache is reached from the loader's own LOADED result, no second load starts
            // and the new map stays empty.
            startLoader(name);
        } else {
            // There was a cache in memory with the given name, so switch to it.
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            // The merge only runs when asked for and when the two are different objects, so a map
            // is never merged into itself.
            if (merge && (this.cache != null) && (cache != this.cache)) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // Set last, in both branches. Downloads started after this are stamped with the new name,
        // and results still stamped with the old name go to AudioCacheUpdater.
        currentFileName = name;
    }

    /**
     * Returns true when the key is already pending, already on disk, or newly queued. It returns
     * false when there is no map, the key is null or empty, or there is no network. Example: with
     * overwrite false and a tracked key whose file exists, the item becomes READY,
     * ALREADY_IN_CACHE is sent and true is returned without downloading.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // First, check if the key is already pending download - ignore it if so.
        if (isPendingDownload(key)) return true;  // true because this is not an error

        if ((cache != null) && (key != null) && (key.length() > 0)) {
            // Only attempt to download if:
            // - overwrite is specified, OR
            // - the cache is not tracking the file, OR
            // - the file doesn't already exist
            File file;
            // With overwrite set or the key not marked cached, the disk check is skipped and the
            // download is queued.
            if (overwrite || !cache.isCached(key)) {
                // doNothing
            } else {
                String path = cache.getPath(key);
                file = new File(path);
                // A key marked cached whose file has gone missing falls through here and is
                // downloaded again.
                if (file.exists()) {
                    cache.setState(key, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.ixdevo.Platnumz.extra.FROM_URI", key);
                    intent.putExtra("com.ixdevo.Platnumz.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;  // true because the file is in the cache
                }
            }
            // Queue the download.
            if (NetworkChecker.isConnected()) {
                // Set to QUEUED before the request goes out; the DOWNLOADING, DOWNLOADED,
                // CANCELLED and ERROR results then move it on.
                cache.setState(key, CacheItem.CacheState.QUEUED);
                // download the file using a FileDownloader
                file = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists, which is why its result
                // is not needed.
                file.mkdirs();
                // The new path is stored before the intent is built, so TO_PATH below reads back
                // exactly what the map records.
                final String absPath = cache.createPath(key);
                cache.setPath(key, absPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixdevo.Platnumz.extra.FROM_URI", key);
                intent.putExtra("com.ixdevo.Platnumz.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.ixdevo.Platnumz.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixdevo.Platnumz.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this stamp with currentFileName when the result
                // arrives. That is how a download finished after a cache switch is handed to
                // AudioCacheUpdater instead of the wrong map.
                intent.putExtra("com.ixdevo.Platnumz.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixdevo.Platnumz.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixdevo.Platnumz.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixdevo.Platnumz.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixdevo.Platnumz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Only a started download raises the count and shows the foreground notice. The
                // count falls back through the receivers, and stopForeground runs when it reaches
                // zero.
                Notification notification = createNotificationBuilder().setContentText("").build();
                // The count is raised before startForeground, so any end result that lowers it
                // finds a matching increment. Progress updates post under the same notification id
                // and replace this notice.
                ++activeDownloadCount;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Start an AudioCacheLoader.
     *
     * @param key The cache file name to load.
     */
    final void startLoader(final String key) {
        // A load for the name already loading is dropped, and the same rule applies to a null or
        // empty name.
        if ((key != null) && (key.length() > 0) && !key.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixdevo.Platnumz.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            // A pending load for this name is met by starting it now, so the saver receiver will
            // not start it again.
            if (key.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.Platnumz.extra.FROM_URI", key);
        intent.putExtra("com.ixdevo.Platnumz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only sets the item's cached flag to the given value. No broadcast is sent here.
     */
    public final void markMerged(String key, boolean merged) {
        if (cache != null) {
            cache.setCached(key, merged);
        }
    }

    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.Platnumz.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixdevo.Platnumz.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Check if a download is still pending.
     *
     * @param key The URL, which is also the cache item key.
     *
     * @return True if the key is contained in the pendingDownloads set.
     */
    final boolean isPendingDownload(final String key) {
        // Null-safe for both the set and the key, so the receivers call it without their own
        // checks.
        return ((pendingDownloads != null) &&
                (key != null) && pendingDownloads.contains(key));
    }

    /**
     * Queue a download for the given key, without overwriting and without autoplay.
     *
     * @param key The item key.
     * @return True if the item is in the cache or is queued now; false
     * if the item cannot be downloaded.
     */
    public final boolean queueDownload(final String key) {
        // Its result is download()'s result. That means true also covers a key that was already
        // pending.
        return download(key, false, false, null);
    }

    /**
     * Delete the cached item by key.
     *
     * @param key The cache item key.
     * @return True if success, false if failure.
     */
    public final boolean deleteCache(final String key) {
        // Returns true whenever the map marks the key as cached, and false otherwise. With an
        // empty path nothing changes. With a missing file the tracking is cleared at once. With an
        // existing file the deletion runs in the background.
        if ((cache != null) && (key != null) && (key.length() > 0) && cache.isCached(key)) {
            // cache tracks the file, so try to delete it
            final String path = cache.getPath(key);
            if ((path != null) && (path.length() > 0)) {
                // cache contains a path name, so a file delete is okay
                final File file = new File(path);
                if (file.exists()) {
                    // The file is removed on a background task, so true means only that the
                    // deletion started. The outcome is reported as a DELETED or ERROR broadcast.
                    // The cache that tracks the file is kept, as the service may switch or drop its
                    // cache before the task ends.
                    final AudioCacheMap deletingCache = cache;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onFinished(boolean success) {
                            if (success) {
                                // File deleted, remove from the cache
                                deletingCache.setCached(key, false);
                                // After deletion the item is left untracked in the READY state,
                                // the same end state as when the file was already gone.
                                deletingCache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                // File didn't get deleted; show an error, caller may try again.
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so only the tracking is cleared, at once, and no
                // DELETED broadcast is sent.
                cache.setCached(key, false);
                cache.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Get the item from the cache by key.
     *
     * @param key The key (the item URL string)
     * @return A CacheItem.
     */
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() instead of null when there is no map.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Check if the given key is being tracked by the cache.
     *
     * @param key The key.
     * @return True if the key is in the cache.
     */
    public final boolean isTracked(final String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * Check if the key object is cached.
     *
     * @param key The key (the item URL string).
     * @return True if cached, false otherwise.
     */
    public final boolean isCached(final String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Get the path of the cache item.
     *
     * @param key The cache key - the URL of the file.
     * @return The path from the cache, or an empty string if there is no cache.
     */
    public final String getFilePath(final String key) {
        // Returns "" instead of null when there is no map.
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Broadcast a loaded message.
     *
     * @param name The cache name that was loaded.
     */
    final void broadcastLoaded(final String name) {
        final Intent intent = new Intent();
        intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.Platnumz.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancellation message.
     *
     * @param name The cache name for which cache operation was cancelled.
     */
    final void broadcastCancelled(final String name) {
        final Intent intent = new Intent();
        intent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdevo.Platnumz.extra.FILENAME", name);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker gets its context before any download can call isConnected.
        NetworkChecker.setContext(this);
        // The static directory is set before any map is used. download() creates the "audio"
        // folder under the app's private files directory through cache.getDirectory().
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio"));
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance with no lights, vibration, badge or lockscreen content keeps the
            // download notice quiet. The id must match createNotificationBuilder.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The field initializer normally already made a map. It is only replaced when missing or
        // when it is the shared EMPTY instance, so callbacks are never attached to EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // The field initializer could not attach this callback because statusCallback was still
        // null then. Until this line, changes on the map are not reported.
        cache.statusCallback = statusCallback;

        // Each receiver is registered only when its field is null, so the four registrations
        // happen once per service lifetime, and onDestroy undoes them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.Platnumz.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixdevo.Platnumz.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixdevo.Platnumz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixdevo.Platnumz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.Platnumz.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.Platnumz.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixdevo.Platnumz.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.Platnumz.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The guard starts at "" so the first startSaver call for any real name goes
                // through.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result can touch the map while it is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after saverReceiver is gone, so the result of this last save is not seen here and
        // lastSaveTime is not updated.
        saveIfChanged(); // save the cache if it changed
        if (cache != null) {
            // Callbacks are cleared because the map can outlive the service in the static
            // registry.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        // With cache null, the public accessors return their empty defaults instead of touching a
        // map.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it. START only makes
        // sure the service is created, and SET_ITEM does nothing.
        String action = intent.getAction();
        if (!action.equals("com.ixdevo.Platnumz.AudioCache.action.START")) {
            if (action.equals("com.ixdevo.Platnumz.AudioCache.action.SAVE_CACHE")) {
                String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                // An empty FILENAME falls back to currentFileName. If both are empty, startSaver
                // ignores the request.
                if (((key == null) || (key.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    key = currentFileName;
                }
                boolean onlyWhenChanged = intent.getBooleanExtra("com.ixdevo.Platnumz.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED true, the save runs only when something changed since the
                // last save. With it false or absent, the save always starts.
                if (!onlyWhenChanged || hasChangedSinceSave()) {
                    saveCache(key);
                }
            } else if (action.equals("com.ixdevo.Platnumz.AudioCache.action.LOAD_CACHE")) {
                String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                if (((key == null) || (key.length() == 0)) && (currentFileName != null) && ((currentFileName.length() > 0))) {
                    key = currentFileName;
                }
                startLoader(key);
            } else if (action.equals("com.ixdevo.Platnumz.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.ixdevo.Platnumz.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.ixdevo.Platnumz.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.ixdevo.Platnumz.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixdevo.Platnumz.extra.AUTOPLAY_INTENT");
                // The result of download() is not used. Failures such as being offline produce no
                // broadcast on this path.
                download(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.ixdevo.Platnumz.AudioCache.action.DELETE")) {
                String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
                deleteCache(key);
            }
        }
        // START_NOT_STICKY also means the system never restarts the service with a null intent.
        return START_NOT_STICKY; // If killed, the service is not restarted.
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to rebind
        return true;
    }

    /**
     * Acts only on results for savingFileName and ignores results for any other name. Each of the
     * three outcomes clears the guard and then starts a deferred load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Receives the AudioCacheSaver results and rebroadcasts them
        // on the local broadcast manager.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixdevo.Platnumz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                if ((name != null) && name.equals(savingFileName)) {
                    // The file for which a save was initiated has been saved
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.ixdevo.Platnumz.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(newIntent);
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        // startLoader already clears pendingLoadName when it matches; the reset
                        // below also covers a load that startLoader dropped because that name was
                        // already loading.
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.ixdevo.Platnumz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                if ((name != null) && name.equals(savingFileName)) {
                    // The save that was initiated has been cancelled
                    broadcastCancelled(name);
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.ixdevo.Platnumz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                if ((name != null) && name.equals(savingFileName)) {
                    // The save that was initiated has failed
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0)) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A plain load finishes loading the current
     * cache. A MERGE_AND_DELETE load takes in an older cache file, which is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                if ((name != null) && (name.length() > 0)) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.Platnumz.extra.MERGE_AND_DELETE", false);
                    // Merge mode: the map registered under the old name takes in the current map,
                    // becomes current, and is registered under currentFileName. Its file is then
                    // deleted, marked not found and dropped from the registry. Example: with old
                    // name "a" and current name "b", the map for "a" ends up registered as "b" and
                    // "a" is gone.
                    if (mergeAndDelete) {
                        boolean ok = false;
                        final String oldFileName = name; // use transient cache name
                        // The current cache itself is never merged and deleted. Without this check
                        // its own file would be deleted.
                        if ((oldFileName != null) && (oldFileName.length() > 0) && !oldFileName.equals(currentFileName)) {
                            AudioCacheMap oldCache = AudioCacheService.getCache(oldFileName);
                            if (oldCache != null) {
                                if (oldCache != null) {
                                    oldCache.deleteCallback = deleteCallback;
                                    oldCache.statusCallback = statusCallback;
                                    if ((oldCache != cache) && (cache != null)) {
                                        oldCache.merge(cache);
                                    }
                                    cache = oldCache;
                                    AudioCacheService.registerCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, so cache file names are plain names without
                                // separators.
                                final File oldFile = getFileStreamPath(oldFileName);
                                final String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onFinished(boolean success) { // We don't really care if the old file could not be deleted
                                        }
                                    }).execute(oldPath);
                                }
                                // Marked so that hasNotFoundMarker reports the old name from now
                                // on.
                                markNotFound(AudioCacheService.this, oldFileName);
                                if (audioCacheRegistry != null) {
                                    audioCacheRegistry.remove(oldFileName);
                                }
                                ok = true;
                            }
                        }
                        if (ok) {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it under currentFileName. LOADED is broadcast only when a merge
                            // really happened.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else {
                        // Simple freshly loaded cache; was it the current cache?
                        if (name.equals(currentFileName)) {
                            switchCache(name, true);
                            if (name.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is tracking is reported as cancelled.
                final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                if ((name != null) && name.equals(loadingFileName)) {
                    // The file for which a load was initiated was cancelled
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            } else if ("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                // In merge mode a missing old file is only marked, and no error is broadcast.
                // markNotFound ignores a null name.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.Platnumz.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if ((name != null) && name.equals(loadingFileName)) {
                        // The file for which a load was initiated could not be found; the load is cancelled
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.Platnumz.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are ignored entirely.
                if (!mergeAndDelete) {
                    if ((name != null) && name.equals(loadingFileName)) {
                        // The file for which a load was initiated had an error while loading; the load is cancelled
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. FileDownloaderReceiver starts those for downloads stamped
     * with a cache name other than the current one. The map here is not updated, because the item
     * belongs to another cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.ixdevo.Platnumz.extra.PATH");
                    if (intent.getBooleanExtra("com.ixdevo.Platnumz.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixdevo.Platnumz.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled autoplay PendingIntent is ignored, because the file
                                // is already downloaded.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // isPendingDownload() checks pendingDownloads != null
                    if (!isPendingDownload(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with a count of 1 this reaches 0, the cache is saved if it
                        // changed, and stopForeground(true) removes the notice.
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.KEY");
                // Cancel and error results affect only keys still pending here, and no local
                // broadcast is sent for them.
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. willUpdateService is true when the download was stamped with
     * the current cache name. Every branch acts only when that is true or when the current map
     * tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.ixdevo.Platnumz.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME makes this false, so such results reach the map only
            // through cache.contains(key).
            final boolean willUpdateService = (filename != null) && filename.equals(currentFileName);
            if ("com.ixdevo.Platnumz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                        (willUpdateService || cache.contains(key))) {
                    final String path = intent.getStringExtra("com.ixdevo.Platnumz.extra.TO_PATH");
                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Only this cache's own download is marked pending; a pending key lowers the
                    // active-download count when it ends.
                    if (willUpdateService) {
                        // Only this cache's own download is added to the pending set. Its end then
                        // lowers the active-download count.
                        addPendingDownload(key);
                    }
                    // Broadcast the downloading local notice
                    final Intent newIntent = new Intent();
                    newIntent.setAction("com.ixdevo.Platnumz.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.ixdevo.Platnumz.extra.FROM_URI", key);
                    newIntent.putExtra("com.ixdevo.Platnumz.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            // Starts a separate if-chain. Each intent has one action, so only one branch runs.
            if ("com.ixdevo.Platnumz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    boolean willDecActiveDownloads = false;
                    if (willUpdateService || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.ixdevo.Platnumz.extra.TO_PATH");
                        // Marked cached before the state changes to DOWNLOADED, so listeners that
                        // react to the state already see the item as cached.
                        cache.setCached(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ixdevo.Platnumz.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixdevo.Platnumz.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // If the AutoPlay intent is cancelled, ignore it;
                                    // the files themselves have been downloaded.
                                }
                            }
                        }
                        // Example: a download starts under cache "a", the service switches to "b",
                        // and the result arrives stamped "a". willUpdateService is false, but the
                        // key is still pending, so the count is lowered here if "b" tracks the
                        // key.
                        if (willUpdateService || isPendingDownload(key)) {
                            // isPendingDownload() checks pendingDownloads != null
                            willDecActiveDownloads = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (willDecActiveDownloads) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Results stamped with another cache name go to AudioCacheUpdater with all
                    // original extras. If the current map also tracked the key, the pending entry
                    // is already gone, so that updater's SAVED result only broadcasts DOWNLOADED
                    // and does not lower the count again.
                    if (!willUpdateService) {
                        // Let an AudioCacheUpdater record the download in the cache it belongs to.
                        final String path = intent.getStringExtra("com.ixdevo.Platnumz.extra.TO_PATH");
                        // All three values must be non-empty. Without them the updater is not
                        // started and the download is never recorded in its own cache.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent serviceUpdateIntent = new Intent("com.ixdevo.Platnumz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceUpdateIntent.putExtras(intent.getExtras());
                            }
                            serviceUpdateIntent.putExtra("com.ixdevo.Platnumz.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceUpdateIntent.putExtra("com.ixdevo.Platnumz.extra.KEY", key);
                            serviceUpdateIntent.putExtra("com.ixdevo.Platnumz.extra.PATH", path);
                            // Started as a foreground service through ContextCompat, like the
                            // saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceUpdateIntent);
                        }
                    }
                }
            } else if ("com.ixdevo.Platnumz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // PROGRESS updates the notice only. The item's state in the map does not change
                // here.
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                        (willUpdateService || cache.contains(key))) {
                    final long progressBytes = intent.getLongExtra("com.ixdevo.Platnumz.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.ixdevo.Platnumz.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.ixdevo.Platnumz.extra.TO_PATH");
                    String displayPath = "";
                    if (path != null) {
                        // The notice shows only the text after the last '/' or, failing that, the
                        // last '\'. Example: "/files/audio/a.mp3" becomes "a.mp3", and a path with
                        // neither separator is shown whole.
                        final char fileSeparator = '/';
                        int index = path.lastIndexOf(fileSeparator);
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            displayPath = path.substring(index + 1);
                        } else {
                            displayPath = path;
                        }
                    }
                    NotificationCompat.Builder builder = createNotificationBuilder();
                    Notification notification = builder.setContentText(displayPath).
                            setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notice instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixdevo.Platnumz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                        (willUpdateService || cache.contains(key))) {
                    cache.setState(key, CacheItem.CacheState.CANCELLED);
                    boolean willDecActiveDownloads = false;
                    // A result stamped with the current cache lowers the count even when the key
                    // is no longer pending. A result stamped with another cache lowers it only
                    // while the key is pending here.
                    if (willUpdateService || isPendingDownload(key)) {
                        willDecActiveDownloads = true;
                    }
                    if (willDecActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixdevo.Platnumz.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) &&
                        (willUpdateService || cache.contains(key))) {
                    cache.setState(key, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.ixdevo.Platnumz.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on with the key when there is one.
                    // Otherwise the generic ERROR is sent with an empty FILE.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean willDecActiveDownloads = false;
                    if (willUpdateService || isPendingDownload(key)) {
                        willDecActiveDownloads = true;
                    }
                    if (willDecActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
