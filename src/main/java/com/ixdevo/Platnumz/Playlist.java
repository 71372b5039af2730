package com.ixdevo.Platnumz;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. A Loader reads it from, and writes it to, an app-private file; an
 * Expander builds it from the app's resource arrays.
 */
public class Playlist {
	final String id, title, creator, annotation, location, image;
	final List<AudioItem> tracks;

	private Playlist(Fields fields) {
		this.id = fields.id;
		this.title = fields.title;
		this.creator = fields.creator;
		this.annotation = fields.annotation;
		this.location = fields.location;
		this.image = fields.image;
		// The copy means later changes to the Fields' list never reach the playlist, and callers
		// cannot change its tracks.
		this.tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(fields.tracks));
	}

	/**
	 * The context is unused; this builds the same playlist as the Loader's fields stand.
	 */
	Playlist(Playlist.Loader loader, Context context) {
		this(loader);
	}

	/**
	 * What a Loader reads or an Expander adds before it becomes a Playlist.
	 */
	static class Fields {
		String id = "", title = "", creator = "", annotation = "", location = "", image = "";
		final List<AudioItem> tracks = new ArrayList<AudioItem>();
	}

	/**
	 * The file holds the time it was written, the playlist's fields, the track count and each
	 * track's four strings. A null string is written, and so read back, as "".
	 */
	static class Loader extends Fields {
		enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		long timestamp;

		Loader() {
		}

		Loader(Playlist playlist) {
			this.id = playlist.id;
			this.title = playlist.title;
			this.creator = playlist.creator;
			this.annotation = playlist.annotation;
			this.location = playlist.location;
			this.image = playlist.image;
			this.tracks.addAll(playlist.tracks);
		}

		/**
		 * Throws FileNotFoundException when the file is missing and IOException when it cannot be
		 * read. A cancel stops the read between tracks.
		 */
		void load(Context context, String filename) throws IOException {
			this.state = State.RUNNING;
			// Closing the stream by try-with-resources covers the return, the cancel and the
			// exception paths alike.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				this.timestamp = in.readLong();
				this.id = in.readUTF();
				this.title = in.readUTF();
				this.creator = in.readUTF();
				this.annotation = in.readUTF();
				this.location = in.readUTF();
				this.image = in.readUTF();
				int count = in.readInt();
				
				// A cancel keeps the tracks read so far, fewer than count, and the rest of the
				// file is left unread.
				for (int i = 0; i < count && !this.isCancelled(); i++) {
					this.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			} catch (IOException e) {
				// FileNotFoundException is an IOException, so a missing file also ends as FAILED
				// before it is rethrown.
				this.state = State.FAILED;
				throw e;
			}
			// A cancel during the read leaves the state CANCELLED, never FINISHED.
			if (!this.isCancelled()) {
				this.state = State.FINISHED;
			}
		}

		void write(DataOutputStream out) throws IOException {
			// The write stamps this Loader too, so afterwards its timestamp matches the file's.
			this.timestamp = System.currentTimeMillis();
			out.writeLong(this.timestamp);
			for (String field : new String[] {this.id, this.title, this.creator, this.annotation, this.location, this.image}) {
				writeString(out, field);
			}
			// load reads exactly this many tracks, each as location, title, description and type
			// in this order, so the order here must match.
			out.writeInt(this.tracks.size());
			for (AudioItem track : this.tracks) {
				writeString(out, track.location);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// writeUTF throws on null, so "" stands in; a value over 65535 encoded bytes still
			// throws UTFDataFormatException.
			out.writeUTF(value != null ? value : "");
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}
	}

	/**
	 * Builds a playlist from parallel arrays, one track per file. A cancel stops addTracks between
	 * tracks.
	 */
	static class Expander extends Fields {
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile State state = State.PENDING;

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * A shorter titles, descriptions or types array gives "" for the entries it lacks.
		 */
		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.state = State.RUNNING;
			// files alone sets the track count; a null files array throws here.
			for (int i = 0; i < files.length && !this.isCancelled(); i++) {
				this.tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
			}
			if (!this.isCancelled()) {
				this.state = State.FINISHED;
			}
			return this;
		}

		private static String entry(String[] values, int index) {
			// For example, titles of length 2 at index 3 gives "", and a null array gives "" for
			// every index.
			return (values != null && index < values.length) ? values[index] : "";
		}

		Playlist build() {
			return new Playlist(this);
		}

		void cancel() {
			this.state = State.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == State.CANCELLED;
		}
	}
}
