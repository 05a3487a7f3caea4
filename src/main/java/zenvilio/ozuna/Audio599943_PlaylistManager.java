/*
 * Runs playlist load, save and expand jobs as an IntentService, one queued intent at a time on a
 * worker thread, and reports each outcome through local broadcasts. Each job records its progress
 * as a PlaylistStatus, both in a field and in private shared preferences, so the static isLoading,
 * isSaving and isExpanding queries can read the persisted value from other components. A loaded or
 * expanded playlist is handed to AudioService and kept in the static currentPlaylist, which the
 * SAVE action and later EXPAND actions read. A CANCEL intent is acted on in onStartCommand on the
 * main thread, setting volatile flags that the running job checks.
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

public class Audio599943_PlaylistManager extends IntentService {
	
	public Audio599943_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio599943_PlaylistManager");
	}

	/**
	 * Static, so it outlives each service instance; SAVE writes whatever playlist was last set
	 * here, by a load, an expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
	 * main thread read them to cancel the running job.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("zenvilio.ozuna.Audio599943.PlaylistManager.action.LOAD", null, context,
				Audio599943_PlaylistManager.class);
		intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", filename);
		// a maximum age of zero accepts a saved playlist of any age
		intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the read is cancelled, fails, is stale, is missing or throws. A cancelled
	 * read leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark this read cancelled.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before reading, so the read's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Worked example with the default max age of 86400000 ms (one day): a file
					// stamped 90000000 ms ago is STALE, one stamped in the future gives a negative
					// age and is STALE too, and a max age of zero skips the check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistFile(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("zenvilio.ozuna.Audio599943.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// the status is persisted so that other components can query it
		SharedPreferences sp = getSharedPreferences("zenvilio.ozuna.Audio599943.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String ID) {
		Intent intent = new Intent();
		intent.setAction("zenvilio.ozuna.Audio599943.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus first for the broadcast
		// to carry the right reason.
		intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", filename);
		}
		if (ID != null) {
			intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", ID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences("zenvilio.ozuna.Audio599943.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text names no constant; a
			// missing key leaves the result UNKNOWN.
			status = PlaylistStatus.valueOf(PlaylistStatus.class, sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getNamespace() {
		// Action and broadcast names used in this class share this prefix; extra keys use a
		// different one.
		return "zenvilio.ozuna.Audio599943.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// These read the persisted status, not the field, so they work from any ContextWrapper of
		// the app; each call reads preferences anew.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While the status is SAVING the store is not marked cancelled, so an ongoing write is
		// left to finish; reads and writes under any other status are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
			&& (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		// An expander still pending or running is cancelled as well.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
		// onHandleIntent is busy with another job.
		if (intent != null) {
			String action = intent.getAction();
			if ("zenvilio.ozuna.Audio599943.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included, which is why onHandleIntent
		// has an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("zenvilio.ozuna.Audio599943.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename check so isLoading reports true for the
				// whole job.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME");
				// Without the extra the max age defaults to one day; createLoadIntent passes zero,
				// which disables the age check.
				long maxAge = intent.getLongExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				String playlistID = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistID);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals overrides the outcome of loadPlaylist,
					// replacing its status with CANCELLED_LOADING.
					if (!cancelled
						&& (playlistStore == null || !playlistStore.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("zenvilio.ozuna.Audio599943.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							i.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction("zenvilio.ozuna.Audio599943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							i.putExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistID);
					}
				}
			} else if ("zenvilio.ozuna.Audio599943.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static currentPlaylist, so a SAVE with no playlist loaded, expanded or
				// set ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME"));
			} else if ("zenvilio.ozuna.Audio599943.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist playlist = null;
				String playlistID;
				if (current != null) {
					playlistID = current.id;
					// Each resource ID defaults to zero when its extra is absent.
					int filesResID = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResID = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResID = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the flag and a non-empty filename; a null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point stops the job before any resource is
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources r = getResources();
						if (r != null) {
							// Assigned to the field before expanding so onStartCommand or
							// onDestroy can cancel it mid-run.
							playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if (playlistExpander != null) {
								String[] files = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descs = r.getStringArray(descsResID);
								String[] types = r.getStringArray(typesResID);
								playlistExpander.title = current.title;
								playlistExpander.description = current.description;
								playlistExpander.author = current.author;
								playlistExpander.genre = current.genre;
								playlist = playlistExpander.expand(files, titles, descs, types).build();
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent; the optional save then moves the status from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction("zenvilio.ozuna.Audio599943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					playlistID = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if ("zenvilio.ozuna.Audio599943.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

}
