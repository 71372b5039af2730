package com.ixdevo.Platnumz;

/**
 * One entry of an AudioCacheMap: where its file is, whether the file is there, and how its
 * download goes.
 */
public class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    /**
     * New and unknown items read as READY, not cached, with path "".
     */
    CacheState state = CacheState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
