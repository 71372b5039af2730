package com.ixdevo.Platnumz;

/**
 * One track of a playlist. The location is the URL of its file and also its key in the audio cache.
 */
public class AudioItem {
	/**
	 * Cache lookups compare it exactly, so a differently spelled URL is another entry.
	 */
	final String location;
	final String title;
	final String description;
	final String type;

	AudioItem(String location, String title, String description, String type) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
