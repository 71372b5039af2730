package com.ixdevo.Platnumz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year that a track's file names; "" for what it does not name.
 */
public class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/**
	 * Reads the file's metadata. Throws when the file cannot be read.
	 */
	TrackInfo(String path) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			// A path the retriever cannot open throws here, before any field is set; the finally
			// still releases it.
			retriever.setDataSource(path);
			this.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			this.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			this.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		} finally {
			retriever.release();
		}
	}

	private static String extract(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		
		// extractMetadata gives null for a key the file lacks; "" keeps every field non-null.
		return (value != null) ? value : "";
	}
}
