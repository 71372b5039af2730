package com.ixdevo.Platnumz;

/**
 * Forwards audio request results and messages to the activity.
 */
final class Audio539995$16 implements AudioRequest.Listener {
	final Audio539995 activity;
	final AudioItem item;

	Audio539995$16(Audio539995 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResponse response) {
		Audio539995.access$3300(this.activity, this.item, response);
	}
	
	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 keep the message
		switch (code) {
		// -3 falls through into -1, so both store the message; all other codes ignore it.
		case -3: {
		}
		case -1: {
			this.activity.statusMessage = message;
		}
		default: {
		}
		}
	}
}
