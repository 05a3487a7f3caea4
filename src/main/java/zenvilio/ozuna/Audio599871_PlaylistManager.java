/*
 * Background service that loads, expands and saves one shared playlist, handling queued intents
 * one at a time and reporting each outcome as a local broadcast. A LOAD reads a file into the
 * static cached playlist. An EXPAND builds a larger playlist from four string-array resources on
 * top of the cached one, and may save it afterwards. A SAVE writes the cached playlist to a file.
 * Each step records a PlaylistStatus in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries work from any ContextWrapper. A CANCEL intent is caught in onStartCommand on
 * the main thread, which sets the volatile fields that the worker thread checks after loading or
 * expanding.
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

public class Audio599871_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives a single service instance. LOAD and EXPAND replace it, SAVE
     * and EXPAND read it, and setCachedPlaylist lets other code set it directly.
     */
    private static Playlist cachedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread. Within an instance, cancelled is only ever set, never
     * cleared.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the latest status. setStatus also persists it, and broadcastError reports
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio599871_PlaylistManager() {
        super("Audio599871_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist. Without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("zenvilio.ozuna.Audio599871.PlaylistManager.action.LOAD", null, context, Audio599871_PlaylistManager.class);
        intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. Cancel leaves
     * the status untouched; the other cases set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        try {
            loader = new Playlist.PlaylistFile();
            if (loader == null) {
                return null;
            }
            // The time is taken before the read, so however long reading takes does not add to the
            // computed age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.read(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A positive maximum age marks playlists older than it (or dated in the future) as stale
            long age = currentTimeMillis - loader.timestamp;
            // Example: with the default limit of 86400000 ms and a file stamped 25 hours ago, age
            // is 90000000. That is above the limit, so the status becomes STALE and nothing is
            // returned.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only a fresh playlist reaches AudioService, and it gets there before onHandleIntent
            // broadcasts PLAYLIST_LOADED.
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when none has been stored.
     * The static queries use it, so callers need no service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("zenvilio.ozuna.Audio599871.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "zenvilio.ozuna.Audio599871.PlaylistManager.";
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, fails with ERROR_SAVING before any file is
     * touched. Otherwise the outcome is announced as either PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component straight afterwards
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("zenvilio.ozuna.Audio599871.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status as the cause of failure, so setStatus must be called first. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, an active read or write is marked cancelled, except while the status is
        // SAVING, so a save in progress is left to finish.
        if (!(status == PlaylistStatus.SAVING || loader == null || (!loader.isReading() && !loader.isWriting()))) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Only an expander that is still pending or running gets cancelled.
        if (!(expander == null || (!expander.isPending() && !expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("zenvilio.ozuna.Audio599871.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, used when the intent carries no maximum age.
                long maxAge = intent.getLongExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAge);
                // Cancellation wins over any result: even a playlist that did load is reported as
                // CANCELLED_LOADING.
                if (this.cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedBroadcast.addCategory("android.intent.category.DEFAULT");
                        // The cache is set before the broadcast goes out, so receivers that call
                        // getCachedPlaylist see the new playlist.
                        cachedPlaylist = loaded;
                        loadedBroadcast.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", fileName);
                        loadedBroadcast.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                } else {
                    Intent notLoadedBroadcast = new Intent();
                    notLoadedBroadcast.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
                    // The status left by loadPlaylist tells receivers why nothing was loaded.
                    notLoadedBroadcast.putExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS", status.name());
                    notLoadedBroadcast.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(notLoadedBroadcast);
                }
            } else if ("zenvilio.ozuna.Audio599871.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = cachedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each extra names a string-array resource holding files, titles, descriptions
                    // and track types, passed to expand in that order.
                    int filesResId = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing file name still allows saving, and
                    // savePlaylist then fails it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist takes its id and title from the cached one,
                            // and below also its author, image URL, description and website.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.description = playlist.description;
                                this.expander.website = playlist.website;
                                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion gives CANCELLED_EXPANDING. Otherwise, a null build
                    // result gives ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedBroadcast = new Intent();
                                expandedBroadcast.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the cache, so a later SAVE writes
                                // the expanded version.
                                cachedPlaylist = expanded;
                                expandedBroadcast.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(expandedBroadcast);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when no playlist is cached, so the error carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("zenvilio.ozuna.Audio599871.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached at this moment. With nothing cached, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(cachedPlaylist, intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME"));
            } else {
                "zenvilio.ozuna.Audio599871.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because queued intents run one at a
        // time. A queued cancel would only arrive after the work it is meant to stop.
        if (intent != null && "zenvilio.ozuna.Audio599871.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, which then runs the cancellation checks in onDestroy.
            stopSelf();
        }
        // The intent is still passed to the superclass, so CANCEL is also queued and later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
