/*
 * Drives a music-player screen: it builds or loads a playlist of audio tracks, lists them in a
 * RecyclerView, and sends play, pause, seek, next and previous commands to a bound AudioService
 * while mirroring that service's state in a seek bar, two time labels, play/pause buttons and a
 * title line. Loading, expanding and saving the playlist go through Audio599954_PlaylistManager as
 * start intents, and the results come back as local broadcasts that PlaylistManagerReceiver turns
 * into a new playlist handed to the service. A second bound AudioCacheService tracks downloaded
 * copies of tracks, and CacheSyncTask reconciles its records with the files on disk each time that
 * service connects. Both bindings and all receivers are set up in onStart and released in onStop.
 * Shuffle and repeat modes persist in shared preferences, and a per-track context menu sets
 * ringtones after permission checks, shares track text, manages downloads and opens a track-info
 * dialog that background lookup tasks fill.
 */
package zenvilio.ozuna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import zenvilio.ozuna.Playlist.AdvanceReason;
import zenvilio.ozuna.Playlist.LoadMode;
import zenvilio.ozuna.Playlist.PlaylistMode;
import zenvilio.ozuna.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so every row tap and long-press comes back into
 * onTrackSelected and onTrackContextMenu.
 */
public class Audio599954 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared helper that isParentReachable consults to decide whether the parent screen can be
     * reached.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private static boolean enabled = true;
    /**
     * Whether the track resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly; it decides whether onRestart reloads and onStop saves
     * through the manager, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available;
     * onServiceConnected and refreshPlaylistAdapter clear it after one attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation uses it to show
     * a progress spinner as the item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; onCreate reads the saved value to force a fresh
     * playlist load and to restore the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitleText. Several checks compare it with the no_track string to
     * tell a real title or error message from the empty-state placeholder, so that placeholder is
     * not cleared and a real title is not overwritten.
     */
    private String statusText;
    /**
     * Default tints that applyThemeColors replaces: accentColor colours buttons and times,
     * iconTint colours the shuffle and repeat indicators in their inactive state.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme accent, and it supplies the
     * colour name used as share text when no track text can be built.
     */
    private int themeColor = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The ringtone request held across the permission dialogs and system screens: type 1 ringtone,
     * 2 notification, 3 alarm, and the playlist position. -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private Playlist playlist;
    private Playlist.PlaylistFile playlistTask;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
     * bindService is called. Together they keep onStart and playTrackAt from binding twice and
     * tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * played once, by whichever of onServiceConnected or refreshPlaylistAdapter first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles this activity's playlist with the
     * service's, runs any pending auto-play and refreshes the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // reflect the current player state
            refreshPlaybackUi();

            // A paused session on this playlist starts the blinking current-time label right away,
            // matching what the Paused broadcast does.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.currentPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist
                // without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so current index and playback state are shared rather
                    // than copied, and the adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(playlist);
                        }
                    }
                }

                // Unlike the auto-play in refreshPlaylistAdapter, this path plays without checking
                // the service's current state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are driven from the saved preferences, not from the service's own
            // modes.
            PlaylistMode playlistMode = getShuffleMode();
            updateShuffleIndicator(playlistMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it opens the cache store, merges in this
     * screen's own cache file, then starts a CacheSyncTask to reconcile cache entries with the
     * files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder b = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;

            // Opening must come before the merge and before the sync task, which reads entries
            // through hasItem and getCacheItem.
            audioCacheService.open("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio599954_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads all its state through host, so host has to be set before execute.
            cacheSyncTask.host = Audio599954.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Polls the service position once a second while playing and copies it to the seek bar and the
     * current-time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.position();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // It reschedules itself only while the service reports playing, so polling
                    // stops on pause or stop and restarts the next time refreshPlaybackUi sees
                    // playback.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track-info dialog contents. onSaveInstanceState stores them and onCreate restores them, so
     * onPrepareDialog can refill the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set from the context menu before the progress dialog
     * opens and saved across recreation so the lookup can run again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    BackgroundTask currentTask;
    /**
     * URL compared by hasNewBadHtml; a live track whose URL equals it skips the stream lookup and
     * shows empty statistics.
     */
    volatile String lastBadHtml;

    /**
     * Switches that decide which entries onTrackContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Handles the audio service's local broadcasts (state, position, now-playing text, track
     * change, error), registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored completely, so another screen's
            // playback does not move this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            //  player state changed
            if ("zenvilio.ozuna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("zenvilio.ozuna.extra.STATE");
                intent.getIntExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
                // Enum.valueOf turns the STATE extra name into a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked only when it holds something other than the
                        // no_track placeholder, so that placeholder survives a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitleText("");
                        }
                        break;

                    // While preparing, the new title is shown and the pause button is shown in
                    // place of play before any sound arrives, and the position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.currentTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi resets the seek bar maximum to the new duration and
                        // restarts the progress poller.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused swaps in the play button and starts the blinking of the current-time
                    // label; resetBlink in the other states stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // Rows are redrawn after every state change so their playing or paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // playback position changed
            else if ("zenvilio.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // The seek position from the extra is shown both on the bar and as formatted
                    // time.
                    position = intent.getIntExtra("zenvilio.ozuna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            }

            // Now-Playing text changed.
            else if ("zenvilio.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("zenvilio.ozuna.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no_track placeholder.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        // When the service is stopped and a real title is on screen, the incoming
                        // text is replaced by an empty title, matching the Stopped branch above.
                        if ((audioService.playbackState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitleText(nowPlaying);
            }

            // track changed
            else if ("zenvilio.ozuna.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // the audio player sent an error message
            else if ("zenvilio.ozuna.broadcast.ERROR".equals(action)) {
                // Error text from the player takes the title line; a missing message leaves the
                // title as it was.
                String error = intent.getStringExtra("zenvilio.ozuna.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one and is handed to the service; a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;

            if ("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or already holds one the same as the old one, so only then is the service
                // switched to the new list.
                playing = ((audioService != null) && ((audioService.currentPlaylist() == null) || audioService.currentPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio599954_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Shuffle and repeat modes from preferences override whatever the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // synchronize new playlist with audio service
                    synchronizeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save playlist
                    savePlaylist();

                    // set the service playlist
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The player controls are refreshed and the blinking resumed for a paused
                    // session, the same as after a new service connection.
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from the track resources.
                expandPlaylist();
            } else if ("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded case repeats the loaded case without saving and without refreshing
                // the player controls; the expand request asks the manager to save it instead.
                playing = ((audioService != null) && ((audioService.currentPlaylist() == null) || audioService.currentPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio599954_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // synchronize new playlist with audio service
                    synchronizeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // set the service playlist
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist is stopped whether or not a
                // playlist came back.
                stopRefreshAnimation();
            } else if ("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra holds a PlaylistStatus name; only an expansion error
                    // changes the screen, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("zenvilio.ozuna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("zenvilio.ozuna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's current track, returning whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio599954 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever an entry is rewritten, so onPostExecute redraws the list only when
            // something changed.
            boolean changed = false;

            if ((host.playlist != null) && (host.audioCacheService != null)) {
                // Cache and download settings are read once per pass.
                boolean cacheAllowed = NetworkSettings.cacheEnabled();
                boolean downloadAllowed = NetworkSettings.downloadEnabled();

                if (host.audioService != null) {
                    boolean playlistMatches = host.playlist.isSameAs(host.audioService.currentPlaylist());
                    // When the service plays another playlist, AudioItem.none() stands in for the
                    // current item, so no row of this list counts as the service's track.
                    AudioItem serviceItem = playlistMatches ? host.audioService.currentItem() : AudioItem.none();

                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation from onStop is checked before each item, ending the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = host.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean itemIsServiceItem = item.sameTrack(serviceItem);

                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                                // fix up the saved state if it does not match the file existing
                                if (cacheItem.saved) {
                                    boolean fileExists = host.isCacheFileReady(cacheItem.filePath);
                                    // A saved entry stays saved only if caching is allowed and its
                                    // file exists. For example, with caching turned off a saved
                                    // entry whose file exists is still marked not cached.
                                    if (!(cacheAllowed && fileExists)) {
                                        host.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download whose file is present becomes cached; if
                                    // the file is missing or caching is off, the entry goes back
                                    // to NONE.
                                    boolean fileExists = (cacheAllowed && host.isCacheFileReady(cacheItem.filePath));
                                    if (fileExists) {
                                        host.audioCacheService.setCached(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are queued again only when downloads are allowed
                                // and the item is a remote, non-live track.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.streamInfo.isLive()) {
                                        host.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing from this playlist is turned to STOPPED.
                                    if (!(playlistMatches && itemIsServiceItem)) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's own track is marked STREAMING or PLAYING while playing
                            // and PAUSED while paused, so the row shows the live state.
                            if (playlistMatches && itemIsServiceItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded states are reconciled;
                    // playing marks are left as they are.
                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = host.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.url;
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);

                                if (cacheItem.saved) {
                                    boolean fileExists = (cacheAllowed && host.isCacheFileReady(cacheItem.filePath));
                                    if (!fileExists) {
                                        host.audioCacheService.setCached(uri, false);
                                    } else {
                                        // A saved entry whose file is present needs no change, so
                                        // changed stays untouched for this item.
                                        continue;
                                    }

                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheAllowed && host.isCacheFileReady(cacheItem.filePath));
                                    if (fileExists) {
                                        host.audioCacheService.setCached(uri, true);
                                    } else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean changed = (Boolean)results;

            if (!isCancelled()) {
                if ((changed) && (host.recyclerView != null)) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private boolean blinkVisible = false;

    /**
     * The runnable flips blinkVisible on each run, so successive runs alternate the current-time
     * label between visible and invisible; resetBlink stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "audio_event": the lowercased type name plus a suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Remembers the list scroll position and playback state in this activity's own preferences;
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            // getPreferences uses a file private to this activity, separate from the shared file
            // behind getPrefs that holds the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Stored only when a playlist exists; the scroll position is stored either
                        // way.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Explains why system-settings access is needed and, on OK, opens the system screen that
     * grants it; the type and position wait in the pending fields until onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Pop up the dialog to ask for permission to change system
                                // settings.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this app directly.
                                intent.setData(Uri.parse("package:zenvilio.ozuna"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            // Cancel and any other button clear the pending request the same way
                            // the back-out listener below does.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so no check
     * is needed there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system screen that grants permission to change system settings
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A granted permission replays the saved request through the storage permission
                // check.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // A refusal drops the pending request.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the chosen sound once storage write permission is held; otherwise it asks for the
     * permission, showing an explanation first when the system says one is due, and leaves the
     * request pending.
     */
    private void checkPermissionAndSetRingtone(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        boolean permitted = true;
        // Storage write permission is checked at run time; a denial defers the work to
        // onRequestPermissionsResult.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!(rc == PackageManager.PERMISSION_GRANTED)) {
            permitted = false;

            // When the user has denied before, an explanation dialog comes first; OK then makes
            // the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission UI.
                                        ActivityCompat.requestPermissions(Audio599954.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }

        // Reached only when the permission was already held; otherwise the sound is set later from
        // onRequestPermissionsResult.
        if (permitted) {
            switch (type) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // The ringtone type codes and the service type codes differ: type 3 (alarm) is
                // sent to the service as RingtoneManager.TYPE_ALARM (4), while 1 and 2 pass through
                // unchanged. getRingtoneTypeName accepts only the three RingtoneManager types.
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is complete, so the pending values are cleared.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it, and shows the refresh spinner; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("zenvilio.ozuna.Audio599954.PlaylistManager.action.EXPAND", null,
                                        getApplicationContext(), Audio599954_PlaylistManager.class);

        // The builder carries the same key, load mode, current shuffle and repeat modes and source
        // as the directly built playlist in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio599954/playlist_1040596_798737_599954";
        builder.loadMode = LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.source = this.getClass().getName();

        // The manager's static current playlist is set before the service starts, so it is in
        // place when the EXPAND intent is handled.
        Audio599954_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids of four arrays: files, titles, descriptions and track types.
        expandIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599954_track_files);
        expandIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599954_track_titles);
        expandIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599954_track_descriptions);
        expandIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599954_track_types);

        // the filename is where to save the playlist on expansion
        expandIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599954_playlist.json");
        // Asks the manager to write the expanded playlist to the file above once it is built.
        expandIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();

    }


    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * as this one; most controls and broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSameAs(audioService.currentPlaylist())) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * playlist to the JSON file; the result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("zenvilio.ozuna.Audio599954.PlaylistManager.action.SAVE", null,
                this, Audio599954_PlaylistManager.class);

        saveIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599954_playlist.json");
        // Must be set before startService, because the manager reads the playlist from this static
        // slot.
        Audio599954_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved playlist file; the result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromManager(long expirationInMilliseconds) {
        Intent loadIntent = new Intent("zenvilio.ozuna.Audio599954.PlaylistManager.action.LOAD", null,
                this, Audio599954_PlaylistManager.class);

        // filename is where to load the playlist
        loadIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599954_playlist.json");

        // maximum age of a saved playlist that is still accepted
        loadIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationInMilliseconds);
        startService(loadIntent);
    }

    // makes the freshly loaded playlist the service playlist, keeping the service's current track
    private void synchronizeServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both a service and a new playlist exist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.currentPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist does not match the old one, only a same-identity new
                // playlist takes over the service's position; any other playlist leaves the
                // service untouched and returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentServiceIndex = servicePlaylist.currentIndex();
                    // If the service's index is missing or no longer points at the service's
                    // current item, the item is looked up in the new list, first as an item and
                    // then by URL. For example, a track at index 4 in the old list and index 2 in
                    // the new list resumes as index 2.
                    if ((currentServiceIndex == -1) ||
                            (!AudioItem.areSameTrack(servicePlaylist.itemAt(currentServiceIndex), audioService.currentItem()))) {
                        currentServiceIndex = -1;
                        AudioItem serviceItem = audioService.currentItem();
                        if (serviceItem != null) {
                            currentServiceIndex = newPlaylist.indexOf(serviceItem);
                            if (currentServiceIndex == -1) {
                                currentServiceIndex = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        }
                    }

                    // isValid rejects -1 and out-of-range indexes, so an unfound track leaves the
                    // new list's index unchanged.
                    if (newPlaylist.isValid(currentServiceIndex)) {
                        newPlaylist.setCurrentIndex(currentServiceIndex);
                    }
                }

                // The new list takes on the service's playback state whenever the service already
                // has a playlist.
                newPlaylist.playbackState = audioService.playbackState();
            }

            // set service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toast messages; any value other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }

        return getString(stringId);
    }

    private void startSetRingtoneService(int trackIndex, int type) {
        // Each check stops with a toast: no mounted storage, no playlist, no item at that
        // position, a live stream, or a ringtone on a device without a phone radio.
        String state = Environment.getExternalStorageState();

        // refuse to interrupt the user and ask for permission if external storage isn't available
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position gives a null item instead of calling itemAt.
        AudioItem item = playlist.isValid(trackIndex) ? playlist.itemAt(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.streamInfo.isLive()) {
            String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        // don't set the ringtone if it's on wifi only. just notifications and alarms.
        if (!isPhoneCapable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // start the service to set the ringtone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("zenvilio.ozuna.SetRingtoneService.AUDIO_ITEM", item);
        // The service gets the item, the playlist's asset folder and the RingtoneManager type.
        intent.putExtra("zenvilio.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("zenvilio.ozuna.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * True when the cache service is bound, the relative path is non-empty and the resolved full
     * path exists on disk.
     */
    private boolean isCacheFileReady(String filePath) {
        boolean fileReady = false;

        if ((audioCacheService != null) && (filePath != null) && (filePath.length() > 0)) {
            String fullPath = audioCacheService.getFilePath(filePath);
            if ((new File(fullPath)).exists()) {
                fileReady = true;
            }
        }

        return fileReady;
    }

    /**
     * Shows pause instead of play only when playPressed is true and the service is playing this
     * playlist; in all other cases play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playPressed) {
        boolean playing = playPressed;
        boolean play;
        boolean pause;

        if ((playing) && isPlayingThisPlaylist()) {
            play = false;
            pause = true;
        }
        else {
            play = true;
            pause = false;
        }

        // The buttons are looked up lazily and kept, so the method still works when called before
        // onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a TelephonyManager the device is taken to be a phone; with one, PHONE_TYPE_NONE
     * means no radio and the result is false.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // no telephony manager available, assume it can make calls
            phoneCapable = true;
        } else {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // has telephony service but no phone radio, assume wifi
            } else {
                phoneCapable = true;
            }
        }

        return phoneCapable;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon, and the deferred request is
     * dropped as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    @Override
    public void onTrackSelected(final int layoutPosition) {
        // Negative positions, such as a row that is no longer bound to the list, are ignored.
        if (layoutPosition < 0) {
            return;
        }

        playTrackAt(layoutPosition);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the given position current, hands the playlist to the service and sends a play intent
     * with the track index; without a bound service it also starts the binding.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter supplies the item only to check that the position exists; the service is
        // told the index, not the item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingStart(false);

                String action = audioService.playAction();
                Intent playIntent = new Intent(action, (Uri) null, this, audioService.getClass());
                playIntent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", index);
                startService(playIntent);
                // The cached title view is dropped so the next setTrackTitleText looks it up
                // again.
                trackTitleView = (TextView) null;
                if (!serviceBound) {
                    // Binding with the play intent connects to the service if it is not yet bound;
                    // onServiceConnected then updates the screen.
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The label is looked up lazily; with no such view in the layout the call does nothing.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Builds the share and display text for an item: title, then artist, album and year in
     * parentheses, then the URL when the item shows it, wrapped in the listening_to string. For
     * example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parenthesised details appear only when at least one of artist, album or year is
                // non-empty, joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // showsUrl appends the URL after a space.
                if (item.showsUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.url;
                }

                trackTitle = title;
            } else {
                // Without a title the URL stands in; without either the inner text is empty, but
                // the listening_to wrapper is still returned.
                if ((item.url != null) && (item.url.length() > 0)) {
                    trackTitle = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * statusText is updated even when no title view exists, so later checks still see the latest
     * text.
     */
    private void setTrackTitleText(String titleString) {
        statusText = titleString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. With no
     * service or another playlist playing, everything is reset to the empty state and disabled.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The reset branch also redraws the list so no row still shows a playing marker.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The bar's maximum is the track duration, so progress values are positions in the
                // same units the service reports.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());
                    // The service title replaces the on-screen text only when no title view is
                    // cached, nothing was shown yet, or the placeholder is showing, so an error
                    // message from the player is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.currentTitle());
                    }

                    int position = audioService.position();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormat.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.duration();
                    // A duration of -1 shows 0:00.
                    String timeText = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Each call while playing posts another progress update, one second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                // The buttons follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blinking and makes sure the current-time label ends visible rather than caught
     * mid-blink.
     */
    private void resetBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared preferences file that holds the repeat and shuffle modes across app screens.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("zenvilio.ozuna.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the repeat mode saved under REPEAT_MODE, OFF when none is saved. The stored string is
     * parsed with Enum.valueOf, so a name that is not a RepeatMode constant throws
     * IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.repeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads the shuffle mode saved under PLAYLIST_MODE, SEQUENTIAL when none is saved, parsed with
     * Enum.valueOf like the repeat mode.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.playlistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * In the SHUFFLE case the current drawable is kept and only tinted with the accent colour; the
     * other cases reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        int color;

        ImageButton modeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
            }

            modeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and the service's playlist, updates the
     * indicator, saves the mode and shows the optional toast.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            // Turning shuffle on reorders the local playlist right away, so the list must be
            // redrawn; turning it off does not reorder here.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        // This local variable is the service's playlist; this.playlist below still means the
        // activity's own.
        Playlist playlist = (audioService != null) ? audioService.currentPlaylist() : null;
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's playlist is shuffled separately only when it does not match
                    // the activity's playlist or there is none locally.
                    if (!playlist.matches(this.playlist)) {
                        playlist.shuffle();
                    }
                } else {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // save the setting in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name, the form getShuffleMode parses back.
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The single-repeat icon marks ONE_TRACK; OFF and ALL_TRACKS share the loop icon and differ in
     * tint, the final SRC_IN filter giving accent for the active modes.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int color;

        ImageView modeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeView != null) {
            switch (repeatMode) {
                case OFF:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;

                case ONE_TRACK:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
            }

            modeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, saves
     * the mode by name and shows the optional toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save the setting in the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the list adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity is passed three times as context, click listener and context-menu
            // listener.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599954);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position saved by savePlaylistState is restored, 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits until both a playlist and a service exist; until then the flags stay
        // set.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // if it was an auto-play operation
        if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSameAs(audioService.currentPlaylist());
            // Auto-play fires only while the service is stopped or preparing, or paused on a
            // different playlist. The flags are cleared either way, so it is attempted once.
            if (audioService.isPreparing() || audioService.playbackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playing)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending) {
            boolean playing = playlist.isSameAs(audioService.currentPlaylist());
            if (audioService.isPreparing() || audioService.playbackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !playing)) {
                // The pending first-track auto-play uses the same state condition as a chosen
                // track and is also attempted once.
                playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Derives the accent colour and the indicator tint and applies them to the player controls. -1
     * means derive the accent from the toolbar theme's primary colour; any other value is used as
     * given.
     */
    private void applyThemeColors(int primaryColor) {
        // accent color of player buttons is based on theme resource
        if (primaryColor == -1) {
            int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                this.accentColor = ThemeUtils.primaryColor(ThemeUtils.resolveTheme(this, res));
            }
        } else {
            this.accentColor = primaryColor;
        }

        // The indicator tint starts as the accent and is replaced by the theme's tinted variant
        // when a toolbar theme resolves.
        this.iconTint = this.accentColor;
        int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.iconTint = ThemeUtils.tintedColor(ThemeUtils.resolveTheme(this, res), accentColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.accentColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // the mode indicators use the contrast color
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout; onCreate then inflates the controls into its
        // stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = (this.getResources().getString(R.string.Audio599954_activity_title));
        return activityTitle;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens come from a string array resource.
        String activityParents[] = this.getResources().getStringArray(R.array.activity_000_classes);
        return activityParents;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    /**
     * Wires the player controls and the list, restores saved state, starts loading or building the
     * playlist, then sets the volume stream, the ad layout and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean forceTrackInfoUpdate = false;
        super.onCreate(savedInstanceState);

        // Every receiver is registered with this local manager, so it hears only broadcasts sent
        // inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599954_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls' own ids in place, so findViewById below and
            // onToolbarSwatchReady can find them.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is given a fixed size, so adapter changes do not make the RecyclerView
        // re-measure itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // update the theme color
        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.themeAccent(this);
        }

        // restore the saved track info and player state
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open track-info dialog forces a fresh playlist load below.
            forceTrackInfoUpdate = this.showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was running also forces the fresh load, and onPrepareDialog restarts
            // it from this item.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                forceTrackInfoUpdate = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title goes back on screen at once, before the service connects.
                setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // if the activity was launched by a notification...
        Intent intent = getIntent();
        if (intent != null) {
            // Only the track extra is kept; onServiceConnected or refreshPlaylistAdapter plays it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When another instance is already loading, nothing new is started here; the manager's
        // broadcast delivers the playlist.
        if (!Audio599954_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599954_track_types, R.array.Audio599954_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists load from the saved file, accepting a copy up to one day
                // old (24*60*60*1000 = 86,400,000 ms); 0 is passed instead when track info was
                // showing.
                loadPlaylistFromManager(showingTrackInfo || forceTrackInfoUpdate ? 0 : 24*60*60*1000);
            } else {
                // Otherwise the playlist is built right away from the four track arrays with the
                // saved shuffle and repeat modes, and the list is filled.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio599954/playlist_1040596_798737_599954";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
                        R.array.Audio599954_track_files,
                        R.array.Audio599954_track_titles,
                        R.array.Audio599954_track_descriptions,
                        R.array.Audio599954_track_types);
                tracksBuilder.loadMode = LoadMode.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.source = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // set the initial expandability if this is the first activity initialized
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio599954_track_types, R.array.Audio599954_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before gets its spinner back.
            if (Audio599954_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // the volume control on the side of the device is used for normal media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads are attached to the contentAdLayout container.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // save the current screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 picks the toolbar theme's colour until onToolbarSwatchReady supplies the real one.
        applyThemeColors(-1);

    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleColor) {
        // A main colour of -1 leaves the controls' background as it is, but the title colour is
        // still applied.
        if (mainColor != -1) {
            this.toolbarColor = mainColor;

            // change the background color of the music controls
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.playerType(this);

        // serviceBinding is set before bindService, so a second onStart or playTrackAt does not
        // bind again while the first connection is pending.
        if (!serviceBound && !serviceBinding) {
            // establish a connection with the service.  start it with a start intent so it keeps playing if
            // the activity is rotated or dies in the background
            serviceBinding = true;
            int flags = Context.BIND_AUTO_CREATE;
            Intent startIntent = (new Intent("zenvilio.ozuna.audio.action.START", (Uri) null, this, AudioService.class));
            // Player type 0 goes with the start action.
            startIntent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, flags);
        }

        // The cache service is bound on every start; its connection callback starts a fresh
        // CacheSyncTask.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so the pair always matches.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.broadcast.STATE_CHANGED");
            filter.addAction("zenvilio.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("zenvilio.ozuna.broadcast.POSITION_CHANGED");
            filter.addAction("zenvilio.ozuna.broadcast.TRACK_CHANGED");
            filter.addAction("zenvilio.ozuna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("zenvilio.ozuna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed right away in case the connection is slow; onServiceConnected
        // refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as an action with its icon when shareVisible is set, otherwise
        // removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a deferred spinner request
        // starts here because the item now exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This passes to a three-argument onCreateOptionsMenu overload of the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        // shuffle modes
        MenuItem mainMenuItem = menu.findItem(R.id.shuffle_mode);
        if (mainMenuItem != null) {
            SubMenu mainMenu = mainMenuItem.getSubMenu();
            if (mainMenu != null) {
                // Checks the submenu entry that matches the saved shuffle mode: off for
                // SEQUENTIAL, on for any other mode.
                id = (getShuffleMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                // this should check the current item
                MenuItem menuItem = mainMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // repeat modes
        mainMenuItem = menu.findItem(R.id.repeat_mode);
        if (mainMenuItem != null) {
            SubMenu mainMenu = mainMenuItem.getSubMenu();
            if (mainMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode not listed falls to the OFF entry.
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                // this should check the current item
                MenuItem menuItem = mainMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles shuffle, repeat, refresh, share and stop from the options menu. Items left with
     * handled false also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        switch (id)
        {
            // Shuffle items are applied here and then also passed to the superclass, because
            // handled is set back to false.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items are ignored without a playlist and passed to the superclass instead.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.goto_current_track:
                // This item shows a toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion, so the rebuilt list scrolls
                // back to it.
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                String shareText = "";
                // Share text comes first from the service's current title, ignoring the no_track
                // placeholder, plus the URL when the item shows it; otherwise from the local
                // playlist's current item.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.currentTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.currentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.currentIndex() != -1) {
                        shareText = buildTrackTitle(playlist.currentItem());
                    }
                }

                // fall back to the theme color name when there is nothing to share
                if (shareText.length() == 0) {
                    // For example, with no service track and no current index, the text becomes
                    // listening_to with the name of the theme accent colour.
                    String colorName = ColorUtils.accentName(this, themeColor);
                    shareText = getString(R.string.listening_to, colorName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent; nothing is sent without a service.
                    String action = audioService.stopAction();
                    Intent playIntent = new Intent(action, (Uri) null, this, audioService.getClass());
                    startService(playIntent);
                }

                break;


            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The superclass saves first, then the track-info and refresh fields are added for
        // onCreate to read back.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the open dialog only while it shows; otherwise the
        // value stays out of the bundle and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        // cleanup
        if (currentTask != null) {
            // A running lookup is cancelled so it cannot reach this activity after it is gone.
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: an EXPANDED status triggers a new expansion, and SAVED
        // reloads the file with the one-day age limit; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio599954_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromManager(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so a refresh in progress is not overwritten.
        if (playlistExpandable) {
            // if we're not saving/expanding because of a refresh, save now
            if (!Audio599954_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync pass is cancelled so it stops at its next item check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is skipped when no bind was made, since unbindService on an unknown connection
        // throws IllegalArgumentException.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service is unbound unconditionally; onStart always binds it.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again on next use; the refresh spinner and
        // blinking are stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetBlink();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from checkPermissionAndSetRingtone and name the sound type;
        // each sets the sound for the saved position only if the permission was granted.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after any result, granted or not, including codes handled by
        // the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are attached again once the delayed ad load finishes.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        Intent intent;

        // Play hands the local playlist to the service and starts it at the playlist's current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                String action = audioService.playAction();
                intent = new Intent(action, (Uri) null, this, audioService.getClass());
                int trackIndex = (playlist == null) ? 0 : playlist.currentIndex();
                intent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.pauseAction();
                intent = new Intent(action, (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.stopAction();
                intent = new Intent(action, (Uri) null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist the command goes to the service; otherwise
            // only the local selection moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                String action = audioService.prevAction();
                intent = new Intent(action, (Uri) null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Next follows the same rule, moving the local selection with AdvanceReason.MANUAL
            // when this playlist is not playing.
            if (isPlayingThisPlaylist()) {
                String action = audioService.nextAction();
                intent = new Intent(action, (Uri) null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_repeat) {
            RepeatMode mode;
            RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each new mode.
            switch (repeatMode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    String modeString = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, modeString);
                    break;

                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    modeString = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, modeString);
                    break;

                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    modeString = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, modeString);
                    break;
            }
        }

        else if (id == R.id.indicator_shuffle) {
            PlaylistMode mode = getShuffleMode();
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            if (mode == PlaylistMode.SEQUENTIAL) {
                mode = PlaylistMode.SHUFFLE;
                String modeString = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(mode, modeString);
            } else {
                mode = PlaylistMode.SEQUENTIAL;
                String modeString = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode, modeString);
            }
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        // Positions outside the playlist get no menu entries.
        if (!playlist.isValid(position)) {
            return;
        }

        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item; otherwise the menu gets a
            // generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check in
        // startSetRingtoneService.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids 6 and 1–4 come from onTrackContextMenu. Codes 11–19 cover cache and playback
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no position and goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // track info
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        audioItem.streamInfo.isLive();
                        // The item is stored before showDialog, because onPrepareDialog for dialog
                        // 3 reads it to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            // ringtone, notification sound and alarm sound
            case 1:
                // Each sound type takes the same path: with write-settings access the storage
                // permission check runs, otherwise the user is sent to grant that access first.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                return true;

            // share
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemId);
                        if (audioItem != null) {
                            String shareText = buildTrackTitle(audioItem);
                            // An empty share text falls back to the theme colour name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorUtils.accentName(this, themeColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;

            // download and play
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.next().
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same intent and share extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("zenvilio.ozuna.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio599954_PlaylistManager.getPreferencesPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("zenvilio.ozuna.extra.TITLE", title);
                        }

                        // A PendingIntent that reloads the saved playlist file travels with the
                        // play intent.
                        Intent loadIntent = Audio599954_PlaylistManager.createLoadIntent(this, "Audio599954_playlist.json");
                        playIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        // With flags 0, getService returns the matching PendingIntent if one
                        // exists, or creates it; a null result is reported and nothing is
                        // downloaded.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service downloads and then auto-plays through the
                        // PendingIntent; without one the same request is sent to the service as a
                        // DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("zenvilio.ozuna.AudioCache.action.DOWNLOAD", (Uri) null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("zenvilio.ozuna.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            // download
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.streamInfo.isLive()) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent without auto-play is sent.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url);
                            return true;
                        }

                        Intent downloadIntent = new Intent("zenvilio.ozuna.AudioCache.action.DOWNLOAD", (Uri) null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("zenvilio.ozuna.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }

                return true;

            // cancel download
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                return true;

            // play
            case 14:
            // Codes 14 and 15 both play the row.
            case 15:
                playTrackAt(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // pause
            case 16:
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.currentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.pauseAction(), (Uri) null, this, audioService.getClass()));
                }

                return true;

            // stop
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.currentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.stopAction(), (Uri) null, this, audioService.getClass()));
                }

                return true;

            // restart from the beginning
            case 18:
                // The current track is rewound in the service as well as in the cache; any other
                // track only has its saved progress reset, which needs the cache service.
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    if (playlist.isSameAs(audioService.currentPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        }

                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.urlAt(itemId), 0);
                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // delete the cached file
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // sent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("zenvilio.ozuna.AudioCache.action.DELETE", (Uri) null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("zenvilio.ozuna.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasNewBadHtml(String url) {
        boolean newBadHtml = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                newBadHtml = true;
            }
        }

        return newBadHtml;
    }

    /**
     * The track-info helpers' steps: the lookup is over, and the dialog opens at its top.
     */
    void finishTrackInfoRequest() {
        currentTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending lookup, then on the UI thread replaces the progress dialog with the
     * track-info dialog filled from the item and the stream statistics.
     */
    void showTrackInfo(AudioItem item, StreamStats streamStats) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a fresh one.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Empty statistics, whether null or StreamStats.none(), leave only the
                    // playlist title and no stream block.
                    if ((streamStats == null) || (streamStats == StreamStats.none())) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty summary is added below the title after a blank line, for
                        // example "Title", an empty line, then the summary.
                        if (streamStats.summary().length() > 0) {
                            trackInfoTitle += newline + newline + streamStats.summary();
                        }

                        int stringId;
                        // A non-zero online value picks the online label; the lines after it list
                        // current and unique listeners, peak, maximum and bitrate.
                        if (streamStats.online != 0) {
                            stringId = R.string.metadata_status_online;
                        }
                        else {
                            stringId = R.string.metadata_status_offline;
                        }

                        shoutcastInfo = getString(stringId) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, streamStats.maxListeners)  + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, streamStats.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which fills the dialog from the fields
                    // set above.
                    showDialog(2);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    private void showToast(String text) {
        final Context context = this;
        // Empty or null text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; backing
     * out goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (lookup progress); other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // track info
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its child views.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or by backing out clears showingTrackInfo, so
                        // it is not restored after recreation.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            // waiting for the track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the lookup and removes the dialog; with no
                        // task running, the cancel does nothing more.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the saved fields each time it is shown, and for dialog 3 starts the
     * matching lookup for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }

                    titleTextView.setText(title);
                }

                View lineView;
                TextView itemTextView;
                View itemHeading;

                // Each section (artist, album, year, stream, description) follows one rule: a
                // non-empty value shows its heading, divider and text, an empty or null one hides
                // all three.
                itemHeading = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoArtist);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }

                itemHeading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoAlbum);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }

                itemHeading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoYear);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }

                itemHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoShoutcast);
                        itemTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }

                itemHeading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                itemTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setText(trackInfoDescription);
                        itemTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the pending layout pass, which
                            // restores the position saved before recreation.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (itemHeading != null) {
                        itemHeading.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (itemTextView != null) {
                        itemTextView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams query stream statistics unless the URL equals lastBadHtml, in
                    // which case the dialog opens with empty statistics.
                    if (item.streamInfo.isLive()) {
                        if (hasNewBadHtml(item.url)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio599954_StreamInfoListener(this, item));

                            currentTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamStats.none());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callbackHolder = new Audio599954_TrackInfoListener(this, item);

                        // Assets are read through an AssetFileDescriptor; other tracks are looked
                        // up by URL.
                        if (item.isAsset()) {
                            FileInfoTask task = new FileInfoTask(callbackHolder);
                            currentTask = task;
                            try {
                                String filePath = item.url;
                                // A non-empty playlist folder prefixes the asset path, for example
                                // folder "music" and url "a.mp3" give "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio599954_TrackInfoFailureRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callbackHolder);
                            currentTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is dismissed and the lookup is
                    // reported as failed. This covers a progress dialog restored after the item was
                    // already cleared.
                    if (handler != null) {
                        handler.post(new Audio599954_NoTrackInfoRunnable(this));
                    }
                }

                break;
        }
    }
}
