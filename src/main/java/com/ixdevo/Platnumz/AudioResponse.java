package com.ixdevo.Platnumz;

/**
 * The result of an AudioRequest: the local path of the track's file, or null when there is none.
 */
public class AudioResponse {
	/**
	 * Null after a failure; Audio539995 then shows statusMessage.
	 */
	final String path;

	AudioResponse(String path) {
		this.path = path;
	}
}
