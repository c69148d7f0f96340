/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request moves a status through
 * setStatus, which keeps it in a field and also writes it to private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from other components. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and the expand and save actions work on
 * that, so a load or setCurrentPlaylist call has to come first. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
 */
package com.almenix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.almenix.app.Playlist.PlaylistBuilder.PlaylistBuilderState;
import com.almenix.app.Playlist.PlaylistStore.PlaylistStoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	
	/**
	 * The last status set; volatile because the worker thread writes it while onDestroy reads it
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The store and builder of the request now running; volatile so onStartCommand can cancel them
	 * from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand on this service
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service instance and is shared with the static getters; it is set
	 * by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Action and broadcast names are built on this prefix, while the extra keys use their own
	 * fixed strings, so senders and receivers must use these constants rather than retyping either
	 * form.
	 */
	public static String getPackagePrefix() {
		return "com.almenix.app.Audioplayer_1606754645_9b60f76e48.PlaylistManager.";
	}
	
	public final static String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public final static String EXTRA_FILENAME = "com.almenix.app.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.almenix.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS: one day, 86,400,000 ms.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	public final static String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public final static String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public final static String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	
	public final static String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public final static String EXTRA_FILES_RES_ID = "com.almenix.app.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.almenix.app.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.almenix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.almenix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.almenix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public final static String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public final static String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	public final static String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	public final static String EXTRA_STATUS = "com.almenix.app.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.almenix.app.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, so a stored playlist of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
    public PlaylistManager() {
        super("PlaylistManager");
    }

	@Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast goes through this manager, so results reach only receivers registered
        // with LocalBroadcastManager in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {       	
            	setStatus(PlaylistStatus.LOADING);
            	
				// Get the filename and max desired age from intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
   				// If no filename was provided, broadcast error & return
				if (filename == null || "".equals(filename)) {
					// Null and empty filenames are both refused before any store is created; a
					// null filename is left out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}		
	            // Else try loading playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            
				// Return if cancelled
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
					// This runs after loadPlaylist returns, so a cancel that arrives once a fresh
					// playlist was built and handed to AudioService still reports
					// CANCELLED_LOADING instead of a loaded broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On success, broadcast playlist loaded and return
				if (playlist != null) {
					// This also makes the loaded playlist current, which the expand and save
					// actions need.
					broadcastPlaylistLoaded(filename, playlist);
				}
				// Otherwise, notify that the playlist wasn't loaded, probably because it was stale or not found
				else {
					// Sent for STALE and NOT_FOUND, and also for ERROR_LOADING from an
					// IOException or a failed store, so receivers should read EXTRA_STATUS to tell
					// these apart.
					broadcastPlaylistNotLoaded(filename);
				}
				
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expanding rebuilds currentPlaylist with tracks read from four string-array
            	// resources named by the intent.
            	setStatus(PlaylistStatus.EXPANDING);
            
				// Get the current Playlist
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four ids must be supplied; 0 is the default and names no resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename still passes this test when the extra asks for saving;
				// savePlaylist then refuses it and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Initialize result
				Playlist expandedPlaylist = null;
				
   				// Check if expansion was cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					// Make sure playlist is not null
					if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Use a PlaylistBuilder to start expanding playlist
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.owner);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistBuilder.name = playlist.name;
								playlistBuilder.genre = playlist.genre;
								playlistBuilder.artist = playlist.artist;
								playlistBuilder.folder = playlist.folder;
								
								expandedPlaylist = playlistBuilder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				
   				// Check if expansion was cancelled
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				// Check if expansion succeeeded
				if (expandedPlaylist != null) {
					// AudioService is told first, then the broadcast makes the result current, so
					// a later save or expand works on the expanded playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the expanded playlist, which the broadcast below
					// makes current too.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast success
					    broadcastPlaylistExpanded(expandedPlaylist);
					// Check if user wants to persist the expanded Playlist
					if (saveAfterExpanding) {
						// Saving comes after the expanded broadcast, so receivers hear of the
						// expansion even if the save then fails with ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever is current; with no current playlist or no filename, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
				// Get the playlist and filename
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
   				// Save the playlist to the specified filename
				savePlaylist(playlist, filename);
				
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	/**
	 * Runs on the main thread as soon as the intent is sent, unlike onHandleIntent, so a cancel
	 * reaches a load or expand already running on the worker; the cancel intent is still queued
	 * afterwards and its handler branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = PlaylistStoreState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A pending or running store is cancelled only when no save is under way, so an interrupted
	 * save is left to go on; a pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
			if (this.status != PlaylistStatus.SAVING) {
				if (playlistStore != null) {
					if (playlistStore.state == PlaylistStoreState.PENDING || playlistStore.state == PlaylistStoreState.RUNNING) {
						playlistStore.state = PlaylistStoreState.CANCELLED;
					}
				}
			}
			if (playlistBuilder != null) {
				if (playlistBuilder.state == PlaylistBuilderState.PENDING || playlistBuilder.state == PlaylistBuilderState.RUNNING) {
					playlistBuilder.cancel();
				}
			}
		super.onDestroy();
	}

    /**
     * Handle action ACTION_LOAD in the provided background thread with the provided
     * parameters.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Set playlistStore to new Playlist.PlaylistStore().
		playlistStore = new Playlist.PlaylistStore();

		// Null comes back for every outcome except a fresh load; the status set on the way tells
		// the caller which one happened.
		Playlist playlist = null;
		try {
			// If playlistStore was successfully created, then try loading playlistStore from filename.
			if (playlistStore != null) {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				// Load playlistStore from specified filename.
				playlistStore.load(this, filename);

   				// If the load was neither cancelled nor failed,
				if (!playlistStore.isCancelled() && playlistStore.state != PlaylistStoreState.FAILED) {
					// check if playlist is fresh (not stale) 
					long age = now - playlistStore.timestamp;
					// if playlist is not fresh, set up error state.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// Example: with maxAgeMillis 86,400,000 and a timestamp two days old, age
						// is 172,800,000, which is over the limit, so the playlist is STALE; a
						// timestamp later than now gives a negative age and is stale too.
						setStatus(PlaylistStatus.STALE);
					}
					// if fresh, create a playlist using playlistStore.
					else {
						// AudioService gets the playlist here, before the caller broadcasts it as
						// loaded.
						playlist = new Playlist(playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.state == PlaylistStoreState.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled store returns null with the status still LOADING, and the caller's
			// cancellation check then reports CANCELLED_LOADING.
			return playlist;
			
		} 
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first or
			// it could never be reached.
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}
    
    /**
     * currentPlaylist is set before sending, so any receiver of this broadcast already sees the
     * new playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read this to tell STALE, NOT_FOUND and ERROR_LOADING apart, since all three
		// arrive as the same broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is always sent; filename and playlist id are added only when known, so receivers
	 * must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Field and preferences are updated together, and commit writes synchronously on the worker
	 * thread, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		saveStatus("STATUS", s);
	}
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences;
    	// This file name and the "STATUS" key must match readStatus or the static status checks
    	// will always answer UNKNOWN.
    	preferences = getSharedPreferences("com.almenix.app.Audioplayer_1606754645_9b60f76e48.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Save new PlaylistStore to file.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// A new store is built from the playlist and replaces any load store, so a later
			// cancel or onDestroy acts on the save.
			playlistStore = new Playlist.PlaylistStore(playlist);
			// Save new PlaylistStore to file.
			try {
		    	if (playlistStore == null) return;
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * EXPANDING counts as loading here because an expand builds a new current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as saving too, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Status is UNKNOWN until the first setStatus writes the key; a stored name that is not a
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences;
    	preferences = context.getSharedPreferences("com.almenix.app.Audioplayer_1606754645_9b60f76e48.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
}
