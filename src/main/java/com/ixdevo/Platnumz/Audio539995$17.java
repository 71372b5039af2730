package com.ixdevo.Platnumz;

/**
 * When track info arrives, replaces progress dialog 3 with info dialog 2.
 */
final class Audio539995$17 implements TrackInfoListener {
	final Audio539995 activity;
	final AudioItem item;

	Audio539995$17(final Audio539995 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio539995.access$5300(this.activity);
		this.activity.infoTitle = this.item.title;
		// Null info gives empty strings, so the dialog shows blanks instead of values left from an
		// earlier track.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audio539995.access$5100(this.activity);
		// Set before showDialog so the dialog is built with the data present.
		this.activity.infoAvailable = true;
		Audio539995.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
