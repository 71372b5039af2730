/*
 * Background worker that loads, expands and saves a single playlist, driven by LOAD, EXPAND, SAVE
 * and CANCEL intent actions. Each step records its progress as a PlaylistStatus both in a field
 * and in private SharedPreferences, so static helpers such as getStatus can report it to other
 * components. Results travel as local broadcasts carrying the filename, playlist id or status, and
 * the last loaded or expanded playlist is kept in a static field shared by every instance. EXPAND
 * works on that static playlist, so a LOAD, or a call to setCurrentPlaylist, must come first.
 */
package com.ixdevo.Platnumz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539995_PlaylistManager extends IntentService {
	/**
	 * The volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the IntentService worker thread, so a cancel becomes visible to the
	 * running job.
	 */
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance and is what EXPAND and SAVE operate on.
	 */
	private static Playlist currentPlaylist;

    public Audio539995_PlaylistManager() {
	    super("Audio539995_PlaylistManager");
	    
	    this.status = PlaylistStatus.UNKNOWN;
    }

	static Intent createLoadIntent(Context context, String playlistFilename) {
      	Intent intent = new Intent("com.ixdevo.Platnumz.Audio539995.PlaylistManager.action.LOAD", null, context, Audio539995_PlaylistManager.class);
      	intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME", playlistFilename);
      	// A max age of 0 switches off the staleness check in loadPlaylist, so intents built here
      	// load regardless of file age.
      	intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      	
      	return intent;
	}
	
	/**
	 * Returns null on stale, missing, failed, cancelled or unreadable files, having set a matching
	 * status; only a fresh load builds the Playlist and passes it to AudioService.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.Loader();
		
		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				
				this.playlistLoader.load(this, playlistFilename);
				
				if (!this.playlistLoader.isCancelled() && (this.playlistLoader.state != Playlist.Loader.State.FAILED)) {
					long age = now - this.playlistLoader.timestamp;
					
					// Example: max age one day (86,400,000 ms) and a timestamp two days old gives
					// an age of 172,800,000, so the result is STALE and null. A timestamp in the
					// future (negative age) is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(this.playlistLoader, this);
						this.setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when no service instance
	 * exists; UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.ixdevo.Platnumz.Audio539995.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return ret;
	}
	
	public static String getActionPrefix() {
		return "com.ixdevo.Platnumz.Audio539995.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio539995_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Null playlist, null name or empty name fall through to ERROR_SAVING. On success SAVED is
	 * stored and PLAYLIST_SAVED is broadcast; any IOException from opening, writing, flushing or
	 * closing also ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// A Loader wrapping the playlist does the serialisation; its state lets onDestroy tell
			// whether work is in progress.
			this.playlistLoader = new Playlist.Loader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.state = Playlist.Loader.State.RUNNING;
				DataOutputStream out = null;
				
				try {
					out = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
					this.playlistLoader.write(out);
					this.playlistLoader.state = Playlist.Loader.State.FINISHED;
				} catch (IOException e) {
					this.playlistLoader.state = Playlist.Loader.State.FAILED;
					throw e;
				} finally {
					if (out != null) {
						// An IOException from flush or close also reaches the outer catch. close
						// runs even when flush fails.
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				
				intent.setAction("com.ixdevo.Platnumz.Audio539995.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME", playlistFilename);
				this.broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is updated before the next step runs or a
	 * broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = this.getSharedPreferences("com.ixdevo.Platnumz.Audio539995.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			
			if (ed != null) {
				ed.putString("STATUS", status.name());
				
				ed.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.ixdevo.Platnumz.Audio539995.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio539995_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio539995_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio539995_PlaylistManager.getStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio539995_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override public void onCreate() {
		super.onCreate();
		
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled;
		// an expansion is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.state == Playlist.Loader.State.PENDING || this.playlistLoader.state == Playlist.Loader.State.RUNNING)) {
				this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs intents one at a time on the worker thread; each branch sets a starting status, then a
	 * final status paired with one broadcast.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.ixdevo.Platnumz.Audio539995.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra("com.ixdevo.Platnumz.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (playlistFilename == null || "".equals(playlistFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillisecs);
					
					// Cancellation is checked after the load and takes precedence over a loaded
					// playlist, so currentPlaylist is not replaced.
					if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled())) || ((this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							
							result.setAction("com.ixdevo.Platnumz.Audio539995.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load, just
							// before PLAYLIST_LOADED is sent.
							Audio539995_PlaylistManager.currentPlaylist = playlist;
							result.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME", playlistFilename);
							result.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						
						result.setAction("com.ixdevo.Platnumz.Audio539995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or still
						// LOADING) tells receivers why nothing was loaded.
						result.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.STATUS", this.status.name());
						result.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME", playlistFilename);
						this.broadcaster.sendBroadcast(result);
					}
				}
			} else if ("com.ixdevo.Platnumz.Audio539995.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio539995_PlaylistManager.currentPlaylist;
				
				if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				// Retrieve the initialisation data from the intent
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// All four string-array resource ids must be supplied, since 0 is the default when
				// an extra is absent.
				int filesResId = intent.getIntExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ixdevo.Platnumz.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ixdevo.Platnumz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ixdevo.Platnumz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs both the SAVE_AFTER_EXPANDING flag and a filename
				// that is not empty.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixdevo.Platnumz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.id);
				}  else if (playlist != null) {
					Resources resources = this.getResources();
					
					if (resources != null) {
						this.playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
						
						if (this.playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The expanded playlist keeps the source playlist's metadata; only the
							// tracks come from the resource arrays.
							this.playlistExpander.creator = playlist.creator;
							this.playlistExpander.annotation = playlist.annotation;
							this.playlistExpander.location = playlist.location;
							this.playlistExpander.image = playlist.image;
							
							expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel arriving while tracks were being added wins over a built result.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent result = new Intent();
						
						result.setAction("com.ixdevo.Platnumz.Audio539995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one, so a later SAVE writes
						// the expanded version.
						Audio539995_PlaylistManager.currentPlaylist = expandedPlaylist;
						result.putExtra("com.ixdevo.Platnumz.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcaster.sendBroadcast(result);
					}
					// savePlaylist changes the status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if ("com.ixdevo.Platnumz.Audio539995.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the static playlist; a null one yields ERROR_SAVING.
				this.savePlaylist(Audio539995_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ixdevo.Platnumz.PlaylistManager.extra.FILENAME"));
			} else if ("com.ixdevo.Platnumz.Audio539995.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes effect
	 * while another intent is still being handled instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.ixdevo.Platnumz.Audio539995.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander still pending or running.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
