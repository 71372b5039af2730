package com.ixdevo.Platnumz;

/**
 * Hears the TrackInfo read from a track's file.
 */
interface TrackInfoListener {
	/**
	 * Every field of the TrackInfo it gets is non-null, "" where the file names nothing.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
