/*
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, and goes into the
 * foreground before it reads the registered cache. save and startForeground are static so that
 * AudioCacheUpdater reuses them.
 */
package com.ixdevo.Platnumz;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app-private file of that name, then
 * broadcasts SAVED, or ERROR when there is no such cache or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(name);
        // ERROR is the default, so it is sent both when no cache is registered under the name and
        // when the write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                save(this, name, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.ixdevo.Platnumz.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back so that a receiver can tell which cache was saved.
        broadcast.putExtra("com.ixdevo.Platnumz.extra.FILENAME", name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(final Context context, final String name, final AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier file, and try-with-resources closes and flushes the
        // stream even when write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
            cache.write(out);
        }
    }

    /**
     * Android requires a service started with startForegroundService to call startForeground.
     */
    static void startForeground(final Service service) {
        // Every caller uses the same notification id and the "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build());
    }
}
