/*
 * Loads a playlist file from internal storage, rebuilds the current playlist from string-array
 * resources, and saves playlists, reporting each result through local broadcasts. Intents are
 * handled one at a time on the IntentService worker thread, and the action string picks the branch
 * in onHandleIntent. Each step records a PlaylistStatus in the volatile status field and in a
 * private SharedPreferences entry, so the static getters can query progress from any component.
 * The loaded or expanded playlist is held in the static currentPlaylist, which the save and expand
 * branches read. A cancel request is handled on the main thread in onStartCommand, which sets
 * flags that the worker checks once its current step returns.
 */
package zenvilio.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio600040_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name below; getActionPrefix exposes it.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "zenvilio.ozuna.Audio600040.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_FILE_LOADED_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_FILE_SAVED_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_FILE_NOT_LOADED_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the action names, so both strings must be matched
     * exactly.
     */
    private static final String EXTRA_FILENAME = "zenvilio.ozuna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "zenvilio.ozuna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING ="zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private SharedPreferences file that setStatus writes and getStatus reads;
     * STATUS_KEY holds a PlaylistStatus constant name.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "zenvilio.ozuna.Audio600040.PlaylistManager";
    private static final String STATUS_KEY ="STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save on the worker thread and marked CANCELLED from the main thread
     * by onStartCommand or onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared within this instance, so any load or expand intent
     * handled afterwards by the same instance reports a cancellation.
     */
    private volatile boolean paused;

    // The current playlist is kept in a static variable.
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate. Every broadcast goes through it, so receivers must register with the
     * local manager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio600040_PlaylistManager() {
        super("Audio600040_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load a playlist from internal storage,
     * without an age limit. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service. A max age of 0 disables the
        // age check; an intent without this extra gets a default of 86400000 ms (24 hours) in
        // onHandleIntent.
        Intent intent = new Intent(Audio600040_PlaylistManager.ACTION_LOAD, null, context, Audio600040_PlaylistManager.class);
        intent.putExtra(Audio600040_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio600040_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist from internal storage unless the stored playlist is older than
     * maxAgeMillisec milliseconds (a non-positive value disables the age check).
     *
     * @return Playlist instance or null if the playlist was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        // Stays null on every failure path; the recorded status tells the caller why.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Check the age of the playlist
                long now = System.currentTimeMillis();

                // The current time is taken before the read, so time spent reading does not add to
                // the computed age.
                playlistFile.read(this, filename);

                // A cancelled read returns null without touching the status; a failed one sets
                // ERROR_LOADING. onHandleIntent then decides whether to report a cancellation.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMillisec 86400000 and a file stamped 90000000 ms before now,
                // the age 90000000 exceeds the limit, so STALE is set and null is returned.
                long playlistAge = now - playlistFile.timestamp;

                // A timestamp later than now gives a negative age, which also counts as stale when
                // the check is active.
                if (maxAgeMillisec > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisec)) {
                    setStatus(PlaylistStatus.STALE);

                    return playlist;
                }

                // The status becomes FRESH and AudioService is notified before onHandleIntent
                // broadcasts the load or updates currentPlaylist.
                playlist = playlistFile.toPlaylist(Audio600040_PlaylistManager.this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            catch (java.io.FileNotFoundException failure) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException failure) {
                failure.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the status of this PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerSettings = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS, Context.MODE_PRIVATE);

        if (playlistManagerSettings != null && playlistManagerSettings.contains(STATUS_KEY)) {
            // valueOf needs the stored string to be an exact constant name, which setStatus
            // guarantees by writing status.name().
            status = PlaylistStatus.valueOf(playlistManagerSettings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    /**
     * Sets the statically kept current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the playlist that the save and expand actions work on.
        Audio600040_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the playlist to internal storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false for a null playlist, a null or empty filename, or a write that throws, and
        // each of these ends in ERROR_SAVING plus an error broadcast.
        boolean playlistSaved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as by the save action because the expand branch calls this method
            // directly.
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a cancel request can mark the file while it is being written.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    playlistSaved = true;
                    // The status is committed before the broadcast, so a receiver that calls
                    // getStatus sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast saved intent
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_FILE_SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(savedIntent);
                }
                catch (java.io.IOException failure) {
                    failure.printStackTrace();
                }
            }
        }

        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING, and the filename may be null.
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of this PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so the static getters see the new status as soon as this
        // returns.
        this.status = status;

        SharedPreferences playlistManagerSettings = getSharedPreferences(PLAYLIST_MANAGER_STATUS, Context.MODE_PRIVATE);

        if (playlistManagerSettings != null) {
            SharedPreferences.Editor editor = playlistManagerSettings.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into EXTRA_STATUS, so callers must call setStatus first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent;
        // Broadcast error intent
        errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_MANAGER_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Finds out whether the PlaylistManager is busy expanding a playlist.
     *
     * @return true if the manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works without a reference to the
        // running service and reflects the last step recorded, even after the service has stopped.
        return (Audio600040_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Finds out whether the PlaylistManager is busy loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio600040_PlaylistManager.getStatus(context);

        // EXPANDING counts as loading here, and as saving in isSavingOrExpanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Finds out whether the PlaylistManager is busy saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio600040_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every branch may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this); // Get an instance of the LocalBroadcastManager ...
    }

    @Override
    public void onDestroy() {
        // File I/O is marked cancelled only when the status is not SAVING, so destroying the
        // service does not flag a save that is in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
            // Cancel the I/O to the playlist file ...
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Only an expander that is still pending or running is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * Loads, expands or saves the requested playlist in a background thread depending on the
     * action specified in the incoming intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Load a playlist into data structure representing a playlist.

            setStatus(PlaylistStatus.LOADING);


            // Load playlist file
            Playlist playlist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default applies only when the extra is absent; createLoadIntent always
            // passes 0.
            final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing filename gives ERROR_LOADING and an error broadcast rather than
            // PLAYLIST_NOT_LOADED.
            if (filename == null || "".equals(filename)) {
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisec);

            // Checked after loading returns, so a cancel that arrives during the read discards
            // even a playlist that loaded successfully and overwrites its FRESH status. A
            // cancelled expander left from an earlier expand intent also triggers this path.
            if (paused || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

                return;
            }

            if (playlist != null) {
                // Broadcast loaded intent, which will be delivered to who's receiving it ...
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_FILE_LOADED_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                // Playlist is not fresh or could not be loaded:
                // Broadcast an intent indicating that either a) the playlist could not
                // be loaded or b) the playlist is stale.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_FILE_NOT_LOADED_ACTION);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // status now holds the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot of the static playlist; when it is null no expansion runs and the branch
            // ends in ERROR_EXPANDING with a null playlist id.
            Playlist oldPlaylist = currentPlaylist;
            String playlistId = null;
            Playlist newPlaylist = null;
            int filesResourceId = 0;
            int titlesResourceId = 0;
            int descriptionsResourceId = 0;
            int trackTypesResourceId = 0;
            boolean savePlaylist = false;
            String filename = null;

            // Expand playlist
            if (oldPlaylist != null) {
                playlistId = oldPlaylist.id;
                // Each of the four ids must name a string-array resource, because all four are
                // passed to getStringArray below.
                filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(Audio600040_PlaylistManager.EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // check and then makes savePlaylist report ERROR_SAVING.
                savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                // A pending cancel stops the work before any resources are read.
                if (paused) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, oldPlaylist.id);

                    return;
                }
                else if (oldPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it from the
                        // main thread while expand runs here.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                        if (expander != null) {
                            files = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Only the id and name go through the constructor, so the remaining
                            // metadata is copied field by field.
                            expander.description = oldPlaylist.description;
                            expander.language = oldPlaylist.language;
                            expander.category = oldPlaylist.category;
                            expander.version = oldPlaylist.version;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            else {
                newPlaylist = null;
            }

            // Checked before the result, so a cancelled expansion is reported even if build
            // returned a playlist.
            if (oldPlaylist != null && expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);
            }
            else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is called before currentPlaylist is replaced, so getCurrentPlaylist
                // still returns the old playlist during this callback.
                AudioService.onPlaylistExpanded(newPlaylist);

                // Broadcast expanded intent, which is delivered to anyone who's interested ...
                if (newPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // Runs after the expanded broadcast, so the status goes from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // With a null currentPlaylist, savePlaylist turns this into ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker, so these flags
        // reach the running task; stopSelf then leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            paused = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Every intent, including a cancel, is passed on and queued; the cancel intent does
        // nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
