package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev842139.app998839.Playlist.PlaylistExpander;
import com.mivorio.dev842139.app998839.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread. 
 */
public class Audio555922_PlaylistManager extends IntentService {

	/**
	 * Prefix for all actions supported by this service
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.";

	/**
	 * Prefix for all extras used by this service
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app998839.PlaylistManager.";

	/**
	 * Prefix for all broadcasts sent by this service
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Location for shared preferences used by this service
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev842139.app998839.Audio555922.PlaylistManager";

	/**
	 * Status code preference
	 */
	private static final String STATUS_PREF = "STATUS";

	/** 
	 * Broadcast on error
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/** 
	 * Broadcast when the loading of a playlist has completed
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/** 
	 * Broadcast when a playlist could not be loaded for some reason
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/** 
	 * Broadcast when the expanding of a playlist has completed
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/** 
	 * Broadcast when the saving of a playlist has completed
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Action to load a playlist from a file
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action to save a playlist to a file
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action to expand a playlist into separate tracks and optionally save it
	 * to a file when done
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action to stop loading or expanding a playlist
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** Set the extra below to the filename (without a directory) */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** Set the extra below to the resource id of the string array holding file paths */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	
	/** Set the extra below to the resource id of the string array holding track titles */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	
	/** Set the extra below to the resource id of the string array holding track descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	
	/** Set the extra below to the resource id of the string array holding track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	
	/** Set the extra below to the time in milliseconds that the file can be cached before it will be ignored
	 * If zero, a cached file will never be ignored; if omitted, one day is used
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	
	/** Set the extra below to true to save playlist after expanding it */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extras sent with broadcasts
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Playlist id attached to load, expand and error broadcasts; omitted from error broadcasts
	 * when none is known.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Current play list
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Status of this service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Created in onCreate, so every broadcast helper assumes onCreate has already run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True once a cancel request has been received
	 */
	private volatile boolean cancelled;

	/**
	 * Loader used for the current load or save
	 */
	private volatile PlaylistLoader loader;
	
	/**
	 * Expander for the current expand; onDestroy and a cancel request both call cancel() on it, so
	 * it is volatile.
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * The name is given to the IntentService worker thread; intents are handled one at a time on
	 * that thread.
	 */
	public Audio555922_PlaylistManager() {
		super("Audio555922_PlaylistManager");
	}	

	/**
	 * Creates a new Intent for loading a playlist from a file
	 * @param context - the context to create the intent in
	 * @param filename - the name of the file without a directory
	 * @return the intent to load a playlist from a file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio555922_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero means a cached file is never rejected as stale, unlike the one day
		// default used when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, stale file, missing file or read error, with the status
	 * already set for every case except cancel and failure reported by the loader.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		loader = new PlaylistLoader();
		if (loader != null) {
			try
			{
				// Taken before open() so the time spent opening does not count towards the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (loader.isCancelled() || loader.isFailed())
				{
					return null;
				}

				long fileAge = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. For example, with
				// a one day limit, a file written 90000000 ms ago is rejected, as is one stamped
				// after now.
				if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);				
					return null;
				}
				
				Playlist audioList = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// The service is notified before the caller gets the list and before the loaded
				// broadcast goes out.
				AudioService.onPlaylistLoaded(audioList);								
				
				return audioList;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);								
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the status of the service from the last service invocation, if any
	 * @param context - context to use for preferences
	 * @return the last known state of the service
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		
		if (null != prefs && prefs.contains(STATUS_PREF))
		{
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			return PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, defaultStatus.name()));
		}
		
		return defaultStatus;
	}	

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null list or a null or empty file name is reported as ERROR_SAVING without touching any
	 * file.
	 */
	private void savePlaylist(Playlist audioList, String fileName) {
		if (audioList == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
	
		setStatus(PlaylistStatus.SAVING);			
		loader = new PlaylistLoader(audioList);
		if (loader == null) return;
		
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);			
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);						
		}
	}			
	
	/**
	 * The status is kept in the field for broadcasts and in preferences for the static isX
	 * queries; both must be updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS_PREF, status);
	}

	/**
	 * Broadcast that a playlist has been saved
	 * @param fileName
	 */	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);		
	}

	/**
	 * Save a status preference value to preferences
	 * @param key
	 * @param status
	 */
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so a static getStatus call
				// made right after sees the new value.
				editor.commit();
			}
		}
	}	

	/**
	 * Broadcast an error
	 * @param fileName
	 * @param playlistId
	 */	
	private void broadcastError(String fileName, String playlistId) {
		// The status extra is the current field value, so the status must be set before this is
		// called.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if any playlist is currently being expanded
	 * @param context - context to use for preferences
	 * @return true if expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if any playlist is currently loading or expanding
	 * @param context - context to use for preferences
	 * @return true if loading or expanding a playlist
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if any playlist is currently saving or expanding
	 * @param context - context to use for preferences
	 * @return true if saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Local broadcasts stay within this app
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is left running so the file is not left partly written; a load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service can be handed a null intent.
		if (intent == null) 
			return;

		final String action = intent.getAction();
		// Load
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after the load returns, because a cancel request can arrive from the main
			// thread at any point while it runs.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);				
				return;
			}
			
			if (result != null) {
				Playlist audioList = result;
				if (audioList != null) {
					// Broadcast success
			    	Intent playlistLoaded = new Intent();
			    	playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
			    	playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			    	
			    	// Stored before the broadcast so receivers that call getCurrentPlaylist see
			    	// the new list.
			    	currentPlaylist = audioList;
			    	playlistLoaded.putExtra(EXTRA_FILENAME, filename);
			    	playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, audioList.id);
			    	
			    	broadcastManager.sendBroadcast(playlistLoaded);
				}
				
				return;
			}
			
			// Broadcast error
	    	Intent playlistNotLoaded = new Intent();
	    	playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	// The status tells receivers why loading failed, for example STALE or NOT_FOUND.
	    	playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
	    	playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
	    	
	    	broadcastManager.sendBroadcast(playlistNotLoaded);			
			return;
		}

		// Expand
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expands whatever list was loaded or set most recently; fails if none is held.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);				
				return;
			}

			Playlist audioList = null;
			String playlistId = playlist.id;
			// Missing resource ids default to 0, and getStringArray throws for that id, so callers
			// must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this check; savePlaylist then reports it as an error.
			final boolean saveAfterExpanding = !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {						
					expander = new PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {								
						String[] files = resources.getStringArray(filesResId);				
						String[] titles = resources.getStringArray(titlesResId);				
						String[] descriptions = resources.getStringArray(descriptionsResId);				
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.link = playlist.link;
						
						audioList = expander.addTracks(files, titles, descriptions, trackTypes).build();	
					}
				}									
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);				
			} else if (audioList != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// The service is given the list before expansion, not the expanded result.
				AudioService.onPlaylistExpanded(playlist);

				if (audioList != null) {
					// Broadcast success
			    	Intent playlistExpanded = new Intent();
			    	playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			    	
			    	// The expanded list replaces the current one before the expanded broadcast and
			    	// any save.
			    	currentPlaylist = audioList;
			    	playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, audioList.id);
			    	
			    	broadcastManager.sendBroadcast(playlistExpanded);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(audioList, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);				
			}

			return;
		}

		// Save
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			Playlist audioList = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(audioList, filename);			
			return;
		}		

		// Cancel
		if (ACTION_CANCEL.equals(action)) {
			// Real cancellation is handled in onStartCommand; the queued intent only needs to be
			// drained.
			return;
		}		
	}
	
	// Allows cancellation of the current load, expand and save process
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// Stops the service once its queue has been handled; onDestroy then cancels any loader
			// or expander still running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
