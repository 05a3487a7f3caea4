package zenvilio.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for asynchronously handling requests to
 * the service on a worker thread. Loads and saves playlists and
 * expands playlists into their tracks from resource arrays.
 */
public class Audio599954_PlaylistManager extends IntentService {
    
    // Actions understood by this service
    private static final String ACTION_LOAD = "zenvilio.ozuna.Audio599954.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "zenvilio.ozuna.Audio599954.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "zenvilio.ozuna.Audio599954.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "zenvilio.ozuna.Audio599954.PlaylistManager.action.CANCEL";
    
    // Extras carrying additional configuration data for the action to be performed
    private static final String EXTRA_FILENAME = "zenvilio.ozuna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "zenvilio.ozuna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID";
	// Key and name of the shared preferences holding the status
    private static final String TAG_STATUS = "STATUS";
    private static final String PREFERENCES_NAME = "zenvilio.ozuna.Audio599954.PlaylistManager";
    private static final String PREFERENCES_PREFIX = "zenvilio.ozuna.Audio599954.PlaylistManager.";
	private static Playlist currentPlaylist;// shared by the load, expand and save requests
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	// Broadcasts sent by this service
    public static final String BROADCAST_PLAYLIST_LOADED = "zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.ERROR";

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio599954_PlaylistManager() {
        super("Audio599954_PlaylistManager");
    }
    
    /**
     * Returns a newly constructed Intent configured for launching this service 
     * to load a playlist without checking its age
     * 
     * @param context A Context to use for constructing the returned Intent
     * @param filename The filename of the playlist to load
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
		// This literal must match ACTION_LOAD, or onHandleIntent ignores the request.
		return new Intent("zenvilio.ozuna.Audio599954.PlaylistManager.action.LOAD",
				null,
				context, Audio599954_PlaylistManager.class)
		.putExtra(EXTRA_FILENAME, filename)
		.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    }

    /**
     * Loads a playlist
     * 
     * @param filename The filename of the playlist to load
     * @param maxAgeMilliscs The maximum age of the file to be loaded - files older than this
     *               will not be loaded. A value of 0 or less indicates to not check the file date
     * @return The Playlist loaded, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliscs) {
        Playlist loadedPlaylist = null;
        // Load playlist file
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return loadedPlaylist;
		}
        try {
            // The time is taken before the load, so age counts from when the request started, not
            // from when the file finished reading.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
			// A cancel returns null without changing status, so it stays at what the caller set
			// (LOADING from onHandleIntent). A failure sets ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			}
            // A timestamp later than now gives a negative age, which counts as stale whenever the
            // check is on.
            long age = now - loader.timestamp;
            // Example: with maxAge 86,400,000 (one day) and a file written 90,000,000 ms ago, the
            // result is STALE and null.
            if (maxAgeMilliscs > 0
                && (age < 0 || age > maxAgeMilliscs)) {// file too old
                setStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }
            else {
                loadedPlaylist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // This runs before onHandleIntent stores the playlist in currentPlaylist.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }
    
    /**
     * Returns the status of the PlaylistManager
     *
     * @param context Context that will be used to get the shared preferences
     * @return The stored status of the PlaylistManager - UNKNOWN
     *          if no status has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned only when no status was ever stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(TAG_STATUS)) {
            // A stored string that is not a PlaylistStatus constant name makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    static public String getPreferencesPrefix() {
        return PREFERENCES_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio599954_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, falls through to ERROR_SAVING. The error
        // broadcast then has no filename extra.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While status is SAVING, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast message indicating complete
                Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
		// Nothing to save, or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Record the status to local storage
     * 
     * @param newStatus The new status to be stored
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is volatile because onDestroy and onStartCommand read it on the main thread
        // while requests run on the worker.
        status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(TAG_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				ed.commit();
			}
		}
    }
    
    /**
     * Broadcasts an error status with an optional associated filename and playlist id
     * 
     * @param filename The filename (which may be null) associated with the error
     * @param playlistId The playlist id (which may be null) associated with the error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio599954_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status field, so callers must call setStatus before
        // this.
        broadcastIntent.putExtra(Audio599954_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audio599954_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current playlist
     * 
     * @return The current playlist - may be null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this field, so it must be set before any intent is handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any load or expansion still in progress
     */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled
        if (this.status != PlaylistStatus.SAVING
				&& this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
			// Only a load or expansion still running is cancelled, so stopping the service does
			// not abort a save.
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;  //abort loading
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();// abort expanding
        }
        super.onDestroy();
    }

    /**
     * Handle an intent here
     * 
     * @param intent The Intent to be handled
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                // createLoadIntent sends 0 instead, which skips the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);// one day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); //report on error condition
					return;
				}
                Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING, not NOT_LOADED.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null); //report on error condition
                    return;
                }
				if (loadedPlaylist == null) {
					// Not found, stale or failed to load
					Intent not_loaded_intent = new Intent();
					not_loaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
					// ERROR_LOADING, or still LOADING when the loader failed.
					not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
					not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(not_loaded_intent);
					return;
				}
				// Broadcast message indicating new playlist is ready
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before broadcasting, so receivers that call
				// getCurrentPlaylist see the new one.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
            }
			if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This reads the static field once, so a concurrent setCurrentPlaylist does not
                // change the playlist being expanded.
                Playlist destPlaylist = currentPlaylist;
				if (destPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);//no playlist to expand
					return;
				}
					Playlist expandedPlaylist = null;
					String destPlaylistId = destPlaylist.id;

					// All four resource ids must be supplied. Resource id 0 is never valid, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);// default id is 0
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty check. In that case savePlaylist
					// later reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The flag is set by onStartCommand on the main thread. It is never cleared, so
                // later requests on this instance also see it.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, destPlaylist.id);
					return;
                } else {
					Resources resources = getResources();
					if (resources != null) {
					//Expand playlist items to the corresponding tracks
					this.expander = new Playlist.PlaylistExpander(destPlaylist.id, destPlaylist.name);
					if (this.expander != null) {
					String[] files = resources.getStringArray(filesResourceId);
					String[] titles = resources.getStringArray(titlesResourceId);
					String[] descriptions = resources.getStringArray(descriptionsResourceId);
					String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					// Metadata is copied from the source playlist so the expanded one keeps it.
					this.expander.description = destPlaylist.description;
					this.expander.author = destPlaylist.author;
					this.expander.category = destPlaylist.category;
					this.expander.language = destPlaylist.language;
					expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
					}
				}
                    // Checked after build, so a cancel that arrives during expansion takes
                    // priority over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, destPlaylistId);
						return;
					}
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast message indicating new playlist is ready
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);				
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers read the expanded version.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
					// SAVED or ERROR.
					if (saveAfterExpansion) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, destPlaylistId);// broadcast error condition
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when it has a playlist and a filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - the cancellation was already flagged in onStartCommand
				;
            }
        }
    }

    /**
     * Handles requests to cancel any pending operation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives. onHandleIntent would only
        // reach it after the current request finishes, so cancelling must happen here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
				this.expander.cancel();
            }
            // Stops the service; onDestroy then also cancels any loader or expander still running.
            stopSelf();
        }
        // The cancel intent is still queued, so it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
