package com.ixdevo.Platnumz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it under that name, then
 * broadcasts LOADED; FILE_NOT_FOUND when the file is missing, ERROR when it cannot be read. In
 * merge-and-delete mode a name marked as not found is not read again.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // One name is both the file that is read and the key the cache is registered under.
        final String name = intent.getStringExtra("com.ixdevo.Platnumz.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.ixdevo.Platnumz.extra.MERGE_AND_DELETE", false);
        String result;
        // A marked name skips the read and is reported as a missing file would be.
        if (mergeAndDelete && AudioCacheService.hasNotFoundMarker(this, name)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registered only after the whole file is read; a read that throws registers
                // nothing.
                AudioCacheService.registerCache(name, load(this, name));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.ixdevo.Platnumz.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdevo.Platnumz.extra.FILENAME", name);
        // MERGE_AND_DELETE is echoed so the receiver knows which mode it asked for.
        broadcast.putExtra("com.ixdevo.Platnumz.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(final Context context, final String name) throws IOException {
        // With no delete callback, deletions caused by merging into this map are not reported.
        final AudioCacheMap cache = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
            cache.read(in);
        }
        return cache;
    }
}
