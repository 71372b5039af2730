/*
 * Checks that AudioCacheService caches persist in app-private files: a saved cache loads into a
 * fresh service, a missing file reports not found, an older file merges into the current cache and
 * is then deleted, and a download queued under one cache name is written to that cache's file
 * after the service moves to another. setUp makes AsyncTask work run inline on the test thread, so
 * each save or load has finished by the next assertion.
 */
package com.ixdevo.Platnumz;

import static com.ixdevo.Platnumz.TestSystem.actions;
import static com.ixdevo.Platnumz.TestSystem.app;
import static com.ixdevo.Platnumz.TestSystem.handle;
import static com.ixdevo.Platnumz.TestSystem.record;
import static com.ixdevo.Platnumz.TestSystem.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCachePersistenceTest {
    private static final String TRACK = "http://localhost:8089/tone-440.wav";
    private static final String OTHER_TRACK = "http://localhost:8089/tone-660.wav";
    private static final String CACHE = "com.ixdevo.Platnumz.AudioCache.broadcast.";
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestSystem.resetBroadcasts();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static Intent loaderIntent(String name) {
        // With MERGE_AND_DELETE set, the loader merges the file into the current cache and removes
        // it, as the second test checks.
        return new Intent(app(), AudioCacheLoader.class).putExtra("com.ixdevo.Platnumz.extra.FILENAME", name)
                .putExtra("com.ixdevo.Platnumz.extra.MERGE_AND_DELETE", true);
    }

    @Test
    public void savedCacheLoadsBackIntoANewService() throws Exception {
        service.switchCache("saved", true);
        runStartedServices(service);
        service.cache.setPath(TRACK, "/music/tone-440.wav");
        service.markMerged(TRACK, true);
        // A queued, undownloaded entry shows that tracked but uncached items also survive the
        // round trip.
        service.setState(OTHER_TRACK, CacheItem.CacheState.QUEUED);
        List<Intent> broadcasts = record(CACHE + "SAVED", CACHE + "LOADED");
        service.onStartCommand(new Intent("com.ixdevo.Platnumz.AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedServices(service);
        assertTrue(app().getFileStreamPath("saved").exists());

        controller.destroy();
        // Cleared so the restarted service runs only its own work.
        shadowOf(app()).clearStartedServices();
        // The registry outlives the first service; dropping its entry forces the restarted one to
        // read the file.
        AudioCacheService.registerCache("saved", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchCache("saved", true);
        runStartedServices(restarted);
        // The recorder spans both services, so the first one's save precedes the second one's
        // load.
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions(broadcasts));
        assertTrue(restarted.isCached(TRACK));
        assertEquals("/music/tone-440.wav", restarted.getFilePath(TRACK));
        assertTrue(restarted.isTracked(OTHER_TRACK));
        assertFalse(restarted.isCached(OTHER_TRACK));
    }

    @Test
    public void missingAndOldCacheFiles() throws Exception {
        List<Intent> broadcasts = record("com.ixdevo.Platnumz.AudioCacheLoader.broadcast.FILE_NOT_FOUND", CACHE + "ERROR", CACHE + "LOADED");
        service.onStartCommand(new Intent("com.ixdevo.Platnumz.AudioCache.action.LOAD_CACHE").putExtra("com.ixdevo.Platnumz.extra.FILENAME", "none"), 0, 1);
        runStartedServices(service);
        // A missing file gives the loader's not-found broadcast, then the cache's error, and no
        // load.
        assertEquals(Arrays.asList("FILE_NOT_FOUND", "ERROR"), actions(broadcasts));

        service.switchCache("current", false);
        service.cache.setPath(TRACK, "/music/tone-440.wav");
        service.markMerged(TRACK, true);
        // A separate map, written straight to a file by the saver, plays the part of a cache left
        // from earlier.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(OTHER_TRACK, "/music/tone-660.wav");
        old.setCached(OTHER_TRACK, true);
        AudioCacheSaver.save(app(), "old", old);
        broadcasts.clear();
        handle(AudioCacheLoader.class, loaderIntent("old"));
        TestSystem.idle();
        assertEquals(Arrays.asList("LOADED"), actions(broadcasts));
        assertTrue(service.isCached(TRACK) && service.isCached(OTHER_TRACK));
        // The merged entry also shows in the registry's copy of the current cache.
        assertTrue(AudioCacheService.getCache("current").isCached(OTHER_TRACK));
        assertFalse(app().getFileStreamPath("old").exists());
        // Loading leaves a not-found marker where the file was.
        assertTrue(AudioCacheService.hasNotFoundMarker(app(), "old"));

        AudioCacheSaver.save(app(), "old", old);
        handle(AudioCacheLoader.class, loaderIntent("old"));
        TestSystem.idle();
        // Index 1, after the earlier LOADED: with the marker present, a fresh file of the same
        // name is reported not found and kept on disk.
        assertEquals("FILE_NOT_FOUND", actions(broadcasts).get(1));
        assertTrue(app().getFileStreamPath("old").exists());
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedInItsFile() throws Exception {
        HttpServer host = TestSystem.startTrackHost();
        try {
            List<Intent> downloaded = record(CACHE + "DOWNLOADED");
            service.switchCache("other", true);
            assertTrue(service.queueDownload(TRACK));
            // The switch comes before any service runs, so the download completes while another
            // cache is current.
            service.switchCache("another", false);
            runStartedServices(service);
            assertEquals(TRACK, downloaded.get(0).getStringExtra("com.ixdevo.Platnumz.extra.FROM_URI"));
            assertTrue(AudioCacheLoader.load(app(), "other").isCached(TRACK));
            // The now current cache never learns of the track.
            assertFalse(service.isTracked(TRACK));
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            host.stop(0);
        }
    }
}
