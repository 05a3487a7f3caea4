/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. It reports each outcome as a local broadcast. The static currentPlaylist links
 * the steps: a successful LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a
 * file. Every status change goes both to the volatile status field and to SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. A CANCEL intent is handled
 * on the main thread in onStartCommand, where it marks the file or expander that the worker is
 * using as cancelled; the worker checks those flags after each step.
 */
package zenvilio.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599962_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate; each broadcast in this class goes through it, so none may be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    
    // Intent extras.
    static final String FILENAME     = 
        "zenvilio.ozuna.PlaylistManager.extra.FILENAME";    
    /**
     * Maps to a long in milliseconds; a value of zero or less disables the age check, and when the
     * extra is absent onHandleIntent uses one day.
     */
    static final String MAX_AGE =
        "zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS";    

    static final String PLAYLIST_ID   = 
        "zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID";
    static final String FILES_RES_ID  =
        "zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID =
        "zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID =
        "zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID =
        "zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING =
        "zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String STATUS =
        "zenvilio.ozuna.PlaylistManager.extra.STATUS";
    
    /**
     * Shared by every action and broadcast name below, so receivers can match this service's
     * actions by prefix.
     */
    public static String getActionPrefix() {
        return "zenvilio.ozuna.Audio599962.PlaylistManager.";
    }
    
    // Intent actions handled by the service.
    
    static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";    

    // Actions of the broadcasts sent by the service.
    public static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";    
    
    static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; broadcastError and the NOT_LOADED broadcast copy its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Sets MAX_AGE to 0, so the loaded file is accepted however old it is, unlike the one-day
     * default that applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
                Audio599962_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE, (long)0);
        return loadIntent;
    }
    
    /**
     * Returns null on cancel, read error, stale file, missing file or IOException. On cancel the
     * status stays LOADING; the other cases set it to the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this read as cancelled while the worker thread is still inside read().
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before read(), so the time spent reading does not count toward the age.
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the
                // age exceeds the limit and the result is STALE.
                long nowMilliseconds = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                
                // A negative age means the file's timestamp lies in the future; with a limit set,
                // that is also treated as STALE.
                long playlistAgeMilliseconds =
                    nowMilliseconds - playlistFile.timestamp;
                
                // No limit if maxAgeMilliseconds <= 0.
                if (    (maxAgeMilliseconds > 0)
                     && ((playlistAgeMilliseconds < 0) ||
                         (playlistAgeMilliseconds > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    Playlist playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told about the playlist here, before onHandleIntent checks
                    // for cancellation, so it may receive a playlist that is then reported as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist; 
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
        return null;
    }
    
    // Reads the status of the last load/expand/save from the preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	// Uses the same preference file and "STATUS" key as setStatus; valueOf throws
    	// IllegalArgumentException if the stored text is not a PlaylistStatus name.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "zenvilio.ozuna.Audio599962.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    // Static current playlist.
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    // Used to cancel asynchronous file load or expansion.
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for every intent that this
     * service instance handles afterwards.
     */
    private volatile boolean cancelled;

    static boolean isExpanding(ContextWrapper contextWrapper) 
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading because expansion builds a new playlist from resources.
     */
    static boolean isLoading(ContextWrapper contextWrapper) 
    {
    	PlaylistStatus status = readStatus(contextWrapper);
        return (   (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    /**
     * EXPANDING also counts as saving, because an expand request can end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (   (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio599962_PlaylistManager() {
        super("Audio599962_PlaylistManager");        
    }     
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread as soon as the intent arrives, not after the queued work ahead of
     * it. That lets CANCEL interrupt a load or expansion in progress. The CANCEL intent is still
     * passed to super and queued, and it later reaches onHandleIntent as an empty branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any file access
                // or expansion that is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // Cancel unfinished file access and expansion, but never a save
        // in progress.
        if (status == PlaylistStatus.SAVING) {
        	// Do not cancel saving.        	
        }
        else if (playlistFile != null) {
            if (playlistFile.isReading() || playlistFile.isWriting()) 
            {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (   expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so pollers see LOADING even for requests
                // that fail at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Default: 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
                long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE, 1000 * 60 * 60 * 24);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation takes precedence over the result: even if a playlist was read,
                    // it is dropped, currentPlaylist keeps its old value, and an error broadcast
                    // with CANCELLED_LOADING is sent instead.
                    if (cancelled || 
                        (playlistFile != null && playlistFile.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that reacts by
                            // sending EXPAND or SAVE finds this playlist.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(FILENAME, filename);
                            responseIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);                            
                        }
                    }
                    else {
                        // If playlist is null, the status value will
                        // indicate the reason. 
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadPlaylist has already written the reason into status, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        responseIntent.putExtra(STATUS, status.name());
                        responseIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
            }                    
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// Expansion needs a playlist from an earlier LOAD or EXPAND; without one it ends
            	// at once with ERROR_EXPANDING.
            	Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean savePlaylist = false;

                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);                    
                    return;
                }
                
                // Each resource ID defaults to 0 when its extra is missing, and that 0 is passed
                // as is to getStringArray below.
                int filesId =
                    intent.getIntExtra(FILES_RES_ID, 0);
                int titlesId =
                    intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsId =
                    intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesId =
                    intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                
                // If this option is true, save the expanded playlist to a file. 
                String filename = intent.getStringExtra(FILENAME);
                // A null filename passes this test, because "".equals(null) is false. The save
                // then happens, but savePlaylist rejects the null name with ERROR_SAVING.
                savePlaylist = !"".equals(filename) ? 
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false) :
                        false;
                
                if (cancelled) {
                    // Expanded playlist will be null.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);                    
                    return;
                }
                else if (playlist == null) {
                    // Expanded playlist will be null.
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {

                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand() runs.
                        expander = new Playlist.PlaylistExpander
                            (playlist.id, playlist.title);
                        if (expander != null) {
                            String[] filesArray = 
                                resources.getStringArray(filesId);
                            String[] titlesArray = 
                                resources.getStringArray(titlesId);
                            String[] descriptionsArray = 
                                    resources.getStringArray(descriptionsId);
                            String[] trackTypesArray = 
                                resources.getStringArray(trackTypesId);
                            
                            // Copies the source playlist's metadata so that the expanded playlist
                            // keeps it.
                            expander.creator = playlist.creator;
                            expander.info = playlist.info;
                            expander.annotation = playlist.annotation;
                            expander.image = playlist.image;
                            
                            expandedPlaylist = expander.expand(
                                filesArray, titlesArray, descriptionsArray, 
                                    trackTypesArray).build();
                        }                            
                    }
                }
                
                // Checked after expand() returns, so a cancel that arrived during expansion
                // discards any result and currentPlaylist stays unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);                    
                    return;
                }
                if (expandedPlaylist != null) {
                    // Broadcast a successful response. 
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist before the broadcast, and the EXPANDED
                    // broadcast goes out before any SAVED or save-error broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (expandedPlaylist != null) {
                        currentPlaylist = expandedPlaylist;
                        responseIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);                    
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);                    
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first stops onDestroy from cancelling this write.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds right now, which is the result of the most
                // recent successful load or expansion.
                savePlaylist(
                        Audio599962_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                
            }
        }
    }

    /**
     * Ends in exactly one of two ways: SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with
     * an error broadcast. The second covers a null playlist, a null or empty filename, and an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            try {
                // Stored in the field so that onDestroy can see isWriting(); status is SAVING
                // here, though, so onDestroy does not cancel it.
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile != null) {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);    
    }

    /**
     * Uses commit() rather than apply(), so the value is written before this returns and a
     * readStatus call made afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            "zenvilio.ozuna.Audio599962.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast reports the current status as the reason, so callers must call setStatus
     * before this; the filename and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        responseIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(FILENAME, filename); 
        }
        if (playlistId != null) {
            responseIntent.putExtra(PLAYLIST_ID, playlistId);
        }
       
        broadcastManager.sendBroadcast(responseIntent);
    }
}
