package com.ixdevo.Platnumz;

/**
 * Shows the info dialog with only title and description, as when no track info is found.
 */
final class Audio539995$18 implements Runnable {
	final Audio539995 activity;
	final AudioItem item;

	Audio539995$18(final Audio539995 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio539995.access$5300(this.activity);
		Audio539995.access$5500(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		Audio539995.access$5100(this.activity);
		this.activity.infoAvailable = true;
		this.activity.showDialog(2);
	}
}
