package com.fensanex.mohamed_ramadan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages loading/saving playlist files and expanding playlist data. <br>
 * <br>
 * The last loaded or expanded playlist can be retrieved with the {@link #getLoadedPlaylist} method.
 */
public class Audioplayer_1584380269_b9293d93f8_PlaylistManager extends IntentService {
	/** The prefix for the performed action */
	private final static String ACTION_PREFIX = 
		"com.fensanex.mohamed_ramadan.Audioplayer_1584380269_b9293d93f8.PlaylistManager.";
	
	/** Broadcast action sent when a playlist is attempted to load and was not loaded */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast action sent when a playlist has been loaded */
	private final static String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** Broadcast action sent when a playlist is saved. */
	private final static String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast action sent when a playlist has been expanded */
	private final static String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast action sent when there is an error loading, saving or expanding a playlist. 
	 *  The status is sent with the extra {@code EXTRA_STATUS}. */
	private final static String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	
	/** Specifies that the service should load the playlist file defined in the intent. */
	private final static String ACTION_LOAD
		= ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Specifies that the service should expand the loaded playlist, using the intent extras for 
	 * &#60;string-array&gt; resource files. 
	 */
	private final static String ACTION_EXPAND
		= ACTION_PREFIX + "action.EXPAND";
	
	/** Specifies to the service to save the loaded playlist with the filename defined in the intent. */
	private final static String ACTION_SAVE
		= ACTION_PREFIX + "action.SAVE";
	
	/** Specifies that the service should stop loading or expanding. */
	private final static String ACTION_CANCEL
		= ACTION_PREFIX + "action.CANCEL";
	
	/** Extra for the playlist filename to load and to save. */
	private final static String EXTRA_FILENAME = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME";
	
	/** Extra for the maximum age in milliseconds that would be used when loading a playlist */
	private final static String EXTRA_MAX_AGE_MILLISECS = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra for whether or not the playlist should be saved after being expanded. It is ignored 
	 * when the filename specified with the extra {@code EXTRA_FILENAME} is empty.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.fensanex.mohamed_ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Extra for the status to send with broadcast actions. */
	private final static String EXTRA_STATUS = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.STATUS";
	
	/** Extra used for specifying the &#60;string-array&gt; res-id for the file data to expand into a playlist */
	private final static String EXTRA_FILES_RES_ID = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILES_RES_ID";
	
	/** Extra used for specifying the &#60;string-array&gt; res-id for the title tag data to expand into a playlist */
	private final static String EXTRA_TITLES_RES_ID = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Extra used for specifying the &#60;string-array&gt; res-id for the description tag data to expand into a playlist */
	private final static String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Extra used for specifying the &#60;string-array&gt; res-id for the track type tag data to expand into a playlist */
	private final static String EXTRA_TRACK_TYPES_RES_ID = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Extra used for sending the playlist id with broadcasts */
	private final static String EXTRA_PLAYLIST_ID = 
		"com.fensanex.mohamed_ramadan.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Preferences constant for specifying the status of the playlist manager. */
	private final static String PLAYLIST_STATUS = "STATUS";
	
	/** The shared preferences used for storing the status. */
	private final static String PREFERENCES = 
		"com.fensanex.mohamed_ramadan.Audioplayer_1584380269_b9293d93f8.PlaylistManager";
	
	/** The local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;
	/** The status of the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** The playlist store. */
	private volatile Playlist.PlaylistStorage store;
	/** The playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	/** Flag to use for when cancelling an operation. */
	private volatile boolean cancelled;
	/** The last loaded playlist. */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an intent to load a playlist file.
	 * 
	 * @param context the application context.
	 * @param filename the full path or the filename relative to the default base path for playlist files. 
	 * 
	 * @return The {@link Intent} to provide to the {@link Audioplayer_1584380269_b9293d93f8_PlaylistManager} to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(
				Audioplayer_1584380269_b9293d93f8_PlaylistManager.ACTION_LOAD, 
				null, 
				context, 
				Audioplayer_1584380269_b9293d93f8_PlaylistManager.class);
		intent.putExtra(Audioplayer_1584380269_b9293d93f8_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 means any file age is accepted, because loadPlaylist checks the age only
		// when it is positive.
		intent.putExtra(Audioplayer_1584380269_b9293d93f8_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Constructor */
	public Audioplayer_1584380269_b9293d93f8_PlaylistManager() {
		super("Audioplayer_1584380269_b9293d93f8_PlaylistManager");
	}
	
	/**
	 * Returns the prefix of the actions handled and broadcast by the 
	 * {@link Audioplayer_1584380269_b9293d93f8_PlaylistManager} service.<br>
	 * The broadcasts are as follows:<br>
	 * <br>
	 * {@link #BROADCAST_PLAYLIST_LOADED}<br>
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}<br>
	 * {@link #BROADCAST_PLAYLIST_SAVED}<br>
	 * {@link #BROADCAST_PLAYLIST_EXPANDED}<br>
	 * {@link #BROADCAST_ERROR}<br>
	 * 
	 * @return The prefix of the actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Gets the last playlist loaded or expanded by this service.
	 * 
	 * @return The last loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Checks if playlist data is currently being expanded.
	 * 
	 * @param contextWrapper - The context used to retrieve the status of playlist operations from SharedPreferences
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the {@link Audioplayer_1584380269_b9293d93f8_PlaylistManager} is loading or expanding data.
	 * 
	 * @param contextWrapper - The context used to retrieve the status of playlist operations from SharedPreferences
	 * @return true if the {@link Audioplayer_1584380269_b9293d93f8_PlaylistManager} is loading or expanding data. false 
	 * otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks whether the {@link Audioplayer_1584380269_b9293d93f8_PlaylistManager} is saving or expanding data.
	 * 
	 * @param contextWrapper - The context used to retrieve the status of playlist operations from SharedPreferences
	 * @return true if the {@link Audioplayer_1584380269_b9293d93f8_PlaylistManager} is saving or expanding data. false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Retrieves the current status of the playlist.
	 * 
	 * @return The playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant, so status names must stay stable across releases.
			status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// if an operation is running, then notify it that it should be cancelled
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Load a playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, but createLoadIntent always puts 0, which
				// turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				
				// A cancel can arrive while loadPlaylist runs, so the result is thrown away if any
				// of the three cancel signals is set, even when a playlist was built.
				if (cancelled || (store != null && store.isCancelled()) 
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(
							Audioplayer_1584380269_b9293d93f8_PlaylistManager.EXTRA_FILENAME, 
							filename);
					broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							playlist.id);
					
					// Broadcasts the Intent to receivers in this application.
					localBroadcastManager.sendBroadcast(broadcastIntent);	
				} else {
					// Playlist could not be loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status here is the one loadPlaylist left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(
							Audioplayer_1584380269_b9293d93f8_PlaylistManager.EXTRA_FILENAME, 
							filename);
					
					// Broadcasts the Intent to receivers in this application.
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getLoadedPlaylist();
				
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = currentPlaylist.id;
				
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				
				// A null filename passes this test, so save may be true while filename is null;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = this.getResources();
					
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						
						if (expander != null) {
							// A resource id of 0, the default when an extra is missing, is not a
							// valid id, and getStringArray throws Resources.NotFoundException for
							// it.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The playback position and modes are copied over so the expanded
							// playlist resumes where the loaded one was.
							expander.trackIndex = currentPlaylist.trackIndex;
							expander.trackOffset = currentPlaylist.trackOffset;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							
							playlist = expander.expand(
									files, titles, descriptions, trackTypes)
									.build();
						}
					} 
				}
				
				// The expander may be cancelled from onStartCommand or onDestroy while expand
				// runs; such a result is dropped and loadedPlaylist stays unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified with the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The expanded playlist takes the place of the loaded one, so a later SAVE
						// writes the expanded data.
						loadedPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						// Broadcasts the Intent to receivers in this application.
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (save) {
						savePlaylist(playlist, filename);
						// The save broadcasts its own SAVED or ERROR result after the EXPANDED
						// broadcast has already gone out.
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A SAVE with no loaded playlist or an empty filename ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here, on the caller's thread, because onHandleIntent runs intents
			// one at a time and would reach it only after the running load or expansion had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				// The service has received a request to stop. Signal loading/expanding task to stop, 
				// and shut the service down
				this.cancelled = true;
				
				if (this.store != null) {
					this.store.state = Playlist.PlaylistStorage.LoadState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The CANCEL intent is still queued after this, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads playlist file data into a temporary playlist object.<br>
	 * <br>
	 * Only called internally by {@code #onHandleIntent}
	 * 
	 * @param filename the name of the file to load
	 * @param maxAgeMillis the age (in milliseconds) of an acceptable playlist file. If it is positive and the file is older than this specified age, then the method returns null.
	 * @return A playlist object, or null if the file could not be found or loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		store = new Playlist.PlaylistStorage();
		Playlist playlist = null;
		
		if (store != null) {
			try {
				// The time is read before loading, so load time does not count toward the file's
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				store.load(this, filename);
				
				// A cancelled load leaves the status at LOADING and returns null; a failed one
				// sets ERROR_LOADING.
				if (!store.isCancelled() && !store.hasFailed()) {
					long timeMillis = currentTimeMillis - store.timestamp;
					
					// A negative age means the file timestamp is later than now; it is treated as
					// stale, as is any file older than maxAgeMillis.
					if (maxAgeMillis > 0 
							&& (timeMillis < 0 || timeMillis > maxAgeMillis)) {
						// The playlist is too old
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Saves the specified playlist with the specified filename. 
	 * 
	 * <br>
	 * Only called internally by {@code #onHandleIntent}
	 * 
	 * @param playlist the playlist to save to the file.
	 * @param filename the filename of the file to create, or an existing file to overwrite
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistStorage(playlist);
		
		if (store == null) {
			return;
		}
		
		try {
			store.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of loading or expanding a playlist. <br>
	 * <br>
	 * Only called internally by {@code #onHandleIntent}. Any other calls should be done through startService() calls.
	 * 
	 * @param status the playlist status resulting from loading or expanding playlist data.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept both in memory, for broadcasts, and in shared preferences, so the
		// static isLoadingOrExpanding-style checks can read it from other components.
		this.writeStatus(PLAYLIST_STATUS, status);
	}
	
	/**
	 * Writes the status of loading or expanding a playlist.<br>
	 * <br>
	 * Only called internally by {@code #onHandleIntent}. Any other calls should be done through startService() calls.
	 * 
	 * @param key - the preference key
	 * @param status - the value to write for the preference key
	 * @see #setStatus
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(Audioplayer_1584380269_b9293d93f8_PlaylistManager.PREFERENCES, MODE_PRIVATE);
		
		if (preferences == null) {
			return;
		}
		
		SharedPreferences.Editor editor = preferences.edit();
		
		if (editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so the status is stored before the following broadcast
			// goes out.
			editor.commit();
		}
	}
	
	/**
	 * Broadcasts that a playlist file has been saved. <br>
	 * <br>
	 * Only called internally by {@code #onHandleIntent}
	 * 
	 * @param filename - the filename of the saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		
		// Broadcasts the Intent to receivers in this application.
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Broadcasts that an error has occurred when loading or saving a playlist file, or when expanding a playlist object. <br>
	 * <br>
	 * Only called internally by {@code #onHandleIntent}
	 * 
	 * @param filename - the filename of the playlist to save to, or load from. Can be null.
	 * @param playlistId - the id of the playlist to expand. Can be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast carries whatever
		// status was set last.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcasts the Intent to receivers in this application.
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sets the last loaded playlist.
	 *
	 * @param playlist - the playlist that has already been loaded
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// This lets an expansion run on a playlist that did not come from a load by this service.
		Audioplayer_1584380269_b9293d93f8_PlaylistManager.loadedPlaylist = playlist;
	}
}
