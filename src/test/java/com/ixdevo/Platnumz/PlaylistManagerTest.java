/*
 * Runs Audio539995_PlaylistManager jobs through handle() and checks the status and broadcasts each
 * leaves: expand builds the playlist from resource arrays and saves it, load reads it back, and
 * each failing job gets its own status. assertOutcome calls idle() before checking, so a job's
 * broadcasts have been delivered, and then clears the recorded list so the next check sees only
 * its own job.
 */
package com.ixdevo.Platnumz;

import static com.ixdevo.Platnumz.TestSystem.actions;
import static com.ixdevo.Platnumz.TestSystem.app;
import static com.ixdevo.Platnumz.TestSystem.handle;
import static com.ixdevo.Platnumz.TestSystem.idle;
import static com.ixdevo.Platnumz.TestSystem.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.ixdevo.Platnumz.Audio539995.PlaylistManager.";
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		TestSystem.resetBroadcasts();
		this.broadcasts = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	private static Intent intent(String action, String filename) {
		// Action names are the manager's prefix plus action. and a job name; the filename goes in
		// a separate extra.
		Intent intent = new Intent(PREFIX + "action." + action, null, app(), Audio539995_PlaylistManager.class);
		return intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME", filename);
	}

	private static String[] titles(Playlist playlist) {
		return playlist.tracks.stream().map(track -> track.title).toArray(String[]::new);
	}

	private void assertOutcome(PlaylistStatus status, String... actions) {
		idle();
		assertEquals(status, Audio539995_PlaylistManager.getStatus(app()));
		assertEquals(Arrays.asList(actions), actions(this.broadcasts));
		this.broadcasts.clear();
	}

	@Test
	public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
		Audio539995_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("pl", "Title").build());
		handle(Audio539995_PlaylistManager.class, intent("EXPAND", "pl.dat")
				.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILES_RES_ID", R.array.track_files)
				.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles)
				.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
		// With the save flag, one expand sends both broadcasts and ends in SAVED.
		assertOutcome(PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		String[] titles = app().getResources().getStringArray(R.array.track_titles);
		assertArrayEquals(titles, titles(Audio539995_PlaylistManager.getCurrentPlaylist()));

		// Cleared so the current playlist afterwards can only have come from the load.
		Audio539995_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio539995_PlaylistManager.class, Audio539995_PlaylistManager.createLoadIntent(app(), "pl.dat"));
		assertOutcome(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
		Playlist loaded = Audio539995_PlaylistManager.getCurrentPlaylist();
		assertEquals("pl", loaded.id);
		assertArrayEquals(titles, titles(loaded));
		// Loaded tracks keep the resource order, so index 2 holds the third file.
		assertEquals(app().getResources().getStringArray(R.array.track_files)[2], loaded.tracks.get(2).location);
	}

	@Test
	public void failedJobsReportTheirStatus() throws Exception {
		handle(Audio539995_PlaylistManager.class, intent("LOAD", "missing.dat"));
		assertOutcome(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

		// Hand-written in the Loader's layout: timestamp, six empty fields, zero tracks.
		try (DataOutputStream out = new DataOutputStream(app().openFileOutput("old.dat", Context.MODE_PRIVATE))) {
			// A timestamp of 1000 ms lies far in the past, so the load reports STALE rather than
			// FRESH.
			out.writeLong(1000L);
			for (int i = 0; i < 6; i++) {
				out.writeUTF("");
			}
			out.writeInt(0);
		}
		handle(Audio539995_PlaylistManager.class, intent("LOAD", "old.dat"));
		assertOutcome(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");

		try (DataOutputStream out = new DataOutputStream(app().openFileOutput("cut.dat", Context.MODE_PRIVATE))) {
			// Two bytes cannot hold the leading long, so reading fails with ERROR_LOADING.
			out.writeShort(1);
		}
		handle(Audio539995_PlaylistManager.class, intent("LOAD", "cut.dat"));
		assertOutcome(PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED");

		Audio539995_PlaylistManager.setCurrentPlaylist(null);
		// Sent with no resource array extras, the expand fails and broadcasts ERROR.
		handle(Audio539995_PlaylistManager.class, intent("EXPAND", "pl.dat"));
		assertOutcome(PlaylistStatus.ERROR_EXPANDING, "ERROR");

		// An empty filename ends the save in ERROR_SAVING.
		handle(Audio539995_PlaylistManager.class, intent("SAVE", ""));
		assertOutcome(PlaylistStatus.ERROR_SAVING, "ERROR");

		// A separate instance, so the cancel and the load reach the same manager.
		Audio539995_PlaylistManager manager = Robolectric.buildService(Audio539995_PlaylistManager.class).create().get();
		// Cancelled before the load runs, so it ends CANCELLED_LOADING instead of NOT_FOUND.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		handle(manager, Audio539995_PlaylistManager.createLoadIntent(app(), "missing.dat"));
		assertOutcome(PlaylistStatus.CANCELLED_LOADING, "ERROR");
	}
}
