package com.ixdevo.Platnumz;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file: the cache of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file, else a new one) marks KEY as cached at PATH and is
 * written back to its file. SAVED carries the request's autoplay extras back to
 * AudioCacheService; ERROR tells that the write failed.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ixdevo.Platnumz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // Same foreground notification as AudioCacheSaver.
        AudioCacheSaver.startForeground(this);
        final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixdevo.Platnumz.extra.KEY");
        final String path = intent.getStringExtra("com.ixdevo.Platnumz.extra.PATH");
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes out with both SAVED and ERROR.
        broadcast.putExtra("com.ixdevo.Platnumz.extra.KEY", key);
        try {
            // The registered cache is preferred, so the map in memory and the file agree after the
            // save.
            AudioCacheMap cache = AudioCacheService.getCache(name);
            if (cache == null) {
                try {
                    // A missing file starts a new map. Any other read failure goes to the outer
                    // catch and ends in ERROR.
                    cache = AudioCacheLoader.load(this, name);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            // Both calls add the key if the map lacks it.
            cache.setPath(key, path);
            cache.setCached(key, true);
            // The whole map is written over the file, not only this key.
            AudioCacheSaver.save(this, name, cache);
            broadcast.setAction("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.ixdevo.Platnumz.extra.PATH", path);
            broadcast.putExtra("com.ixdevo.Platnumz.extra.AUTOPLAY", intent.getBooleanExtra("com.ixdevo.Platnumz.extra.AUTOPLAY", false));
            // Null when the request carried no AUTOPLAY_INTENT.
            broadcast.putExtra("com.ixdevo.Platnumz.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.ixdevo.Platnumz.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.ixdevo.Platnumz.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
