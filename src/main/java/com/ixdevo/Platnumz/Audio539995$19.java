package com.ixdevo.Platnumz;

import android.widget.Toast;

final class Audio539995$19 implements Runnable {
	final Audio539995 activity;

	Audio539995$19(final Audio539995 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Drops the progress dialog and shows a long toast (1 is Toast.LENGTH_LONG).
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
