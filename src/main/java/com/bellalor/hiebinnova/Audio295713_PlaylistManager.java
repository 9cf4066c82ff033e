/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand catches CANCEL on the main thread. Each step stores its status in private
 * SharedPreferences, so static helpers such as getStatus can poll progress, and results go out as
 * local broadcasts. The static currentPlaylist links the actions: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it. EXPAND and SAVE therefore need an earlier LOAD or
 * setCurrentPlaylist. The volatile fields are shared between the thread that cancels and the
 * thread that checks.
 */
package com.bellalor.hiebinnova;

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

public class Audio295713_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * The file and expander in progress are held here so that onStartCommand and onDestroy can
	 * mark them cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Mirrors the stored status; broadcastError reads it to report which step failed.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	public Audio295713_PlaylistManager() {
		super("Audio295713_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, while a LOAD intent that lacks this extra
	 * defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.LOAD", null, context, Audio295713_PlaylistManager.class);
		intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist after announcing it to AudioService, or returns null. When a
	 * load is cancelled or FAILED without an exception, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.playlistFile = new Playlist.PlaylistFile();
		if(this.playlistFile != null) {
			try {
				// now is taken before the load, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if(!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
					// Negative age (savedAt later than now) also counts as stale. Example: a max
					// age of one day with a save 25 hours old gives STALE.
					long age = now - this.playlistFile.savedAt;
					if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						this.updateStatus(PlaylistManagerStatus.STALE);
						return null;
					}

					Playlist loaded = new Playlist(this.playlistFile, this, (byte)0);
					this.updateStatus(PlaylistManagerStatus.FRESH);
					AudioService.playlistLoaded(loaded);
					return loaded;
				}
			} catch (FileNotFoundException e) {
				this.updateStatus(PlaylistManagerStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				this.updateStatus(PlaylistManagerStatus.ERROR_LOADING);
				return null;
			}
		}

		return null;
	}

	/**
	 * Reads the status last stored by updateStatus and returns UNKNOWN if none was stored. A
	 * stored name that is not a PlaylistManagerStatus constant makes valueOf throw.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper wrapper) {
		SharedPreferences preferences;
		if((preferences = wrapper.getSharedPreferences("com.bellalor.hiebinnova.Audio295713.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			if(preferences.contains("STATUS")) {
				String value = preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
				return PlaylistManagerStatus.valueOf(value);
			}
		}

		return PlaylistManagerStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.bellalor.hiebinnova.Audio295713.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to app-private storage and broadcasts PLAYLIST_SAVED. A null playlist, a
	 * null or empty name, or an IOException from opening, writing, flushing or closing ends in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.updateStatus(PlaylistManagerStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if(this.playlistFile == null) {
				return;
			}

			try {
				Playlist.PlaylistFile file = this.playlistFile;
				// The file state moves from SAVING to DONE or FAILED, so onDestroy and a cancel
				// can see that a write is in progress.
				file.state = Playlist.PlaylistFile.State.SAVING;
				DataOutputStream stream = null;

				try {
					// MODE_PRIVATE replaces any existing file.
					stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
					file.write(stream);
					file.state = Playlist.PlaylistFile.State.DONE;
				} catch (IOException e) {
					file.state = Playlist.PlaylistFile.State.FAILED;
					// Rethrown after FAILED is recorded, so the outer catch reports the error.
					throw e;
				} finally {
					// Flush and close run even after a failed write, and close runs even if flush
					// throws.
					if(stream != null) {
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}

				this.updateStatus(PlaylistManagerStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.updateStatus(PlaylistManagerStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void updateStatus(PlaylistManagerStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences;
		if((preferences = this.getSharedPreferences("com.bellalor.hiebinnova.Audio295713.PlaylistManager", Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if((editor = preferences.edit()) != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}

	}

	/**
	 * Receivers tell failures apart by the STATUS extra; the filename and playlist id are added
	 * only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) {
			intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", filename);
		}

		if(playlistId != null) {
			intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistManagerStatus current = getStatus(wrapper);
		return current == PlaylistManagerStatus.LOADING || current == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistManagerStatus current = getStatus(wrapper);
		return current == PlaylistManagerStatus.SAVING || current == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a load or save in progress as cancelled unless the status is SAVING, and cancels
		// an expander that is still pending or running.
		if(this.status != PlaylistManagerStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.State.LOADING || this.playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
			this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if(this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			String filename;
			if("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so a load that returns null without setting another
				// status is reported as LOADING.
				this.updateStatus(PlaylistManagerStatus.LOADING);
				filename = intent.getStringExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.bellalor.hiebinnova.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the load result; onStartCommand may have
					// set the flag while the load ran.
					if(this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}

					if(loaded != null) {
						intent = new Intent();
						intent.setAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes currentPlaylist before the broadcast, so
						// receivers can read it through getCurrentPlaylist.
						currentPlaylist = loaded;
						intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", filename);
						intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
						this.broadcastManager.sendBroadcast(intent);
						return;
					}

					// A null result (stale, not found, load error or failed load) is reported with
					// whatever status was set along the way.
					intent = new Intent();
					intent.setAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.STATUS", this.status.name());
					intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent);
					return;
				}

				// Reached for a null or empty filename.
				this.updateStatus(PlaylistManagerStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			if("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.EXPAND".equals(action)) {
				this.updateStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist;
				if((playlist = currentPlaylist) != null) {
					String playlistId = playlist.id;
					// Each of the four ids is passed to getStringArray, so each must name a string
					// array.
					int filesResId = intent.getIntExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.bellalor.hiebinnova.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.bellalor.hiebinnova.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.bellalor.hiebinnova.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null name passes this check, and savePlaylist later rejects it with
					// ERROR_SAVING.
					if(!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.bellalor.hiebinnova.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expanded = null;
					if(this.cancelled) {
						this.updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					} else {
						Resources resources;
						if(playlist != null && (resources = this.getResources()) != null) {
							this.playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
							if(this.playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.Expander expander = this.playlistExpander;
								// Metadata is copied from the current playlist so that the
								// expanded playlist keeps it.
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.category = playlist.category;
								expander.language = playlist.language;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// An expander cancelled during expand is reported as cancelled even if a
					// result was built.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}

					if(expanded != null) {
						this.updateStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is
						// replaced by it just after.
						AudioService.playlistExpanded(expanded);
						intent = new Intent();
						intent.setAction("com.bellalor.hiebinnova.Audio295713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						intent.putExtra("com.bellalor.hiebinnova.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.broadcastManager.sendBroadcast(intent);

						// Saving happens after the EXPANDED broadcast, so the stored status then
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							this.savePlaylist(expanded, saveFilename);
						}
					} else {
						this.updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error carries no ids.
					this.updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else {
				if("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.SAVE".equals(action)) {
					// SAVING is set here and again inside savePlaylist; a rejected filename still
					// ends in ERROR_SAVING.
					this.updateStatus(PlaylistManagerStatus.SAVING);
					this.savePlaylist(currentPlaylist, intent.getStringExtra("com.bellalor.hiebinnova.PlaylistManager.extra.FILENAME"));
					return;
				}

				if("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.CANCEL".equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread through the volatile flag and the shared file and expander.
		if(intent != null) {
			String action = intent.getAction();
			if("com.bellalor.hiebinnova.Audio295713.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if(this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if(this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				this.stopSelf();
			}
		}

		// The cancel intent is still passed to super, and onHandleIntent has no work for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
