package com.ixdevo.Platnumz;

/**
 * The audio cache as an AudioRequest drives it.
 */
public interface CacheController {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * @return True if the item is in the cache or is queued now; false if it cannot be downloaded.
     */
    boolean queueDownload(String key);

    /**
     * The local path for a key; AudioRequest reads it on READY or DOWNLOADED.
     */
    String getFilePath(String key);

    /**
     * Set the callback that hears of every state change, or <em>null</em> to remove it.
     */
    void setListener(StatusCallback listener);
}
