/*
 * Shows the playlist's track titles and drives playback and track info from them. onCreate
 * registers for the playlist manager's broadcasts, starts and binds the audio cache service, and
 * asks for the playlist file to be loaded. A missing or unloadable playlist is expanded from
 * resource arrays instead. Once both the playlist and the cache service are present, the cache is
 * switched to the playlist's id. A tap runs an AudioRequest whose result starts AudioService with
 * the track's index, and a long press fills the info fields and shows them in a dialog.
 */
package com.ixdevo.Platnumz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The launcher activity: a cover image over the playlist's track titles. A tap plays a track,
 * fetched through the audio cache; a long press shows what the track's file tells of it.
 * Dialog 2 is the track info, dialog 3 the progress while it is read.
 */
public class Audio539995 extends Activity {
	/** The playlist's file; the playlist's id names its audio cache file. */
	private static final String PLAYLIST_FILENAME = "playlist";
	private static final String PLAYLIST_ID = "platnumz";

	/**
	 * Set by PlayRequestListener.onMessage before a failed request's result arrives, and shown as
	 * the toast when that result has no path.
	 */
	String statusMessage;
	/**
	 * infoTitle through infoDescription are filled by TrackInfoDisplay or PlainInfoDisplay and
	 * read by composeInfo; infoAvailable gates dialog 2 in onCreateDialog.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean infoAvailable;
	/**
	 * Built by composeInfo and used as the message of dialog 2.
	 */
	private String infoText;

	private AudioCacheService cacheService;
	private Playlist playlist;
	private ArrayAdapter<String> trackTitles;
	private LocalBroadcastManager broadcastManager;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to the app's ServiceBinder to reach the service object; a
			// playlist shown before this moment gets its cache switched here.
			Audio539995.this.cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			Audio539995.this.switchCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// While this is null, play does nothing and showTrackInfo falls back to title and
			// description.
			Audio539995.this.cacheService = null;
		}
	};

	/**
	 * A playlist that is not loaded is expanded from the resource arrays; a loaded or expanded one
	 * is listed.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = intent.getStringExtra("com.ixdevo.Platnumz.PlaylistManager.extra.STATUS");
			
			if (action.equals(broadcast("PLAYLIST_LOADED")) || action.equals(broadcast("PLAYLIST_EXPANDED"))) {
				Audio539995.this.showPlaylist(Audio539995_PlaylistManager.getCurrentPlaylist());
			} else if (action.equals(broadcast("PLAYLIST_NOT_LOADED")) || (action.equals(broadcast("ERROR")) && PlaylistStatus.ERROR_LOADING.name().equals(status))) {
				// A load that failed with ERROR_LOADING status is handled like a missing playlist
				// file; other ERROR broadcasts are ignored.
				Audio539995.this.expandPlaylist();
			}
		}
	};

	/**
	 * Builds the full action from the manager's prefix, e.g. the prefix followed by
	 * "broadcast.PLAYLIST_LOADED".
	 */
	private static String broadcast(String name) {
		return Audio539995_PlaylistManager.getActionPrefix() + "broadcast." + name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio539995);
		
		this.trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView tracks = this.findViewById(R.id.tracks);
		tracks.setAdapter(this.trackTitles);
		// List positions map one to one onto playlist.tracks, because showPlaylist sets playlist
		// before it adds the titles in track order.
		tracks.setOnItemClickListener((parent, view, position, id) -> this.play(this.playlist.tracks.get(position)));
		tracks.setOnItemLongClickListener((parent, view, position, id) -> this.showTrackInfo(this.playlist.tracks.get(position)));
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		// The filter takes exactly the four broadcasts that the receiver branches on.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(broadcast(name));
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		
		// The service is started and also bound; the connection arrives later, so play and
		// showTrackInfo must cope with cacheService being null.
		this.startService(new Intent("com.ixdevo.Platnumz.AudioCache.action.START", null, this, AudioCacheService.class));
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
		// Asks the manager to load the playlist file; the answer comes back through
		// playlistReceiver.
		this.startService(Audio539995_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// A load or expansion still running is cancelled, since its broadcasts would have no
		// receiver once it is unregistered below.
		if (Audio539995_PlaylistManager.isLoadingOrExpanding(this)) {
			this.startService(new Intent(Audio539995_PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, Audio539995_PlaylistManager.class));
		}
		this.broadcastManager.unregisterReceiver(this.playlistReceiver);
		this.unbindService(this.cacheConnection);
		super.onDestroy();
	}

	private void expandPlaylist() {
		// The current playlist is set before EXPAND is sent, with PLAYLIST_ID as the id that later
		// names the audio cache.
		Audio539995_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, this.getString(R.string.app_name)).build());
		
		Intent intent = new Intent(Audio539995_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio539995_PlaylistManager.class);
		intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
		intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
		intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
		intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Also asks the manager to save the expanded playlist under PLAYLIST_FILENAME, the same
		// name that onCreate loads.
		intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Titles are replaced, not appended, so a second LOADED or EXPANDED broadcast does not
		// duplicate the list.
		this.trackTitles.clear();
		for (AudioItem track : playlist.tracks) {
			this.trackTitles.add(track.title);
		}
		this.switchCache();
	}

	/**
	 * Runs once both the cache service and the playlist are there.
	 */
	private void switchCache() {
		// Called from both onServiceConnected and showPlaylist, since either may come first; only
		// the call that finds both set does the switch.
		if (this.cacheService != null && this.playlist != null) {
			this.cacheService.switchCache(this.playlist.id, true);
		}
	}

	private void play(AudioItem item) {
		// A tap before the cache service is bound is ignored.
		if (this.cacheService != null) {
			new AudioRequest(this, this.cacheService, item, new PlayRequestListener(this, item)).start();
		}
	}

	private void onAudioResponse(AudioItem item, AudioResponse response) {
		// A null path means the request failed; fail stored its message in statusMessage through
		// onMessage before onResult was called.
		if (response.path != null) {
			Intent intent = new Intent("com.ixdevo.Platnumz.AudioService.action.PLAY", null, this, AudioService.class);
			// AudioService looks the index up in its own copy of the playlist; indexOf gives -1
			// for a track not in this list, and AudioService ignores a negative index.
			intent.putExtra("com.ixdevo.Platnumz.extra.TRACK_INDEX", this.playlist.tracks.indexOf(item));
			this.startService(intent);
		} else {
			Toast.makeText(this, this.statusMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The info of a cached track is read on a worker thread and handed to TrackInfoDisplay on the UI
	 * thread; a track that is not cached gets title and description only.
	 */
	private boolean showTrackInfo(AudioItem item) {
		// The progress dialog is shown first, and each path below removes it again, through
		// PlainInfoDisplay, TrackInfoDisplay or TrackInfoFailure.
		this.showDialog(3);
		if (this.cacheService == null || !this.cacheService.isCached(item.location)) {
			new PlainInfoDisplay(this, item).run();
			return true;
		}
		
		String path = this.cacheService.getFilePath(item.location);
		TrackInfoListener listener = new TrackInfoDisplay(this, item);
		
		// The file's info is read off the UI thread; both outcomes go back through runOnUiThread
		// because they touch dialogs and activity fields.
		new Thread(() -> {
			try {
				TrackInfo trackInfo = new TrackInfo(path);
				this.runOnUiThread(() -> listener.onTrackInfo(trackInfo));
			} catch (Exception e) {
				this.runOnUiThread(new TrackInfoFailure(this));
			}
		}).start();
		// Returning true consumes the long press, so it does not also count as a click that would
		// play the track.
		return true;
	}

	private void forgetInfo() {
		this.infoAvailable = false;
	}

	/**
	 * One line for each field that has a value, then the description.
	 */
	private void composeInfo() {
		// labels and values are parallel arrays; index i pairs a label resource with its field.
		int[] labels = {R.string.info_artist, R.string.info_album, R.string.info_year, R.string.info_comment};
		String[] values = {this.infoArtist, this.infoAlbum, this.infoYear, this.infoComment};
		StringBuilder text = new StringBuilder();
		
		for (int i = 0; i < labels.length; i++) {
			// Null and empty fields are skipped. Example: artist "A", album "", year "2010", an
			// empty comment and description "D" give the artist line, the year line and then D.
			if (values[i] != null && values[i].length() > 0) {
				text.append(this.getString(labels[i])).append(": ").append(values[i]).append('\n');
			}
		}
		if (this.infoDescription != null) {
			text.append(this.infoDescription);
		}
		// trim drops the last newline when there is no description, and gives an empty string when
		// nothing has a value.
		this.infoText = text.toString().trim();
	}

	private void removeInfoDialog() {
		// showDialog keeps a dialog it created, so removing dialog 2 makes the next showDialog(2)
		// call onCreateDialog again with the new text.
		this.removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Without info, id 2 falls through to the superclass call.
		if (id == 2 && this.infoAvailable) {
			return new AlertDialog.Builder(this).setTitle(this.infoTitle).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		
		return super.onCreateDialog(id);
	}

	static final class PlayRequestListener implements AudioRequest.Listener {
		final Audio539995 activity;
		final AudioItem item;

		PlayRequestListener(Audio539995 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void onResult(AudioResponse response) {
			this.activity.onAudioResponse(this.item, response);
		}
	
		@Override
		public final void onMessage(String message, int code) {
			// Only codes -3 and -1 keep the message
			switch (code) {
			// Case -3 has no break, so it falls into the -1 assignment; -1 in turn falls into the
			// empty default.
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

	static final class TrackInfoDisplay implements TrackInfoListener {
		final Audio539995 activity;
		final AudioItem item;

		TrackInfoDisplay(final Audio539995 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Ends the progress dialog shown by showTrackInfo.
			this.activity.removeDialog(3);
			this.activity.forgetInfo();
			this.activity.infoTitle = this.item.title;
			// A null TrackInfo gives empty fields, which composeInfo skips, leaving the title and
			// description.
			if (trackInfo != null) {
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoYear = trackInfo.year;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoYear = "";
			}
			// The comment line is always left out here.
			this.activity.infoComment = "";
			this.activity.infoDescription = this.item.description;
			this.activity.composeInfo();
			// infoAvailable is set only after the text is built, so onCreateDialog, reached
			// through showDialog just below, sees the new text.
			this.activity.infoAvailable = true;
			this.activity.removeInfoDialog();
			this.activity.showDialog(2);
		}
	}

	static final class PlainInfoDisplay implements Runnable {
		final Audio539995 activity;
		final AudioItem item;

		PlainInfoDisplay(final Audio539995 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void run() {
			// Follows the same steps as TrackInfoDisplay with every file field empty, for a track
			// without a cached file or while the service is not bound.
			this.activity.removeDialog(3);
			this.activity.forgetInfo();
			this.activity.removeInfoDialog();
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
			this.activity.infoComment = "";
			this.activity.infoDescription = this.item.description;
			this.activity.composeInfo();
			this.activity.infoAvailable = true;
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable {
		final Audio539995 activity;

		TrackInfoFailure(final Audio539995 activity) {
			this.activity = activity;
		}
	
		@Override
		public final void run() {
			// Drops the progress dialog and shows a long toast.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
