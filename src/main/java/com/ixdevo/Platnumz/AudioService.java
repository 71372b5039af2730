/*
 * Plays one cached track at a time with a MediaPlayer. The static playlist is set by
 * onPlaylistLoaded or onPlaylistExpanded and read on each PLAY, and each PLAY replaces whatever is
 * playing.
 */
package com.ixdevo.Platnumz;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track of the current playlist whose index a PLAY intent names, from the file that the
 * playlist's audio cache holds for it. The playlist manager hands it the playlist.
 */
public class AudioService extends Service {
	/**
	 * Static and volatile so that a playlist set on another thread is seen by play.
	 */
	private static volatile Playlist playlist;
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.ixdevo.Platnumz.AudioService.action.PLAY".equals(intent.getAction())) {
			this.play(intent.getIntExtra("com.ixdevo.Platnumz.extra.TRACK_INDEX", -1));
		}
		
		return START_NOT_STICKY;
	}

	private void play(int index) {
		Playlist playlist = AudioService.playlist;
		
		// A missing playlist or an index out of range, such as the -1 default, ends the call
		// without touching the current player.
		if (playlist == null || index < 0 || index >= playlist.tracks.size()) {
			return;
		}
		
		AudioCacheMap cache = AudioCacheService.getCache(playlist.id);
		String location = playlist.tracks.get(index).location;
		
		// A track with no cached file is ignored; the activity sends PLAY only after its request
		// has returned a path.
		if (cache != null && cache.isCached(location)) {
			this.release();
			this.player = new MediaPlayer();
			try {
				this.player.setDataSource(cache.getPath(location));
				// The player is released as soon as the track ends.
				this.player.setOnCompletionListener(finished -> this.release());
				this.player.prepare();
				this.player.start();
			} catch (IOException e) {
				e.printStackTrace();
				this.release();
			}
		}
	}

	private void release() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	@Override
	public void onDestroy() {
		this.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
