package com.ixdevo.Platnumz;

import android.content.Context;

/**
 * Gets a track's file through the audio cache, and is the cache's status callback while it runs.
 * A file cached already or downloaded ends it with the local path; a failure ends it with a
 * message and then no path: -3 when the download cannot start, -1 when it failed.
 */
public class AudioRequest implements CacheController.StatusCallback {

	interface Listener {
		void onResult(AudioResponse response);
		void onMessage(String message, int code);
	}

	private final Context context;
	private final CacheController cache;
	private final AudioItem item;
	private final Listener listener;

	AudioRequest(Context context, CacheController cache, AudioItem item, Listener listener) {
		this.context = context;
		this.cache = cache;
		this.item = item;
		this.listener = listener;
	}

	void start() {
		// One callback at a time: a newer request's start replaces this one's.
		this.cache.setListener(this);
		// A file in the cache already reports READY before queueDownload returns.
		if (!this.cache.queueDownload(this.item.location)) {
			this.fail(R.string.no_connection, -3);
		}
	}

	@Override
	public void onStatusChanged(String key, CacheItem.CacheState status) {
		// Events for other keys are ignored.
		if (this.item.location.equals(key)) {
			// QUEUED, DOWNLOADING and CANCELLED leave the request running.
			if (status == CacheItem.CacheState.READY || status == CacheItem.CacheState.DOWNLOADED) {
				this.finish(this.cache.getFilePath(key));
			} else if (status == CacheItem.CacheState.ERROR) {
				this.fail(R.string.download_failed, -1);
			}
		}
	}

	private void fail(int messageId, int code) {
		// The message comes before the null result, so the listener holds it when onResult runs.
		this.listener.onMessage(this.context.getString(messageId), code);
		this.finish(null);
	}

	private void finish(String path) {
		// Cleared before the result, so later state changes cannot finish the request twice.
		this.cache.setListener(null);
		this.listener.onResult(new AudioResponse(path));
	}
}
