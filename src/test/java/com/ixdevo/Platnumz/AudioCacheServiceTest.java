/*
 * Exercises AudioCacheService through the binder the app uses: a download from the local test host
 * fills the cache, updates a progress notification, fires the caller's PendingIntent and ends the
 * foreground notice; queueing offline or fetching a non-audio page fails; and merging or deleting
 * removes the file that loses. A listener appends each state change to states, and AsyncTask work
 * runs inline on the test thread.
 */
package com.ixdevo.Platnumz;

import static com.ixdevo.Platnumz.TestSystem.actions;
import static com.ixdevo.Platnumz.TestSystem.app;
import static com.ixdevo.Platnumz.TestSystem.idle;
import static com.ixdevo.Platnumz.TestSystem.record;
import static com.ixdevo.Platnumz.TestSystem.runStartedServices;
import static com.ixdevo.Platnumz.TestSystem.setOnline;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String TRACK = "http://localhost:8089/tone-440.wav";
    private static final String CACHE = "com.ixdevo.Platnumz.AudioCache.broadcast.";
    private HttpServer host;
    private AudioCacheService service;
    /**
     * Filled by the listener in the order states change.
     */
    private final List<CacheItem.CacheState> states = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        TestSystem.resetBroadcasts();
        host = TestSystem.startTrackHost();
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // The app's way in: the binder hands out the service.
        service = ((ServiceBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        // Registered before any test step so no state change is missed.
        service.setListener((key, state) -> states.add(state));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        host.stop(0);
    }

    @Test
    public void downloadFillsTheCacheAndEndsTheForegroundNotice() throws Exception {
        setOnline(true);
        List<Intent> broadcasts = record(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE");
        // Heard after the service's own receiver, so it sees the notice the progress has just set.
        List<Notification> progress = new ArrayList<>();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        TestSystem.register(intent -> progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)),
                "com.ixdevo.Platnumz.FileDownloader.broadcast.PROGRESS");
        // The broadcast the service fires when the download ends; its action is checked at the
        // end.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(service.download(TRACK, false, true, autoplay));
        // The foreground notice is up as soon as download returns, before any service has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices(service);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions(broadcasts));
        assertTrue(service.isCached(TRACK));
        // The cached file must match the stub file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/tone-440.wav").toPath()), Files.readAllBytes(new File(service.getFilePath(TRACK)).toPath()));
        // Exactly three changes for one download, in this order.
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED), states);
        assertFalse(progress.isEmpty());
        assertEquals(2444, progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("autoplay", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // Even with its extra broadcast, the download ends the foreground notice.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // Queueing a cached track still returns true, but only reports it as already in cache and
        // leaves the item READY.
        assertTrue(service.queueDownload(TRACK));
        idle();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions(broadcasts));
        assertEquals(CacheItem.CacheState.READY, service.getItem(TRACK).state);
    }

    @Test
    public void failedDownloadsLeaveNoNoticeAndReportTheirError() throws Exception {
        setOnline(false);
        // Refused offline before any foreground notice is posted.
        assertFalse(service.queueDownload(TRACK));
        assertNull(shadowOf(service).getLastForegroundNotification());

        setOnline(true);
        List<Intent> errors = record(CACHE + "ERROR");
        String page = "http://localhost:8089/page.html";
        // The host answers, so queueing succeeds; the HTML content type fails later, mid download.
        assertTrue(service.queueDownload(page));
        runStartedServices(service);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page));
        // The error broadcast carries both the failing location and the reason.
        assertEquals(page, errors.get(0).getStringExtra("com.ixdevo.Platnumz.extra.FILE"));
        assertEquals("Unacceptable content type text/html", errors.get(0).getStringExtra("com.ixdevo.Platnumz.extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteAndMergeRemoveFiles() throws Exception {
        List<Intent> deleted = record(CACHE + "DELETED");
        File kept = new File(app().getFilesDir(), "kept.wav");
        File other = new File(app().getFilesDir(), "other.wav");
        assertTrue(kept.createNewFile() && other.createNewFile());
        // Both files exist on disk so the test can see which one a merge deletes.
        service.cache.setPath(TRACK, kept.getPath());
        service.markMerged(TRACK, true);

        AudioCacheMap older = new AudioCacheMap(null);
        older.setPath(TRACK, other.getPath());
        older.setCached(TRACK, true);
        // An entry with an empty path, which still becomes tracked after the merge.
        older.setPath("http://localhost:8089/tone-660.wav", "");
        // For TRACK both maps name a file; the service's own kept file wins and the older map's
        // file is deleted, with its path in the DELETED broadcast.
        service.cache.merge(older);
        idle();
        assertTrue(kept.exists());
        assertFalse(other.exists());
        assertEquals(other.getPath(), deleted.get(0).getStringExtra("com.ixdevo.Platnumz.extra.TO_PATH"));
        assertTrue(service.isTracked("http://localhost:8089/tone-660.wav"));

        // Deleting still succeeds offline.
        setOnline(false);
        assertTrue(service.deleteCache(TRACK));
        idle();
        assertFalse(kept.exists());
        assertFalse(service.isCached(TRACK));
        // One DELETED from the merge, one from the delete.
        assertEquals(Arrays.asList("DELETED", "DELETED"), actions(deleted));
    }
}
