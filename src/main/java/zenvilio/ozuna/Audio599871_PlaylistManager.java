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

/**
 * Runs LOAD, EXPAND and SAVE jobs one at a time on the worker thread. Each step is saved to shared
 * preferences so other components can read the progress through readStatus without binding.
 */
public class Audio599871_PlaylistManager extends IntentService {

    /**
     * Shared by every job: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist cachedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio599871_PlaylistManager() {
        super("Audio599871_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("zenvilio.ozuna.Audio599871.PlaylistManager.action.LOAD", null, context, Audio599871_PlaylistManager.class);
        intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", str);
        // A maximum age of 0 turns the staleness check off. An intent without this extra gets
        // 86400000 ms (24 hours) instead.
        intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. Cancel leaves
     * the status untouched; the other cases set it.
     */
    private Playlist loadPlaylist(String str, long j) {
        try {
            loader = new Playlist.PlaylistFile();
            if (loader == null) {
                return null;
            }
            // Taken before load() so reading time doesn't add to the age. For example, with a max
            // age of 86400000 a file stamped 90000000 ms earlier is stale.
            long currentTimeMillis = System.currentTimeMillis();
            loader.read(this, str);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // A positive maximum age marks playlists older than it (or dated in the future) as stale
            long age = currentTimeMillis - loader.timestamp;
            if (j > 0 && (age < 0 || age > j)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            // The status reads FRESH before AudioService is told about the playlist.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Falls back to UNKNOWN when no status was ever written. valueOf throws if the stored name
     * matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("zenvilio.ozuna.Audio599871.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "zenvilio.ozuna.Audio599871.PlaylistManager.";
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * A missing playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage. PLAYLIST_SAVED is sent only after save() returns.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, str);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", str);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(str, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored status is current before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("zenvilio.ozuna.Audio599871.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra carries the current field, so setStatus must come first. Filename and ID
     * are added only when non-null.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS", status.name());
        if (str != null) {
            intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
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
        // A loader busy with a save is left running. Only a pending or running load is marked
        // cancelled.
        if (!(status == PlaylistStatus.SAVING || loader == null || (!loader.isReading() && !loader.isWriting()))) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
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
                String stringExtra = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME");
                // The 24-hour default applies only when the extra is absent. createLoadIntent
                // always sends 0.
                long longExtra = intent.getLongExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked before the result, so a playlist that arrives alongside
                // a cancel is neither cached nor announced.
                if (this.cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Cached before the broadcast so receivers calling getCachedPlaylist see
                        // the new playlist.
                        cachedPlaylist = loadPlaylist;
                        intent2.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent3 = new Intent();
                    intent3.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Carries the reason set inside loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    intent3.putExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS", status.name());
                    intent3.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if ("zenvilio.ozuna.Audio599871.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the cached playlist, so a LOAD or setCachedPlaylist must come
                // first. With nothing cached it ends at ERROR_EXPANDING with no filename or ID.
                Playlist playlist = cachedPlaylist;
                if (playlist != null) {
                    String str = playlist.id;
                    // Each extra names a string-array resource holding files, titles, descriptions
                    // and track types, passed to expand in that order.
                    int intExtra = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra2 = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag set and a non-empty filename. A null
                    // filename still passes here and is then refused by savePlaylist.
                    boolean z = (!"".equals(stringExtra2) && intent.getBooleanExtra("zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist playlist2 = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id and title; author, image URL, description and
                            // website are copied onto it below.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.website = playlist.website;
                                playlist2 = playlistExpander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                            }
                        }
                    }
                    // A cancelled expander outranks a built playlist, giving CANCELLED_EXPANDING
                    // instead of EXPANDED.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        Playlist playlist3 = playlist2;
                        if (playlist3 != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist3);
                            if (playlist3 != null) {
                                Intent intent4 = new Intent();
                                intent4.setAction("zenvilio.ozuna.Audio599871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent4.addCategory("android.intent.category.DEFAULT");
                                cachedPlaylist = playlist3;
                                intent4.putExtra("zenvilio.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
                                this.broadcastManager.sendBroadcast(intent4);
                            }
                            // The save runs inside this same job after the EXPANDED broadcast,
                            // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (z) {
                                savePlaylist(playlist3, stringExtra2);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, str);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            } else if ("zenvilio.ozuna.Audio599871.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached. With nothing cached, the result is ERROR_SAVING.
                savePlaylist(cachedPlaylist, intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME"));
            } else {
                "zenvilio.ozuna.Audio599871.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // IntentService queues intents and handles them one by one, so CANCEL is caught here to
        // reach the job already running. The flag stays set for the rest of this service instance.
        if (intent != null && "zenvilio.ozuna.Audio599871.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
