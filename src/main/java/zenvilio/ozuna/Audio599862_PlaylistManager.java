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

// This IntentService background "worker" loads and saves Playlists and expands them
// as needed, without blocking the main UI thread.
// Results are reported to the rest of the app through local broadcast Intents.
public class Audio599862_PlaylistManager extends IntentService {

  // ========================================================================================
  // Intents sent TO the PlaylistManager
  //
  private static final String ACTION_PREFIX = "zenvilio.ozuna.Audio599862.PlaylistManager.";
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  // Intent Action passed to the service to load the Playlist.  Extras should include:
  // - PlaylistManager.FILENAME_KEY: a string that contains the name of the file to load.
  // Any error will be sent back via PlaylistStatus.ERROR_LOADING.
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  /**
   * Builds a LOAD request that accepts a saved Playlist of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio599862_PlaylistManager.class);
    intent.putExtra(FILENAME_KEY, filename);
    // Set the age of the file we'll accept to 0, so we never reject a saved Playlist as being
    // "too old".
    intent.putExtra(EXTRA_MAX_AGE_KEY, 0L);
    return intent;
  }

  // Intent Action passed to the service to save the Playlist.  Extras should include:
  // - PlaylistManager.FILENAME_KEY: a string that contains the name of the file to save.
  // Any error will be sent back via PlaylistStatus.ERROR_SAVING.
  // The service should already have a Playlist in memory to save.
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  // Intent action passed to the service to expand the current Playlist with the track lists
  // read from the string-array resources given in the extras.
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  // An Intent with the action ACTION_CANCEL is used to stop any loading or expanding that is
  // currently in progress, and to stop the PlaylistManager.
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // ========================================================================================
  // Intent extras keys
  //
  private static final String EXTRA_PREFIX = "zenvilio.ozuna." + "PlaylistManager.extra.";
  // The key for an int extra for the resource ID of a string array that contains a list of
  // audio file names that should be used to build a Playlist.
  public static final String EXTRA_PREFIX_FILE_RES_ID_KEY = EXTRA_PREFIX + "FILES_RES_ID";
  // The key for an int extra for the resource ID of a string array that contains a list of
  // titles to be used for a list of audio files in a playlist.
  public static final String EXTRA_PREFIX_TITLE_RES_ID_KEY = EXTRA_PREFIX + "TITLES_RES_ID";
  // The key for an int extra for the resource ID of a string array that contains a list of
  // descriptions to be used for a list of audio files in a playlist.
  public static final String EXTRA_PREFIX_DESCRIPTION_RES_ID_KEY = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  // The key for an int extra for the resource ID of a string array that contains a list of
  // track types to be used for a list of audio files in a playlist.
  public static final String EXTRA_PREFIX_TRACK_TYPE_RES_ID_KEY = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  // The key for the PlaylistManager's PlaylistStatus (e.g. LOADING) used in intent extras.
  public static final String STATUS_KEY = EXTRA_PREFIX + "STATUS";
  // The key for a String extra for a filename to load or save a Playlist to.
  public static final String FILENAME_KEY = EXTRA_PREFIX + "FILENAME";

  // The key for getting the maximum age milliseconds of a data file from Intent extras.
  // If a LOAD request gets a file older than this, then it responds with a STALE PlaylistStatus.
  public static final String EXTRA_MAX_AGE_KEY = "zenvilio.ozuna." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Setting this flag on an EXPAND request will save the expanded Playlist immediately
  // after the EXPAND has completed.
  public static final String EXTRA_SAVE_AFTER_EXPANDING_FLAG = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  // The key for a String extra with a playlist's ID.
  public static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "PLAYLIST_ID";

  // ============================================================
  // Intents sent FROM the PlaylistManager
  //
  private static final String BROADCAST_PREFIX = "zenvilio.ozuna.Audio599862.PlaylistManager.broadcast.";

  /**
   * This field is static, so the Playlist is shared with the rest of the process and outlives this
   * service instance. It is replaced only when a load or an expand succeeds.
   */
  private static Playlist currentPlaylist = null;
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // The current status of the Service.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager broadcaster;
  // Playlist objects know how to save themselves to and load themselves from a file.
  // We pass the actual loading and saving off to the Playlist.
  private volatile Playlist.PlaylistFile store;
  private volatile Playlist.PlaylistExpander expander;

  public Audio599862_PlaylistManager() {
    super("Audio599862_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A CANCEL request is handled here, on the main thread, so it can stop work that is
    // already running in onHandleIntent().
    if ( (intent != null) && (ACTION_CANCEL.equals(intent.getAction())) ) {
      // This flag is volatile because the worker thread reads it. It stays set for the life of
      // this service instance, so later requests on the same instance see it too.
      cancelled = true;
      if (store != null)
        store.state = Playlist.PlaylistFile.FileState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // After stopSelf(), IntentService shuts down its worker looper, so requests still waiting in
      // the queue are not handled by this instance.
      stopSelf();
    }

    // The CANCEL intent is still queued by the superclass. onHandleIntent() ignores it because no
    // action branch matches.
    return super.onStartCommand(intent, flags, startId);
  }

  private volatile boolean cancelled;

  @Override
  public void onDestroy() {
    // Stop any loading or expanding that is still in progress.
    if ( (status != PlaylistStatus.SAVING) && (store != null) &&
         ((store.isReading()) || (store.isWriting())) ) {
      store.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ( (expander != null) && ( (expander.isPending()) || (expander.isRunning()) ) ) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(FILENAME_KEY);
      // Grab the max-age setting, with the default set for SAVED_PLAYLIST_MAX_AGE_MILLISECS.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_KEY, SAVED_PLAYLIST_MAX_AGE_MILLISECS);

      // An empty or missing filename is reported as ERROR_LOADING without touching the store.
      if ( (filename == null) || ("".equals(filename)) ) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation is checked after the load returns. A CANCEL that arrives mid-load reports
        // CANCELLED_LOADING even if the file was read.
        if ( (cancelled) ||
             ( (store != null) && (store.isCancelled()) ) ||
             ( (expander != null) && (expander.isCancelled()) ) ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // If playlist is null here, then there was some problem loading from the saved file
        // -- loadPlaylist() sets the status to NOT_FOUND, STALE, or ERROR_LOADING.
        if (playlist == null) {
          Intent statusIntent = new Intent();
          statusIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          statusIntent.putExtra(STATUS_KEY, status.name());
          statusIntent.putExtra(FILENAME_KEY, filename);
          broadcaster.sendBroadcast(statusIntent);
          return;
        }

        // FILENAME_KEY and PLAYLIST_ID_KEY come in together.
        if (playlist != null) {
          Intent statusIntent = new Intent();
          statusIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          statusIntent.putExtra(FILENAME_KEY, filename);
          statusIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
          broadcaster.sendBroadcast(statusIntent);
        }
      }
    }
    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Taking a local copy keeps this expand working on one Playlist even if setCurrentPlaylist()
      // is called meanwhile.
      Playlist playlistToExpand = currentPlaylist;
      if (playlistToExpand == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // Save the current playlist's ID here, for reporting errors.
      String playlistID = playlistToExpand.id;

      int filesResID = intent.getIntExtra(EXTRA_PREFIX_FILE_RES_ID_KEY, 0);
      int titlesResID = intent.getIntExtra(EXTRA_PREFIX_TITLE_RES_ID_KEY, 0);
      int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX_DESCRIPTION_RES_ID_KEY, 0);
      int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX_TRACK_TYPE_RES_ID_KEY, 0);
      String filename = intent.getStringExtra(FILENAME_KEY);
      // Only an empty filename turns saving off here. A null filename with the flag set still
      // reaches savePlaylist(), which then reports ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_FLAG, false);

      Playlist playlist = null;
      Resources resources;
      String[] files;
      String[] titles;
      String[] descriptions;
      String[] trackTypes;

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      }
      // The Playlist must expand its Tracks based on the ResourceIDs passed in.
      else if (playlistToExpand == null) {
        // Nothing to expand.
      }
      else if ( (resources = getResources()) == null) {
        // No resources to read the track lists from.
      }
      else if ( (expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name)) == null) {
        // The expander could not be created.
      }
      else {
        // All four resource-ID extras are needed. A missing extra reads as 0, and
        // getStringArray(0) throws Resources.NotFoundException, which is not caught here.
        files = resources.getStringArray(filesResID);
        titles = resources.getStringArray(titlesResID);
        descriptions = resources.getStringArray(descriptionsResID);
        trackTypes = resources.getStringArray(trackTypesResID);

        expander.name = playlistToExpand.name;
        expander.description = playlistToExpand.description;
        expander.title = playlistToExpand.title;
        expander.artwork = playlistToExpand.artwork;

        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
      }

      if ( (expander != null) && (expander.isCancelled()) ) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
      }
      else if (playlist != null) {
        setStatus(PlaylistStatus.EXPANDED);

        AudioService.onPlaylistExpanded(playlist);

        // If we have a good playlist now, then we make it the current one and tell the world.
        if (playlist != null) {
          Intent statusIntent = new Intent();
          statusIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          statusIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
          broadcaster.sendBroadcast(statusIntent);
        }

        // If the saveAfterExpanding flag is set and the filename isn't empty, the expanded
        // playlist is saved right away.
        if (saveAfterExpanding) {
          savePlaylist(playlist, filename);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
      }

    }
    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_KEY));
    }
 }

  private void savePlaylist(Playlist playlistToSave, String filename) {
    if ( (playlistToSave == null) || (filename == null) || ("".equals(filename)) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // store now refers to this save, so a CANCEL or onDestroy() during the save can reach it.
    store = new Playlist.PlaylistFile(playlistToSave);
    if (store == null) return;

    try {
      store.write(this, filename);
      setStatus(PlaylistStatus.SAVED);

      // Notify potential listeners that the playlist was saved.
      Intent statusIntent = new Intent();
      statusIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      statusIntent.putExtra(FILENAME_KEY, filename);
      broadcaster.sendBroadcast(statusIntent);
    }
    catch (IOException ex) {
      // This also catches FileNotFoundException, for example when the file cannot be created.
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // ========================================================================================
  //               Support for IntentService requests and broadcast updates
  // ========================================================================================

  // The status is also kept in shared preferences, so it can be queried from outside the service.
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences p = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    if (p != null) {
      SharedPreferences.Editor e = p.edit();
      if (e != null) {
        e.putString(STATUS_PREF_KEY, newStatus.name());
        // commit() writes synchronously, so getStatus() called right after this returns sees the
        // new value.
        e.commit();
      }
    }
  }

  // An error condition during LOAD, SAVE, or EXPAND invokes a call here, which broadcasts
  // an error message including the status code.
  private void broadcastError(String filename, String playlistID) {
    Intent statusIntent = new Intent();
    statusIntent.setAction(BROADCAST_PREFIX + "ERROR");
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra(STATUS_KEY, status.name());
    if (filename != null)
      statusIntent.putExtra(FILENAME_KEY, filename);
    if (playlistID != null)
      statusIntent.putExtra(PLAYLIST_ID_KEY, playlistID);
    broadcaster.sendBroadcast(statusIntent);
  }

  // These getters read the last status saved in shared preferences.
  private static final String PREF_FILE_NAME =  "zenvilio.ozuna.Audio599862.PlaylistManager";
  private static final String STATUS_PREF_KEY =  "STATUS";

  static PlaylistStatus getStatus(ContextWrapper activity) {
    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    SharedPreferences p = activity.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
    if ( (p != null) && (p.contains(STATUS_PREF_KEY)) )
      retVal = PlaylistStatus.valueOf(p.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    return retVal;
  }

  static boolean isExpanding(ContextWrapper activity) {
    return getStatus(activity) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper activity) {
    // An EXPANDING status also counts as loading.
    PlaylistStatus status = getStatus(activity);
    return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
  }

  static boolean isSavingOrExpanding(ContextWrapper activity) {
    PlaylistStatus status = getStatus(activity);
    return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
  }

  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved Playlist counts as fresh for 24 hours unless
   * the request sets its own max age.
   */
  private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

  // Loads a saved Playlist from the given file.  Returns null and sets the status if the file
  // is missing, stale or unreadable.  A maxAge of 0 or less accepts a file of any age.
  private Playlist loadPlaylist(String filename, long maxAge) {
    // store is replaced before loading, so a CANCEL arriving during this load marks this file as
    // cancelled.
    if ( (store = new Playlist.PlaylistFile()) == null) return null;

    Playlist playlist = null;

    try {
      long now = System.currentTimeMillis();
      store.read(this, filename);
      // If the load was cancelled or failed without throwing, playlist stays null. A cancel leaves
      // the status as LOADING and a failure sets ERROR_LOADING. The caller then reports either
      // CANCELLED_LOADING or PLAYLIST_NOT_LOADED.
      if (!(store.isCancelled()) && !(store.hasFailed()) ) {
        // Example: saved at 10:00:00 and loaded at 11:00:00 gives an age of 3,600,000 ms, which
        // the default max age accepts. A clock set back after the save gives a negative age, which
        // counts as stale.
        long age = now - store.timestamp;
        // The saved Playlist is too old if its age is less than 0, or greater than the maximum
        // number of milliseconds allowed for saved files.
        // Negative ages would be possible if a system time update moved the clock back from the
        // last save.
        if ( (maxAge <= 0) || ( (0 <= age) && (age <= maxAge) ) ) {
          playlist = store.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          AudioService.onPlaylistLoaded(playlist);
        }
        else {
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        }
      }
      else if (store.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
    }
    catch(FileNotFoundException ex) {
      setStatus(PlaylistStatus.NOT_FOUND);
      playlist = null;
    }
    catch(IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      playlist = null;
    }

    return playlist;
  }

}
