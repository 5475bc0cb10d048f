/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the is... helpers without binding. Load reads a file through PlaylistStorage,
 * checks its age and makes the result the static current playlist. Expand builds a new playlist
 * from that current one plus four string-array resources, and save writes the current playlist, so
 * both depend on an earlier load or setCurrentPlaylist. Cancel is handled on the main thread in
 * onStartCommand, and the worker checks for it after each long step.
 */
package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fensanex.mohamed_ramadan.Playlist.PlaylistExpander;
import com.fensanex.mohamed_ramadan.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542842_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from getActionPrefix while extras use a fixed literal
	 * prefix, so senders and receivers must use these constants rather than typed strings; STATUS
	 * is the SharedPreferences key for the persisted status.
	 */
	public static final String 
		ACTION_LOAD = Audio542842_PlaylistManager.getActionPrefix() + "action.LOAD",
		ACTION_EXPAND = Audio542842_PlaylistManager.getActionPrefix() + "action.EXPAND",
		ACTION_SAVE = Audio542842_PlaylistManager.getActionPrefix() + "action.SAVE",
		ACTION_CANCEL = Audio542842_PlaylistManager.getActionPrefix() + "action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = Audio542842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = Audio542842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = Audio542842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = Audio542842_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR = Audio542842_PlaylistManager.getActionPrefix() + "broadcast.ERROR",
		EXTRA_FILENAME = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.STATUS",
		EXTRA_FILES_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.fensanex.mohamed_ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS",
		STATUS = "STATUS";
	
	/**
	 * Written by the worker through setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile PlaylistStorage storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so afterwards every load and expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives one service instance and is shared by load, expand and save.
	 */
	private static Playlist currentPlaylist;
	
	public Audio542842_PlaylistManager() {
		super("Audio542842_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio542842_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Default when the extra is missing is one day (see onHandleIntent), so callers of this
		// helper get no age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);	// a max age of 0 means no expiration
		return intent;
	}

	/**
	 * Returns a playlist only when the load succeeded and passed the age check; otherwise returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING in place when storage
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		Playlist playlist = null;
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// now is taken before load, so load time counts toward age; e.g. maxAge of one day
				// (86,400,000 ms) and a timestamp 90,000,000 ms old gives STALE, and a timestamp
				// in the future (negative age) is also STALE.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// age check
					long age = now - storage.timestamp;
					// check the max age because if maxAge is set to zero, it means no expiration check is made
					if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent
						// broadcasts it and makes it current.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that saveStatus writes; returns UNKNOWN when no status was
	 * ever stored, and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Called from the static field initializers above, so it must stay static and free of instance
	 * state.
	 */
	public static String getActionPrefix() {
		String packageName = "com.fensanex.mohamed_ramadan.Audio542842";
		return packageName + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
	 * before any write; otherwise moves SAVING to SAVED with a saved broadcast, or to ERROR_SAVING
	 * on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new PlaylistStorage(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status once
	 * this returns, at the cost of a disk write on the worker thread per transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// set intent values
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The file name must match the one in readStatus or polling callers would only ever see
	 * UNKNOWN.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Storage is left alone while a save is in progress, so a write that has started is not
		// marked cancelled; a pending or running load or expansion is.
		if (status != PlaylistStatus.SAVING
			&&	
			storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = PlaylistStorage.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; 0 disables the age check.
				long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
				// Checked after loading, so a cancel that arrives mid-load discards even a
				// successful result without replacing the current playlist; a cancelled expander
				// left from an earlier expand on this instance also counts.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// broadcast the appropriate intent
				if (playlist != null) {
					if (playlist != null) {
						// create the intent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// set the current playlist
						setCurrentPlaylist(playlist);
						// set intent values
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Carries the status name so receivers can tell STALE from NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist
				Playlist playlist = Audio542842_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// get the playlist id
				String playlistId = playlist.id;
				// get the integer resource ID's of the String arrays
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// get the filename if any
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// are we going to save the expanded playlist?
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// try to expand the playlist
				Playlist expandedList = null;
				// Set by an earlier ACTION_CANCEL, so the expansion is skipped and reported once
				// as cancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else 
				if (playlist != null) {
					Resources res = this.getResources();
					if (res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;
							// get the string arrays
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							// The expander inherits the source playlist's storage, network state
							// and folder so the new tracks resolve the same way.
							expander.audioStorage = playlist.audioStorage;
							expander.fileStorage = playlist.fileStorage;
							expander.networkAvailable = playlist.networkAvailable;
							expander.networkSettings = playlist.networkSettings;
							expander.path = playlist.folder;
							expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand or build discards the result even if a playlist was
				// produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedList != null) {
					// Order: AudioService is told first, then the current playlist is replaced and
					// broadcast, then the optional save writes expandedList directly.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the expanded playlist, which becomes current below.
					AudioService.onPlaylistExpanded(expandedList);
					// broadcast the expanded playlist for clients that need it
					if (expandedList != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// set the current playlist
						setCurrentPlaylist(expandedList);
						// set intent values
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// if the user selected to save the playlist, save it
					if (saveAfterExpanding) {
						savePlaylist(expandedList, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever was last loaded or expanded; a null current playlist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so the flag and the cancel calls
		// reach an in-flight load or expansion at once; the intent is still queued and ignored in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = PlaylistStorage.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * EXTRA_STATUS is always set and tells receivers which step failed; filename and ID are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		// set intent values
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcast the intent
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * running instance and reflect the last status written by any instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio542842_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio542842_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio542842_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

}
