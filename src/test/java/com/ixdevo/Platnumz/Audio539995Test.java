/*
 * Drives the Audio539995 activity under Robolectric: a launch expands or loads the track list, a
 * tap plays a track once the cache service has fetched it from the local test host, and a long
 * press shows track details. setUp routes every bind to one AudioCacheService instance, so the
 * activity and the assertions share its cache, and launch() runs the services the activity started
 * before any check.
 */
package com.ixdevo.Platnumz;

import static com.ixdevo.Platnumz.TestSystem.actions;
import static com.ixdevo.Platnumz.TestSystem.app;
import static com.ixdevo.Platnumz.TestSystem.idleUntil;
import static com.ixdevo.Platnumz.TestSystem.record;
import static com.ixdevo.Platnumz.TestSystem.runStartedServices;
import static com.ixdevo.Platnumz.TestSystem.setOnline;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio539995Test {
	/**
	 * Full action names are this prefix plus the short names the assertions compare.
	 */
	private static final String PREFIX = "com.ixdevo.Platnumz.Audio539995.PlaylistManager.broadcast.";
	private final String[] files = app().getResources().getStringArray(R.array.track_files);
	private final String[] titles = app().getResources().getStringArray(R.array.track_titles);
	private AudioCacheService cacheService;
	private HttpServer host;

	@Before
	public void setUp() throws Exception {
		TestSystem.resetBroadcasts();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		host = TestSystem.startTrackHost();
		// The cache registry outlives a test; each test starts with the playlist's cache unregistered.
		AudioCacheService.registerCache("platnumz", null);
		// Binding to the cache service returns this instance's binder rather than creating
		// another.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), cacheService.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		host.stop(0);
	}

	private ActivityController<Audio539995> launch() throws Exception {
		ActivityController<Audio539995> controller = Robolectric.buildActivity(Audio539995.class).setup();
		// The activity only queues service starts; running them here lets playlist work finish
		// before a test asserts.
		runStartedServices(cacheService);
		return controller;
	}

	private static String[] shown(Audio539995 activity) {
		ListView list = activity.findViewById(R.id.tracks);
		String[] shown = new String[list.getAdapter().getCount()];
		for (int i = 0; i < shown.length; i++) {
			// The list's items are the track titles as plain strings.
			shown[i] = (String) list.getAdapter().getItem(i);
		}
		return shown;
	}

	@Test
	public void firstStartExpandsThePlaylistAndTheNextLoadsIt() throws Exception {
		List<Intent> broadcasts = record(PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_LOADED");
		ActivityController<Audio539995> first = launch();
		// A first start has no saved playlist to load, so the list comes from the resource arrays.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), actions(broadcasts));
		assertArrayEquals(titles, shown(first.get()));
		first.pause().stop().destroy();

		broadcasts.clear();
		Audio539995 second = launch().get();
		// The second launch loads what the first left behind and expands nothing.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
		assertArrayEquals(titles, shown(second));
	}

	@Test
	public void tapPlaysTheDownloadedTrackOrTellsWhyNot() throws Exception {
		// Every data source reports a 300 ms duration and no preparation delay, so playback can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
		setOnline(true);
		ListView list = launch().get().findViewById(R.id.tracks);
		list.performItemClick(null, 1, 1);
		// The tap starts the download; running services again brings up the AudioService it
		// triggered.
		AudioService audioService = (AudioService) runStartedServices(cacheService).stream().filter(service -> service instanceof AudioService).findFirst().get();
		// The player must use the cached file path, not the track's remote location.
		assertEquals(DataSource.toDataSource(cacheService.getFilePath(files[1])), shadowOf(audioService.player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(audioService.player).getState());

		setOnline(false);
		list.performItemClick(null, 2, 2);
		assertEquals(app().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		// Offline, the tap only toasts and starts no service.
		assertNull(shadowOf(app()).peekNextStartedService());

		setOnline(true);
		// With the host stopped the fetch fails, and the toast appears once the queued service
		// runs.
		host.stop(0);
		list.performItemClick(null, 0, 0);
		runStartedServices(cacheService);
		assertEquals(app().getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressShowsTheTrackInfo() throws Exception {
		ListView list = launch().get().findViewById(R.id.tracks);
		String path = app().getFilesDir() + "/tone.wav";
		// Nothing is written at this path; the metadata comes from the shadow entries registered
		// for it below.
		cacheService.cache.setPath(files[0], path);
		cacheService.markMerged(files[0], true);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Details are read behind a progress dialog; once another dialog replaces it, that one
		// holds the result.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(info, info.contains("Artist: Ann") && info.contains("Album: Tones") && info.contains("Year: 2024"));

		// Track 1 has no cached file, so its dialog shows the playlist's title and description
		// instead.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(titles[1], shadowOf(dialog).getTitle().toString());
		assertEquals(app().getResources().getStringArray(R.array.track_descriptions)[1], shadowOf(dialog).getMessage().toString());

		String broken = app().getFilesDir() + "/broken.wav";
		cacheService.cache.setPath(files[2], broken);
		cacheService.markMerged(files[2], true);
		// The retriever throws for this path, which ends in a toast rather than a dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
