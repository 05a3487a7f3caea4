/*
 * Keeps an in-memory map of downloaded audio files keyed by URL, saves and restores it through
 * separate saver, loader and updater services, and drives a downloader service, with all results
 * coming back as local broadcasts. Callers start it with action intents or bind to it;
 * onStartCommand routes each action to save, load, download or delete. The receivers registered in
 * onCreate react to worker results: they update item state in cacheMap, re-send results as this
 * service's own broadcasts, and start a queued load once a save ends. startSaver stores the map in
 * a static table under its file name before starting the saver, which is given only that name. A
 * change time and a completed-save time decide whether a save is needed, and a count of active
 * downloads keeps the service in the foreground until the last one ends.
 */
package zenvilio.ozuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One map is current at a time: currentFile names it and cacheMap holds it, while the static
 * cacheMaps table (created on the first putCacheMap, so null until then) keeps maps by file name
 * across service instances. The other fields track the single save and single load in flight, each
 * identified by file name, with an empty string meaning none.
 */
public class AudioCacheService extends Service implements PendingCacheTask {
    
    /* AudioCacheService static props */
    private static Map<String, AudioCacheMap> cacheMaps; // keys: String file names, values: AudioCacheMap instances
    /* props */
    private String currentFile = ""; // current audio cache file
    /**
     * A file to load once the running save completes, is cancelled or fails; the saver receiver
     * starts that load and clears it, and loadFile also clears it when asked to load that same
     * name.
     */
    private String nextFile = ""; // next audio cache file
    /**
     * Stops loadFile from starting a second load of a name already loading, and filters loader
     * CANCELLED, FILE_NOT_FOUND and ERROR results to the load in flight.
     */
    private String loadingFile; // audio cache file currently loading
    /**
     * Stops startSaver from starting a second save of the same name, and filters saver results so
     * only the save in flight is acted on.
     */
    private String savingFile; // audio cache file currently saving
    private StatusListener listener;
    /**
     * Set from savingTime when a save completes, not from the completion time, so edits made while
     * the save ran still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Moved forward on every status change of the attached map and after each load or merge;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    // When the running save started: changes after it are not in that save.
    private long savingTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created in the constructor so it exists before onCreate, replaced by loads, opens and
     * merges, and set to null in onDestroy; the public accessors below treat null as an empty
     * cache.
     */
    AudioCacheMap cacheMap;
    /**
     * Keys this instance started downloading or saw a DOWNLOADING broadcast for; each handler that
     * empties it sets it back to null, which is why isDownloading checks for null.
     */
    private Set<String> downloadingFiles;
    /**
     * Raised once per download() call that reaches startForeground and lowered when one of those
     * downloads ends; clamped at zero. Example: two downloads start, giving 2; the first
     * DOWNLOADED gives 1 and the service stays in the foreground; the second gives 0, so a pending
     * save starts and the notification is removed.
     */
    private int activeCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager broadcastManager;

    /* listeners */
    private AudioCacheMap.FileDeleteListener cacheMapListener = new AudioCacheMap.FileDeleteListener() {

        // Reports the result of a file deletion done by the map: a DELETED broadcast on success,
        // otherwise an error broadcast whose message names the path and whose file extra holds the
        // key.
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }

    };
    /**
     * Every status change in the attached map marks it as changed, so the next only-if-changed
     * save and saveIfModified write it; the change is then broadcast and passed to the listener
     * field when one is set.
     */
    private StatusListener cacheItemListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusUpdating(key, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }

    };

    /**
     * The map made here has only its delete listener; onCreate attaches the status listener once
     * the broadcast manager exists, since status changes broadcast through it.
     */
    public AudioCacheService() {
        super();
        this.cacheMap = new AudioCacheMap(this.cacheMapListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE; the manager is used for
        // progress updates of the download notification.
        this.notificationManager = (NotificationManager)this.getSystemService("notification");

        // Notification channels exist only from Android 8; the id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel is low importance, hidden on the lock screen,
        // and has no badge, light or vibration.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is the shared AudioCacheMap.EMPTY instance, so the status
        // listener set next is not attached to that shared object.
        if (this.cacheMap == null
                || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
        }
        this.cacheMap.statusListener = this.cacheItemListener;

        // Registers for the five FileDownloader result actions; the filter also lists the default
        // category, which the matching broadcasts carry.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("zenvilio.ozuna.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("zenvilio.ozuna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("zenvilio.ozuna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("zenvilio.ozuna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("zenvilio.ozuna.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("zenvilio.ozuna.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // An empty savingFile means no save is in flight, so the first startSaver for any
                // name is allowed.
                this.savingFile = "";
            }
        }

        // Registers for the loader's results, including FILE_NOT_FOUND, which covers both plain
        // loads and merge requests.
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("zenvilio.ozuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("zenvilio.ozuna.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("zenvilio.ozuna.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }

        // Registers for the updater's results, which report downloads written into a cache file
        // other than the current one.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("zenvilio.ozuna.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("zenvilio.ozuna.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action reads its own extras; START and SET_ITEM do nothing, and other actions fall
        // through. START_NOT_STICKY tells the system not to recreate the service just to redeliver
        // a null intent after it is killed.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

            // nothing to do

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // save cache file using an AudioCacheSaver service
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to currentFile; when both are empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0)
                    && (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            boolean checkSave = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // The condition reduces to "not checking, or checking and changed": with
            // ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime.
            if (!checkSave
                    || (checkSave && this.hasUnsavedChanges())) {
                this.saveCacheFile(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // load cache file using an AudioCacheLoader service
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            // loadFile ignores an empty name and a name that is already loading.
            this.loadFile(filename);

        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // download a file
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE true only skips download()'s already-cached check; the file is then
            // fetched again.
            boolean overwrite = intent.getBooleanExtra("zenvilio.ozuna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("zenvilio.ozuna.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("zenvilio.ozuna.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoplay, pendingIntent);

        } else if (action.equals(ACTION_DELETE)) {
            // delete a file and its associated key
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped here; outcomes reach listeners as DELETED or ERROR
            // broadcasts.
            this.deleteCachedFile(key);

        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results that arrive after this point are not
        // handled by this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the marker lets the final saveIfModified below start even while an earlier
            // save of the same file is still running, since startSaver skips a name equal to
            // savingFile.
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // save the cache map if necessary
        this.saveIfModified();

        // The map can stay in the static cacheMaps table after this instance is gone, so its
        // listeners are detached to stop it calling back into this service.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.fileDeleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /* private methods and classes */

    private final NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared by the foreground notification and every progress update, on the
        // channel created in onCreate; it is ongoing, alerts only once and shows no time.
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences,
     * so "old.dat" becomes the key "notfound_old.dat"; mergeCacheFile reads the same key and skips
     * marked files. A null or empty name is ignored, and apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null
                && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry, since ConcurrentHashMap does not accept null values; a null or
     * empty key does nothing.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null
                && key.length() > 0) {
            // initialise the cacheMaps map if necessary
            if (AudioCacheService.cacheMaps == null) {
                // Created on the first put; getCacheMap returns null for every name until then.
                AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (map != null) {
                    AudioCacheService.cacheMaps.put(key, map);
                } else {
                    AudioCacheService.cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * The downloaded file of a URL in the screens' shared cache file, or null when it holds none.
     */
    static String getDownloadedFile(String key) {
        // Reads only the map registered under "audio_cache.dat"; nothing is returned when that map
        // is not registered.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The file must exist on disk as well, so an entry marked cached whose file was removed
        // gives null.
        if (map != null && map.isCached(key) && new File(map.getFilePath(key)).exists()) {
            return map.getFilePath(key);
        }
        return null;
    }

    /**
     * Returns null for a null or empty name, before the first put, and for names with no
     * registered map.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null
                && key.length() > 0
                && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Both times start at zero, so a new instance has no unsaved changes. Example: a save started
     * at 900 completes, setting lastSaveTime to 900; a status change at 1000 makes this true until
     * a later save completes.
     */
    private final boolean hasUnsavedChanges() {
        // check whether the currently loaded cache file was modified
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Saves to currentFile; with no current file, startSaver receives an empty name and does
     * nothing.
     */
    private final void saveIfModified() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * A save of a different name may start while one runs; savingFile then names the newer one, so
     * the saver receiver drops results for the earlier save. startForegroundService is used
     * because on Android 8 and later a plain start from the background can be refused, and the
     * started service must then call startForeground itself.
     */
    private final void startSaver(String key, AudioCacheMap map) {
        // start an AudioCacheSaver to start saving to the current audio cache cacheMap file
        if (key != null && key.length() > 0
                && map != null
                && !key.equals(this.savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, since the intent
            // carries only that name.
            AudioCacheService.putCacheMap(key, map);
            saveIntent.putExtra(EXTRA_FILENAME, key);
            this.savingFile = key;
            // Recorded before the saver starts, so any change after this moment stays newer than
            // the lastSaveTime the SAVED result will set.
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Always saves the current map, under whatever name is passed, even when that name is not
     * currentFile.
     */
    private final void saveCacheFile(String key) {
        // save the cache to the current audio cache cacheMap file
        AudioCacheService.this.startSaver(key, this.cacheMap);
    }

    /**
     * With no map registered under the name, a new empty map is made, registered and loaded.
     * Otherwise the registered map gets this service's listeners and, when the flag is true and it
     * differs from the current map, receives the current map's items before becoming current.
     * currentFile is set in both cases.
     */
    private final void setCurrentFile(String key, boolean loadIfNotFound) {
        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(key);
        if (loadedMap == null) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
            this.cacheMap.statusListener = this.cacheItemListener;
            // store a key and reference to the new cache cacheMap
            AudioCacheService.putCacheMap(key, cacheMap);
            // The loader's LOADED result is acted on only when its name equals currentFile, which
            // is set right after this call.
            this.loadFile(key);
        } else {
            loadedMap.fileDeleteListener = this.cacheMapListener;
            loadedMap.statusListener = this.cacheItemListener;

            if (loadIfNotFound
                    && this.cacheMap != null
                    && loadedMap != this.cacheMap) {
                // copy the last map to preserve cache items
                loadedMap.merge(this.cacheMap);
            }

            this.cacheMap = loadedMap;
        }
        this.currentFile = key;
    }

    /**
     * False for a null key or when nothing is tracked.
     */
    final boolean isDownloading(String key) {
        return (this.downloadingFiles != null && key != null && this.downloadingFiles.contains(key));
    }

    /**
     * An ArraySet keeps each key once, so a DOWNLOADING broadcast for a key download() already
     * added changes nothing.
     */
    private final void addDownloading(String key) {
        if (this.downloadingFiles == null) {
            this.downloadingFiles = new ArraySet<String>();
        }
        this.downloadingFiles.add(key);
    }

    /* broadcasts */
    private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
    /**
     * Every outgoing action is this prefix plus a suffix, so SAVED is
     * "zenvilio.ozuna.AudioCache.broadcast.SAVED".
     */
    public static final String BROADCAST_PREFIX = "zenvilio.ozuna.AudioCache.broadcast";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".LOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + ".CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + ".STATUS_CHANGE";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".SAVED";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + ".DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + ".DOWNLOADED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + ".DELETED";
    /**
     * These extra keys appear on this service's own broadcasts and also on intents sent to and
     * received from the worker services, so FILENAME and FROM_URI are read from worker results
     * too.
     */
    private static final String EXTRA_STATUS = "zenvilio.ozuna.extra.STATUS";
    private static final String EXTRA_FILENAME = "zenvilio.ozuna.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "zenvilio.ozuna.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "zenvilio.ozuna.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "zenvilio.ozuna.extra.TO_PATH";
    private static final String EXTRA_FILE = "zenvilio.ozuna.extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = "zenvilio.ozuna.extra.ERROR_MESSAGE";

    /**
     * All outgoing broadcasts go through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries neither an error message nor a key, only an empty file extra, so receivers cannot
     * tell which item failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Callers pass the item key as the first argument, so EXTRA_FILE holds the key while the
     * message names the path.
     */
    final void broadcastErrorMessage(String path, String errmsg) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errmsg);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, path);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private final void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private final void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum constant name, with EXTRA_FILE holding the key.
     */
    private final void broadcastStatusUpdating(String key, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Acts only on results whose name equals savingFile. Each outcome clears savingFile and starts
     * the load queued in nextFile; only SAVED moves lastSaveTime, so after a cancel or error the
     * map still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenvilio.ozuna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // file saved
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null
                        && filename.equals(AudioCacheService.this.savingFile)) {
                    // Example: a save starts at 5000, a change arrives at 5200, and the save
                    // completes at 5400; lastSaveTime becomes 5000, still below 5200, so the map
                    // remains unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    AudioCacheService.this.broadcastSaved(filename);

                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.nextFile != null
                            && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        // Needed beside the clearing inside loadFile, because loadFile skips a
                        // name that is already loading and leaves nextFile untouched.
                        AudioCacheService.this.nextFile = "";
                    }
                }

            } else if ("zenvilio.ozuna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // save was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null
                        && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.nextFile != null
                            && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }

            } else if ("zenvilio.ozuna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // file error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null
                        && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";

                    if (AudioCacheService.this.nextFile != null
                            && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE, set only by mergeCacheFile in this class, picks between folding another
     * cache file into the current one and taking a plain load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenvilio.ozuna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // file loaded
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("zenvilio.ozuna.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // merge the loaded cache map into the current one and delete its file
                    boolean deleted = false;
                    // The current file's own name is not merged into itself; for any name that
                    // fails these checks nothing changes and nothing is broadcast.
                    if (filename != null
                            && filename.length() > 0
                            && !filename.equals(AudioCacheService.this.currentFile)) {
                        // Looks up the map registered under the merged file's name; when there is
                        // none, the merge does nothing.
                        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
                        if (loadedMap != null) {
                            loadedMap.fileDeleteListener = AudioCacheService.this.cacheMapListener;
                            loadedMap.statusListener = AudioCacheService.this.cacheItemListener;

                            // if this wasn't already the cache cacheMap
                            // append the current cacheMap items to the loaded map
                            if (loadedMap != AudioCacheService.this.cacheMap
                                    && AudioCacheService.this.cacheMap != null) {
                                // The current items go into the loaded map, which then becomes
                                // current and is registered under currentFile, so the merged
                                // file's map takes over the current name.
                                loadedMap.merge(AudioCacheService.this.cacheMap);
                            }

                            AudioCacheService.this.cacheMap = loadedMap;
                            AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);

                            // delete the cache file
                            File file = AudioCacheService.this.getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs in the background and its result is
                            // ignored.
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                                    @Override
                                    public final void onComplete(boolean success) {
                                        // nothing to do once the old cache file is deleted
                                    }

                                });
                                task.execute(new String[]{path});
                            }

                            // store this in preferences so we don't try and merge/delete it
                            // again in future
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);

                            // The map stays registered under currentFile but is removed under the
                            // old name. The old name was marked not found just before, whether or
                            // not its file existed, so mergeCacheFile will not request it again.
                            if (AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            deleted = true;
                        }
                    }
                    if (deleted) {
                        // The merge counts as a change, so the next only-if-changed save writes
                        // the merged map; LOADED carries the merged file's name.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is acted on only for the current file; a load for a name that
                    // open has since replaced is ignored.
                    if (filename != null
                            && filename.length() > 0
                            && filename.equals(AudioCacheService.this.currentFile)) {
                        // When a map is registered under this name, setCurrentFile takes its
                        // second branch with merging on, so items in the map that was current
                        // while loading ran, such as downloads started meanwhile, are folded into
                        // the loaded map.
                        AudioCacheService.this.setCurrentFile(filename, true);

                        if (filename.equals(AudioCacheService.this.nextFile)) {
                            AudioCacheService.this.nextFile = "";
                        }
                        // Counts as a change, so the loaded-and-merged map is written by the next
                        // only-if-changed save or saveIfModified.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }

            } else if ("zenvilio.ozuna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // loading was cancelled
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported; the cancelled broadcast carries its name.
                if (filename != null
                        && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }

            } else if ("zenvilio.ozuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found or can't load it
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("zenvilio.ozuna.extra.MERGE_AND_DELETE", false);
                // A merge source that cannot be found is only marked, so mergeCacheFile skips it
                // later; no broadcast is sent for it.
                if (mergeAndDelete) {
                    // store this in preferences so we don't try and merge it
                    // again in future
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null
                        && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }

            } else if ("zenvilio.ozuna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // file error
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("zenvilio.ozuna.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored, and the name is not marked, so
                // a later mergeCacheFile may try it again.
                if (!mergeAndDelete
                        && filename != null
                        && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /* downloads */
    public static final String ACTION_START = "zenvilio.ozuna.AudioCache.action.START";
    /**
     * The intent actions onStartCommand matches.
     */
    public static final String ACTION_LOAD_CACHE = "zenvilio.ozuna.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "zenvilio.ozuna.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "zenvilio.ozuna.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "zenvilio.ozuna.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "zenvilio.ozuna.AudioCache.action.DELETE";

    /**
     * Returns true if the key is already downloading, already cached with its file present, or
     * queued now. Returns false with no network, no map, or a null or empty key. A download that
     * starts counts itself in activeCount and enters the foreground; a cached one autoplays at once.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // send a file to be downloaded using a FileDownloader service
        if (this.isDownloading(key)) {
            // already downloading
            return true;
        }

        // The checks below run only with a map and a non-empty key; otherwise the result is false.
        if (this.cacheMap != null
                && key != null
                && key.length() > 0) {
            // With overwrite set, or when the map does not list the key as cached, this block is
            // skipped and the file is fetched.
            if (!overwrite && this.cacheMap.isCached(key)) {
                // already cached to the saved file
                String file = this.cacheMap.getFilePath(key);
                // An entry marked cached whose file is missing on disk falls through and is
                // downloaded again.
                File cacheFile = new File(file);
                if (cacheFile.exists()) {
                    // fully downloaded to the file
                    this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    // The item is set READY first, which also marks the map as changed through the
                    // status listener.
                    this.broadcastAlreadyInCache(key, file);
                    if (autoplay && pendingIntent != null) {
                        try {
                            // A PendingIntent cancelled by its owner throws here; the exception is
                            // swallowed and the call still returns true.
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }

            // Checked after the cache lookup, so a cached file is reported and played even with no
            // network.
            if (!NetworkUtils.isAvailable()) {
                return false;
            }

            // Clears any text left on the shared builder by earlier progress updates before the
            // foreground notification is shown.
            Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();
            this.activeCount++;
            // Enters the foreground before the download starts, so the service stays alive while
            // downloads run.
            this.startForeground(R.id.audio_download_notification, notification);
            // QUEUED marks the map as changed and broadcasts STATUS_CHANGE through the status
            // listener.
            this.cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

            // need the folder available
            File folder = new File(this.cacheMap.getFolderPath());
            // The folder must exist before the downloader writes into it; mkdirs does nothing when
            // it already exists.
            folder.mkdirs();

            String pendingPath = this.cacheMap.createFilePath(key);
            // The target path is stored in the map first, so the intent below reads it back from
            // the map.
            this.cacheMap.setFilePath(key, pendingPath);

            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, key);
            downloadIntent.putExtra(EXTRA_TO_PATH, this.cacheMap.getFilePath(key));
            downloadIntent.putExtra("zenvilio.ozuna.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file current now; FileDownloaderReceiver compares
            // this tag with currentFile to tell whether the result belongs to the loaded map.
            downloadIntent.putExtra("zenvilio.ozuna.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            downloadIntent.putExtra("zenvilio.ozuna.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The downloader always receives OVERWRITE false; the overwrite argument only decides
            // whether the cached check above runs.
            downloadIntent.putExtra("zenvilio.ozuna.extra.OVERWRITE", false);
            ArrayList<String> mimetypes = new ArrayList<String>();
            mimetypes.add("text/html");
            downloadIntent.putStringArrayListExtra("zenvilio.ozuna.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
            this.startService(downloadIntent);
            // Added after the service start, so a DOWNLOADING broadcast for the key finds it
            // tracked either way.
            this.addDownloading(key);
            return true;
        }
        return false;
    }

    /**
     * Queues a download with no overwrite and no autoplay; the result is that of download().
     */
    public final boolean queueDownload(String key) {
        return this.download(key, false, false, null);
    }

    /**
     * A cancel is sent only for items the current map shows as QUEUED or DOWNLOADING; the outcome
     * arrives as a CANCELLED broadcast handled by FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null
                && key != null
                && key.length() > 0) {
            CacheItem.CacheState status = this.cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("zenvilio.ozuna.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra("zenvilio.ozuna.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("zenvilio.ozuna.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Each result is handled only when the download was tagged with the current file or the
     * current map already has the key; this instance's own downloads are the ones counted in
     * activeCount and downloadingFiles.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // test whether this downloader was downloading on behalf of the cache file that's now loaded
            String downloaderFile = intent.getStringExtra("zenvilio.ozuna.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a.dat" is current, then open switches to "b.dat";
            // the tag "a.dat" no longer matches, so the result is handled here only if b's map has
            // the key.
            boolean downloaderIsAttached = (downloaderFile != null
                    && downloaderFile.equals(AudioCacheService.this.currentFile));
            if ("zenvilio.ozuna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // don't want to do anything if we never knew about this file
                    if (downloaderIsAttached
                            || AudioCacheService.this.cacheMap.hasItem(key)) {

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // DOWNLOADING broadcasts from the downloader also track the key, so
                        // downloads not started through download() end up in downloadingFiles too.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // add to the current set of downloading files
                        AudioCacheService.this.addDownloading(key);

                        AudioCacheService.this.broadcastDownloading(key, path);
                    }
                }
            }
            if ("zenvilio.ozuna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // download complete
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (downloaderIsAttached
                            || AudioCacheService.this.cacheMap.hasItem(key)) {

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Setting cached before the status means anything notified of DOWNLOADED
                        // already sees the item as cached.
                        AudioCacheService.this.cacheMap.setCached(key, true); // have to do this first
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("zenvilio.ozuna.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("zenvilio.ozuna.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Computed before the key leaves downloadingFiles, since isDownloading
                        // reads that set.
                        boolean wasMine = (downloaderIsAttached
                                || AudioCacheService.this.isDownloading(key));
                        if (AudioCacheService.this.downloadingFiles != null) {
                            // remove from the set of downloading files
                            AudioCacheService.this.downloadingFiles.remove(key);
                            // An emptied set goes back to null, which isDownloading treats as
                            // nothing downloading.
                            if (AudioCacheService.this.downloadingFiles.isEmpty()) {
                                AudioCacheService.this.downloadingFiles = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // Only downloads this instance counted lower activeCount; the last one
                        // starts a save of the changed map and leaves the foreground.
                        if (wasMine) {
                            AudioCacheService.this.activeCount--;
                            if (AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    if (!downloaderIsAttached) {
                        // cacheMap file that's not currently attached
                        // update the map on disk
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // For a download tagged with another cache file, the updater is asked to
                        // record it in that file on disk; its SAVED result comes back to
                        // AudioCacheUpdaterReceiver. This runs even when the current map also had
                        // the key and was updated above.
                        if (downloaderFile != null && downloaderFile.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("zenvilio.ozuna.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Carries the downloader's extras, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, along to the updater.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("zenvilio.ozuna.extra.AUDIO_CACHE_FILENAME", downloaderFile);
                            updaterIntent.putExtra("zenvilio.ozuna.extra.KEY", key);
                            updaterIntent.putExtra("zenvilio.ozuna.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("zenvilio.ozuna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // in progress
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (downloaderIsAttached
                            || AudioCacheService.this.cacheMap.hasItem(key)) {
                        // Both counts default to zero when missing.
                        long progress = intent.getLongExtra("zenvilio.ozuna.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("zenvilio.ozuna.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Shows only the last path segment: "/data/files/cache/abc.mp3" becomes
                        // "abc.mp3"; a path with no separator is used whole, and a null path shows
                        // nothing.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int fileSep = filename.lastIndexOf('/');
                            if (fileSep < 0) {
                                fileSep = filename.lastIndexOf("\\");
                            }
                            if (fileSep >= 0) {
                                filename = filename.substring(fileSep + 1);
                            }
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Posting under the same id as startForeground updates the foreground
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("zenvilio.ozuna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (downloaderIsAttached
                            || AudioCacheService.this.cacheMap.hasItem(key)) {

                        // CANCELLED reaches listeners as a STATUS_CHANGE broadcast through the
                        // status listener; nothing else is sent.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                        boolean wasMine = (downloaderIsAttached
                                || AudioCacheService.this.isDownloading(key));
                        if (wasMine) {
                            if (AudioCacheService.this.downloadingFiles != null) {
                                // remove from the set of downloading files
                                AudioCacheService.this.downloadingFiles.remove(key);
                                if (AudioCacheService.this.downloadingFiles.isEmpty()) {
                                    AudioCacheService.this.downloadingFiles = null;
                                }
                            }

                            // don't need to broadcast anything
                            AudioCacheService.this.activeCount--;
                            if (AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("zenvilio.ozuna.FileDownloader.broadcast.ERROR".equals(action)) {
                // download failed
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (downloaderIsAttached
                            || AudioCacheService.this.cacheMap.hasItem(key)) {

                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        // send BROADCAST_ERROR with the EXTRA_FILE in the intent
                        String errmsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, the error broadcast names the key; without one,
                        // broadcastError sends no key at all.
                        if (errmsg != null && errmsg.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
                            broadcast.addCategory(AudioCacheService.CATEGORY_DEFAULT);
                            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errmsg);
                            broadcast.putExtra(AudioCacheService.EXTRA_FILE, key);
                            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean wasMine = (downloaderIsAttached
                                || AudioCacheService.this.isDownloading(key));
                        if (wasMine) {
                            if (AudioCacheService.this.downloadingFiles != null) {
                                // remove from the set of downloading files
                                AudioCacheService.this.downloadingFiles.remove(key);
                                if (AudioCacheService.this.downloadingFiles.isEmpty()) {
                                    AudioCacheService.this.downloadingFiles = null;
                                }
                            }
                            AudioCacheService.this.activeCount--;
                            if (AudioCacheService.this.activeCount <= 0) {
                                AudioCacheService.this.activeCount = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were written into a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenvilio.ozuna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // updater finished
                String key = intent.getStringExtra("zenvilio.ozuna.extra.KEY");
                // Keys that are not tracked here still get a DOWNLOADED broadcast, with no change
                // to activeCount.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("zenvilio.ozuna.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("zenvilio.ozuna.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("zenvilio.ozuna.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException nope) {

                            }
                        }
                    }

                    // When the DOWNLOADED handler already removed and counted down this key, the
                    // else branch below only repeats the broadcast.
                    if (AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.downloadingFiles != null) {
                            // remove from the set of downloading files
                            AudioCacheService.this.downloadingFiles.remove(key);
                            if (AudioCacheService.this.downloadingFiles.isEmpty()) {
                                AudioCacheService.this.downloadingFiles = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        AudioCacheService.this.activeCount--;
                        if (AudioCacheService.this.activeCount <= 0) {
                            AudioCacheService.this.activeCount = 0;
                            AudioCacheService.this.saveIfModified();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("zenvilio.ozuna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("zenvilio.ozuna.extra.KEY");
                // Cancelled and failed updates send no broadcast; they only end the tracking of a
                // key this instance counted.
                if (key != null && key.length() > 0
                        && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.downloadingFiles != null) {
                        // remove from the set of downloading files
                        AudioCacheService.this.downloadingFiles.remove(key);
                        if (AudioCacheService.this.downloadingFiles.isEmpty()) {
                            AudioCacheService.this.downloadingFiles = null;
                        }
                    }

                    AudioCacheService.this.activeCount--;
                    if (AudioCacheService.this.activeCount <= 0) {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("zenvilio.ozuna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("zenvilio.ozuna.extra.KEY");
                if (key != null && key.length() > 0
                        && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.downloadingFiles != null) {
                        // remove from the set of downloading files
                        AudioCacheService.this.downloadingFiles.remove(key);
                        if (AudioCacheService.this.downloadingFiles.isEmpty()) {
                            AudioCacheService.this.downloadingFiles = null;
                        }
                    }

                    AudioCacheService.this.activeCount--;
                    if (AudioCacheService.this.activeCount <= 0) {
                        AudioCacheService.this.activeCount = 0;
                        AudioCacheService.this.saveIfModified();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A name already loading is skipped; a different name replaces loadingFile, so cancel and
     * error results for the earlier load no longer match.
     */
    final void loadFile(String filename) {
        // load a cache file using an AudioCacheLoader service
        if (filename != null
                && filename.length() > 0
                && !filename.equals(this.loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            this.loadingFile = filename;
            this.startService(loadIntent);
            if (filename.equals(this.nextFile)) {
                this.nextFile = "";
            }
        }
    }

    /**
     * Each of these setters does nothing when no map is attached, as after onDestroy.
     */
    public final void setCached(String key, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, cached);
        }
    }

    public final void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * The name must not be null. Names marked not found and the current file are skipped;
     * otherwise a MERGE_AND_DELETE load is requested and the merge happens in
     * AudioCacheLoaderReceiver.
     */
    public final void mergeCacheFile(String filename) {
        // merge another cache file into the current one, unless it was already found missing
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra("zenvilio.ozuna.extra.MERGE_AND_DELETE", true);
                this.startService(loadIntent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, no network, or a key the map does not list as
     * cached. Returns true once a background delete has started, when the file was already gone
     * (the item is reset to uncached READY at once), or when the stored path is empty, in which
     * case nothing changes.
     */
    public final boolean deleteCachedFile(String key) {
        if (this.cacheMap == null
                || key == null
                || key.length() <= 0) {
            return false;
        }
        if (NetworkUtils.isAvailable()) {
            if (this.cacheMap.isCached(key)) {
                final String path = this.cacheMap.getFilePath(key);
                final String filename = key;
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    // Uses the map that is current when the delete completes, then
                                    // broadcasts DELETED with the key and path.
                                    AudioCacheService.this.cacheMap.setCached(filename, false);
                                    AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(filename, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }

                        });
                        task.execute(new String[]{path});
                        return true;
                    } else {
                        this.cacheMap.setCached(filename, false);
                        this.cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, an empty CacheItem is returned.
     */
    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * With no map, an empty path is returned.
     */
    public final String getFilePath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * The name must not be null. Opening the current file does nothing. With no map attached, the
     * name is made current without merging.
     */
    public final void open(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    // already loaded
                    return;
                } else {
                    // When a file is already current, its map is registered under its name and
                    // saved, and the new name then becomes current without merging. With no
                    // current file yet, the current map's items are merged into a registered map
                    // of that name; with none registered, a new map is made and loaded instead.
                    if (this.currentFile != null
                            && this.currentFile.length() > 0) {
                        // remember this cache cacheMap
                        AudioCacheService.putCacheMap(this.currentFile, this.cacheMap);
                        this.saveCacheFile(this.currentFile);
                    } else {
                        // no current file yet, so keep the items of the current map
                        this.setCurrentFile(filename, true);
                        return;
                    }
                }
            }
            this.setCurrentFile(filename, false);
        }
    }
}
