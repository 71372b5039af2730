package com.ixdevo.Platnumz;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each key, the URL of a track, to its CacheItem. The files live in one
 * app-private directory, which AudioCacheService.onCreate sets.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteFinished(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Shared by every map, so all cache files go into this one directory.
     */
    private static String directory = "";

    /**
     * ConcurrentHashMap rejects null keys, so the setters throw NullPointerException on a null
     * key; find keeps lookups clear of it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    DeleteCallback deleteCallback;
    CacheController.StatusCallback statusCallback;

    AudioCacheMap(final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(final File dir) {
        directory = dir.getAbsolutePath();
    }

    String getDirectory() {
        return directory;
    }

    private CacheItem find(final String key) {
        return (key != null) ? items.get(key) : null;
    }

    private CacheItem item(final String key) {
        // computeIfAbsent is atomic, so two setters on a new key share one CacheItem.
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    boolean contains(final String key) {
        return find(key) != null;
    }

    boolean isCached(final String key) {
        final CacheItem item = find(key);
        return (item != null) && item.cached;
    }

    /**
     * An unknown key gives "" rather than null.
     */
    String getPath(final String key) {
        final CacheItem item = find(key);
        return (item != null) ? item.path : "";
    }

    CacheItem getItem(final String key) {
        final CacheItem item = find(key);
        // For an unknown key a fresh item is returned, and changes to it are not stored.
        return (item != null) ? item : CacheItem.empty();
    }

    void setPath(final String key, final String path) {
        item(key).path = path;
    }

    void setCached(final String key, final boolean cached) {
        item(key).cached = cached;
    }

    void setProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    void setState(final String key, final CacheItem.CacheState state) {
        item(key).state = state;
        // The callback runs after the state is stored, on the caller's thread.
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, state);
        }
    }

    /**
     * One file in the cache directory per key, named from the key and keeping the URL's extension.
     */
    String createPath(final String key) {
        // A key ending in "/song.mp3" gives "<directory>/<uuid>.mp3". The name-based UUID is the
        // same for the same key, so a track always maps to one file. With no dot in the last
        // segment the name has no extension.
        final String name = Uri.parse(key).getLastPathSegment();
        final int dot = (name != null) ? name.lastIndexOf('.') : -1;
        final String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(directory, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension).getAbsolutePath();
    }

    /**
     * Take the other cache's items that this one lacks. Where both hold a key as cached files at
     * different paths, this one's file is kept and the other's is deleted.
     */
    void merge(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            // putIfAbsent returns null when the key was new; theirs is then shared, not copied.
            final CacheItem mine = items.putIfAbsent(key, theirs);
            // Only two cached files at different paths lead to a deletion; in every other case
            // this map's item stays as it is.
            if ((mine != null) && mine.cached && theirs.cached && !mine.path.equals(theirs.path)) {
                final String path = theirs.path;
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public final void onFinished(boolean success) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleteFinished(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Write the item count, then each key, path and cached flag. The items are copied first, so a
     * change on another thread cannot make the count wrong.
     */
    void write(final DataOutputStream out) throws IOException {
        final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            out.writeUTF(entry.getKey());
            // writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535
            // bytes.
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().cached);
        }
    }

    void read(final DataInputStream in) throws IOException {
        // A count of 0 or less reads nothing. A stream that ends early throws EOFException, with
        // the earlier items already put. A later duplicate key replaces the earlier one.
        for (int count = in.readInt(); count > 0; count--) {
            // State and progress are not stored, so items that are read start as READY with
            // progress 0.
            final CacheItem item = new CacheItem();
            final String key = in.readUTF();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            items.put(key, item);
        }
    }
}
