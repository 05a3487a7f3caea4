/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * selected by the action of the intent that started it. Progress is kept as a PlaylistStatus, both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * read helpers, and outcomes go out as local broadcasts. The static currentPlaylist links the
 * jobs: a load or an expand stores its result there, and expand and save read it, so a playlist
 * must be loaded or set before either of them is requested. A cancel request arrives through
 * onStartCommand on the main thread and sets volatile flags that the running job checks.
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

public class Audio599937_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand on the main thread reads these and cancels them while the
	 * worker thread is still using them.
	 */
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a cancel request and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "zenvilio.ozuna.Audio599937.PlaylistManager.";
	private static final String PREFERENCES_NAME = "zenvilio.ozuna.Audio599937.PlaylistManager";
	
	private static final String ACTION_LOAD = makeAction(ACTION_PREFIX, "LOAD");
	private static final String ACTION_EXPAND = makeAction(ACTION_PREFIX, "EXPAND");
	private static final String ACTION_SAVE = makeAction(ACTION_PREFIX, "SAVE");
	private static final String ACTION_CANCEL = makeAction(ACTION_PREFIX, "CANCEL");
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * 24 hours, which is 86,400,000 ms; used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String EXTRA_PREFIX = "zenvilio.ozuna.PlaylistManager.";
	private static final String EXTRA_FILENAME = makeExtra(EXTRA_PREFIX, "FILENAME");
	private static final String EXTRA_MAX_AGE_MILLISECS = makeExtra(EXTRA_PREFIX, "MAX_AGE_MILLISECS");
	private static final String EXTRA_FILES_RES_ID = makeExtra(EXTRA_PREFIX, "FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = makeExtra(EXTRA_PREFIX, "TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = makeExtra(EXTRA_PREFIX, "DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = makeExtra(EXTRA_PREFIX, "TRACK_TYPES_RES_ID");
    private static final String EXTRA_PLAYLIST_ID = makeExtra(EXTRA_PREFIX, "PLAYLIST_ID");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = makeExtra(EXTRA_PREFIX, "SAVE_AFTER_EXPANDING");
    private static final String EXTRA_STATUS = makeExtra(EXTRA_PREFIX, "STATUS");

	public Audio599937_PlaylistManager()
	{
		super(Audio599937_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private static String makeAction(String prefix, String action) {
		return prefix + "action." + action;
	}

	private static String makeExtra(String prefix, String extra) {
		return prefix + "extra." + extra;
	}	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio599937_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the loaded file acceptable whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, missing file or stale file, and leaves the reason in status
	 * for the caller's broadcast. On success it also notifies AudioService before the caller sends
	 * its own broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before the read, so the age is measured from when loading began.
			long now = System.currentTimeMillis();
			playlistLoader.read(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read leaves status at LOADING; onHandleIntent then records
				// CANCELLED_LOADING.
				return null;
			}
			// For example, with maxage 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
			// which is past the limit, so the file is STALE. A timestamp in the future gives a
			// negative age and is also treated as STALE.
			long age = now - playlistLoader.timestamp;
			// A max age of zero or less accepts a file of any age
			if ((maxage > 0) && ((age < 0) || (age > maxage))) {
				updateStatus(PlaylistStatus.STALE);
				playlist = null;
			} else {
				playlist = playlistLoader.toPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until some job has stored a status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here as well as in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened, so
	 * updateStatus must be called before this.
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
	 * commit writes synchronously, so once this returns, readStatus in another component sees the
	 * new value. The field keeps a copy for the broadcast extras.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesUpdater = preferences.edit();
			if (preferencesUpdater != null) {
				preferencesUpdater.putString("STATUS", status.name());
				preferencesUpdater.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a queued job is still running. The cancel intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			Playlist playlist = null;
			// A null or empty filename fails at once with ERROR_LOADING and never touches the
			// loader.
			if ((filename != null) && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxage);
			} else {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation wins over any result, checked through the flag and through both
			// workers, even if loadPlaylist returned a playlist.
			if (cancelled
					|| ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {

				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The loaded playlist becomes the one that later expand and save requests act on.
				currentPlaylist = playlist;
				String playlistId = null;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				if (playlist != null) {
					playlistId = playlist.id;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
				}
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist newPlaylist = null;
			String playlistId = null;
			final boolean saveAfterExpanding;
			final String filename;
			if (playlist != null) {
				// Resource ids default to 0 when the extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlistId = playlist.id;
				// An empty filename turns off the save. A null filename leaves it on if requested,
				// and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					newPlaylist = null;
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Copies the current playlist's id, name and metadata into the
							// expander, then builds a new playlist from the four parallel string
							// arrays.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.language = playlist.language;
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				// Checked after expansion because a cancel can arrive from the main thread while
				// expand is running.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before it replaces
					// currentPlaylist and the EXPANDED broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (newPlaylist != null) {
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			}
			broadcastManager.sendBroadcast(broadcastIntent);
			// The save runs in the same job after the broadcast, so receivers see
			// PLAYLIST_EXPANDED first and PLAYLIST_SAVED or ERROR afterwards.
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current, loaded or expanded; with none, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Requires a playlist and a non-empty filename. On success status ends at SAVED and
	 * PLAYLIST_SAVED is broadcast with the filename; an IOException ends at ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a later cancel or destroy acts on this write.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.write(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onDestroy() {
		// A file read or write still running is cancelled on destroy, except while status is
		// SAVING, so a save in progress is not cut off.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// Only an expander that is pending or running is cancelled; a finished one is left alone.
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
