/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through LocalBroadcastManager
 * broadcasts. A LOAD intent reads a stored playlist through Playlist.PlaylistStore. An EXPAND
 * intent builds a new playlist from the current one plus four string-array resources, and a SAVE
 * intent writes the current playlist to a file. The playlist passed between these steps lives in
 * the static currentPlaylist, so EXPAND and SAVE succeed only after a load, an expansion or
 * setCurrentPlaylist has filled it. Each status change is also written to shared preferences,
 * which lets other components query progress through the static status helpers, while a CANCEL
 * intent is acted on in onStartCommand on the main thread.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast14136_PlaylistManager extends IntentService {

	// Action to load a playlist from a file
	private static final String ACTION_LOAD = "com.ValraDex.ma3aAlquranAlMghamsi1.Podcast14136.PlaylistManager.action.LOAD";

	/**
	 * Shared by every instance and by static callers: it is set by a successful load, by expansion
	 * and by setCurrentPlaylist, and it is read as the source for EXPAND and the target of SAVE.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile; the stored copy in preferences always changes together with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore loader;
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread and polled by the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Builds an Intent to load a playlist from a file.
	 * @return	Intent to load playlist
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast14136_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is read however far back its savedMillis lies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		// For example, "com.ValraDex.ma3aAlquranAlMghamsi1.Podcast14136.PlaylistManager.".
		return PACKAGE + ".";
	}

	// IntentService requires a constructor without arguments
	public Podcast14136_PlaylistManager() {
		super("Podcast14136_PlaylistManager");
	}

	// Playlist actions
	private static final String NAMESPACE 			= "com.ValraDex.ma3aAlquranAlMghamsi1";
	/**
	 * Also serves as the shared-preferences file name through PREFS.
	 */
	private static final String PACKAGE 			= NAMESPACE + "." + "Podcast14136.PlaylistManager";
	private static final String ACTION_PREFIX 		= PACKAGE + ".action.";
	private static final String ACTION_EXPAND 		= ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE 		= ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL 		= ACTION_PREFIX + "CANCEL";
	private static final String BROADCAST_PREFIX 	= PACKAGE + ".broadcast.";

	// Broadcasts
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR 			= BROADCAST_PREFIX + "ERROR";
	
	// Extras
	private static final String EXTRA_PREFIX 		= NAMESPACE + ".PlaylistManager.extra.";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	protected static final String EXTRA_PLAYLIST_ID 	= EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS 		= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID 			= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 		= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Status keys
	private static final String STATUS_KEY 		= "STATUS";

	// Preferences
	private static final String PREFS = PACKAGE;

	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the read playlist only when the store opened without being cancelled or failing and
	 * the file is fresh enough. In every other case it returns null, with status set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or left at LOADING when the store reports itself cancelled or
	 * failed. On success the playlist reaches AudioService before the caller sees it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();	
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {

					// Milliseconds between the load start and savedMillis. A negative value counts as
					// stale. Example: with a max of 86400000, a savedMillis 25 hours back gives
					// 90000000 and so STALE.
					long elapsedMillis = startTime - loader.savedMillis;
					if (maxAgeMsecs > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMsecs)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.setPlaylist(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Does nothing for a null playlist; otherwise it records the playlist as currentPlaylist
	 * before broadcasting, so receivers of PLAYLIST_LOADED can fetch it through
	 * getCurrentPlaylist.
	 */
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		// Send result via local broadcast
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Puts the current status name in the broadcast, so callers must call setStatus before this; a
	 * null filename or id is simply left out of the extras.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		// send error message via broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads playlist meta data from a Playlist object and writes it to a file.
	 * @param 	filename	Path of the playlist file
	 * @param 	playlist	Playlist object
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input and write failures share one error path: status becomes ERROR_SAVING
		// and an error broadcast carries the filename. Example: filename "" leaves successful
		// false, so no store is created and nothing is written.
		boolean successful = true;
		
		if (playlist == null || filename == null || "".equals(filename)) {
			successful = false;
		} else {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();
				successful = false;
			}
		}
		if (successful) {
			sendSavedBroadcast(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so readStatus from another component matches
	 * the status that broadcasts carry.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, status);
	}

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored value must be the name of a
     * PlaylistStatus constant, since Enum.valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains(STATUS_KEY)) {
		        String readStatus = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		        result = PlaylistStatus.valueOf(readStatus);
    		} 
    	}
    	return result;
    }
    
        
    /**
     * commit writes synchronously on the calling thread, so the status is in preferences before
     * any broadcast that follows it.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences appPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (appPrefs != null) {
			SharedPreferences.Editor ed = appPrefs.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				ed.commit();
			}
        }
    }

	/**
	 * These checks read only the stored status, so any component with a context can use them
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate because the service context is usable only from here; all broadcasts
		// go through this instance.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        
        // While status is SAVING, the store is left alone so the write can finish; otherwise a
        // store that is still loading or saving is switched to CANCELLED mode.
        if (status != PlaylistStatus.SAVING) {
			if (loader != null) {	
				if (loader.isLoading() || loader.isSaving()) {
					loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored as LOADING before any checks, so isLoadingOrExpanding reports true for
				// the whole attempt.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The fallback of 86400000 ms is 24 hours and applies only when the intent has no
				// max-age extra; intents from newLoadIntent carry 0.
				final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					// Load and read the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
					// Cancellation wins over any result: even a playlist that loaded, and was
					// already passed to AudioService inside loadPlaylist, ends in
					// CANCELLED_LOADING with an error broadcast.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							sendLoadedBroadcast(playlist, filename);
						} else {
							// send error message via broadcast
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(errorIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once into a local, so later changes to the static field do not affect this
				// expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				Playlist playlist = null;
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = "";
				boolean save = false;
				final String playlistId = sourcePlaylist.id;
				// The four ids must name string-array resources; getStringArray throws
				// Resources.NotFoundException for an id of 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename counts as non-empty here. With the save flag set, it reaches
				// savePlaylist, which rejects it and reports ERROR_SAVING.
				save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				
					// A CANCEL received before expansion begins stops it here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {	
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander playlistExpander = expander;
									// The expander takes the source playlist's location, naming
									// and descriptive fields, while the resource arrays supply the
									// items passed to expand.
									playlistExpander.folderPath = sourcePlaylist.folderPath;
									playlistExpander.filePrefix = sourcePlaylist.filePrefix;
									playlistExpander.fileExtension = sourcePlaylist.fileExtension;
									playlistExpander.mediaType = sourcePlaylist.mediaType;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.imageUrl = sourcePlaylist.imageUrl;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.link = sourcePlaylist.link;
									playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				
				
				// Checked after build because expander.cancel can be called from onStartCommand or
				// onDestroy while expand runs; a cancelled expansion is reported even if it
				// produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the new playlist before currentPlaylist is replaced and
					// the EXPANDED broadcast goes out.
					AudioService.replacePlaylist(playlist);
					
					if (playlist != null) {
						// send result via broadcast
						Intent playlistIntent  = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
					// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or an error for the same playlist.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and treats a null currentPlaylist or filename as
				// an error.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
	    
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as each intent arrives, while earlier work may still be
			// running on the worker thread; onHandleIntent would see the CANCEL only after that
			// work finished.
			if (Podcast14136_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// immediate cancel mode
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id stops the service even with intents still queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
	    
	    // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
	    // it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
