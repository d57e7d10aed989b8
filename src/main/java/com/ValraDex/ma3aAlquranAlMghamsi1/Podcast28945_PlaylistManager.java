/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier in onStartCommand on the main thread and passed on through
 * volatile fields. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static status queries can read progress from any component. LOAD stores its
 * result in the static loadedPlaylist, EXPAND rebuilds that playlist from four string-array
 * resources and can chain into a save, and SAVE writes whatever loadedPlaylist holds, with each
 * outcome sent as a local broadcast.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports progress through local
 * broadcasts. The current status is also kept in the shared preferences.
 */
public class  Podcast28945_PlaylistManager extends IntentService
{
    public Podcast28945_PlaylistManager()
    {
        super("Podcast28945_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. The age of 0 turns the age check in loadPlaylist
     * off, so a playlist saved at any time is accepted.
     */
    static Intent newLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(LOAD, null, context, Podcast28945_PlaylistManager.class);
        intent.putExtra(FILENAME, playlistFilename);
        // 0 accepts a playlist of any age
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, checks its saved time against maxAgeMillis, then reads it and hands it to
     * AudioService. It returns null without changing the status when the store is cancelled or
     * failed after open, and returns null with STALE, NOT_FOUND or ERROR_LOADING otherwise.
     * Example: with maxAgeMillis 86400000 and a file saved 172800000 ms ago, the age exceeds the
     * limit, so the status is STALE and the result null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        storage = new Playlist.PlaylistStore();
        if(this.storage == null)
            return null;

        Playlist playlist = null;
        try
        {
            // Taken before opening, so the time spent opening does not count toward the age.
            long nowMillis = System.currentTimeMillis();

            storage.open(this, filename);
            if(this.storage.isCancelled() || this.storage.isFailed())
                return null;

            // A positive maximum age rejects playlists that are too old or dated in the future.
            long ageMillis = nowMillis - storage.savedMillis;
            if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = storage.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist here, but the static loadedPlaylist is set later by
            // onHandleIntent, and only if the load was not cancelled.
            AudioService.setPlaylist(playlist);
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the last status written by saveStatus, or UNKNOWN if none was stored. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name; saveStatus only
     * ever writes names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_TAG, Context.MODE_PRIVATE);
        if((prefs != null) && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    
    /**
     * Receivers build broadcast actions from this prefix plus "broadcast." and a result name such
     * as PLAYLIST_LOADED, since those constants hold only the bare suffix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and sends a PLAYLIST_SAVED broadcast. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if( (playlist != null) &&
            (filename != null) &&
            !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistStore(playlist);
            if(this.storage == null)
                return;
            try
            {
                this.storage.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     * broadcastError reads the field, so setStatus must come before it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        saveStatus(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST + PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        // commit() writes synchronously, so readStatus called from another component sees the new
        // status once this returns.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_TAG, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    // Either parameter may be null, in which case it is left out of the broadcast.
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver learns from this which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(STATUS, status.name());
        if(filename != null)
            intent.putExtra(FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    // Null if no playlist has been loaded.
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the stored status rather than the service field, so it answers without a running
     * service and can report a status left by an earlier run.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        boolean expanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.EXPANDING)
            expanding = true;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING)
            loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if(status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING)
            savingOrExpanding = true;
        return savingOrExpanding;
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled; every broadcast helper depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // Cancel ongoing loading and expanding on exit; a save in progress is left to finish.
        if(this.status != PlaylistStatus.SAVING)
        {
            if(this.storage != null && (this.storage.isLoading() || this.storage.isSaving()))
                this.storage.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        }
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets its starting status first,
     * so the static queries report progress while the work runs.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;

        final String action = intent.getAction();
        if(LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME);
            // Without the extra the limit is one day (24 × 60 × 60 × 1000 ms). newLoadIntent
            // always sends 0 instead.
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails before any file access; the error broadcast then
            // carries that null or empty name.
            if((filename == null) || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over any result. Even a fully loaded playlist is then not stored
            // as loadedPlaylist, and no PLAYLIST_LOADED is sent.
            if(cancelled ||
               (this.storage != null && this.storage.isCancelled()) ||
               (this.expander != null && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST + PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver calling
                        // getLoadedPlaylist sees this playlist.
                        setLoadedPlaylist(playlist);
                        i.putExtra(FILENAME, filename);
                        i.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    // No playlist was loaded; the broadcast carries the status and the filename.
                    Intent i = new Intent();
                    i.setAction(BROADCAST + PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(STATUS, status.name());
                    i.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }

        }
        else if(EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // A local copy, so this branch works on one playlist even if the static field is
            // replaced meanwhile.
            Playlist loadedPlaylist = Podcast28945_PlaylistManager.loadedPlaylist;

            if(loadedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = loadedPlaylist.id;

            // All four array ids are required: 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(FILENAME);
            // An empty filename turns saving off. A missing one does not, and savePlaylist then
            // rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename) ? false :
                intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

            // Checked once before expansion starts; a cancel that arrives during expand() is
            // caught through expander.isCancelled() below.
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if(loadedPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander starts from the loaded playlist's id and title plus the fields
                    // copied below, and takes the tracks from the four resource arrays.
                    this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (this.expander != null)
                    {
                        String[] urls = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        this.expander.author = loadedPlaylist.author;
                        this.expander.imageUrl = loadedPlaylist.imageUrl;
                        this.expander.description = loadedPlaylist.description;
                        this.expander.link = loadedPlaylist.link;
                        this.expander.folderPath = loadedPlaylist.folderPath;
                        this.expander.filePrefix = loadedPlaylist.filePrefix;
                        this.expander.fileExtension = loadedPlaylist.fileExtension;
                        this.expander.mediaType = loadedPlaylist.mediaType;

                        playlist = this.expander.expand(
                            urls,
                            titles,
                            descriptions,
                            trackTypes).build();

                    }
                }
            }

            // A cancelled expansion takes precedence over its result.
            if( (this.expander != null)&&
                 this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if(playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, which is also stored just below.
                AudioService.replacePlaylist(playlist);

                if(playlist != null)
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST + PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE writes it.
                    setLoadedPlaylist(playlist);
                    i.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // The chained save runs in the same worker call, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if(SAVE.equals(action))
        {
            // Saves whatever the static loadedPlaylist holds; if nothing was loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
        else if(CANCEL.equals(action))
        {
            // Handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for
     * onHandleIntent, which is why CANCEL can reach work already running on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancelling sets a flag and stops the running store and expander; work already in
        // progress is not interrupted otherwise.
        if(intent != null &&
           CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;
            if(this.storage != null)
                this.storage.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
            if(this.expander != null)
                this.expander.cancel();
            // Stop the service so that onDestroy() runs
            stopSelf();
        }

        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These fields are written on the main thread by onStartCommand and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore storage;

    private LocalBroadcastManager broadcastManager;

    // -----------------------------------------------------------------------------
    // Shared preferences
    // -----------------------------------------------------------------------------
    private static final String PLAYLIST_MANAGER_TAG = "com.ValraDex.ma3aAlquranAlMghamsi1.Podcast28945.PlaylistManager";
    /**
     * Key for the status name, inside the preferences file named by PLAYLIST_MANAGER_TAG.
     */
    private static final String PREF_STATUS = "STATUS";

    // -----------------------------------------------------------------------------
    // Intent actions
    // -----------------------------------------------------------------------------
    private static final String ACTION_PREFIX = "com.ValraDex.ma3aAlquranAlMghamsi1.Podcast28945.PlaylistManager.";
    public static final String LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

    // -----------------------------------------------------------------------------
    // Intent extras
    // -----------------------------------------------------------------------------
    private static final String EXTRA_PREFIX = "com.ValraDex.ma3aAlquranAlMghamsi1.PlaylistManager.extra.";
    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A long; 0 or any negative value disables the age check, because loadPlaylist only checks
     * when the limit is above 0.
     */
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // -----------------------------------------------------------------------------
    // Broadcast actions
    // -----------------------------------------------------------------------------
    private static final String BROADCAST = ACTION_PREFIX + "broadcast.";
    // Loaded, but not expanded
    public static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; its STATUS extra says why, such as STALE or
     * NOT_FOUND.
     */
    public static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
    public static final String ERROR = "ERROR";

    /**
     * Carries a PlaylistStatus name on PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    public static final String STATUS = EXTRA_PREFIX + "STATUS";

    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Shared by every service instance and by callers of getLoadedPlaylist. LOAD and EXPAND
     * replace it, and SAVE reads it.
     */
    private static Playlist loadedPlaylist;
}
