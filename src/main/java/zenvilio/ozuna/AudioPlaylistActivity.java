/*
 * Shared base of the compact audio screens. onCreate asks the screen's playlist manager to LOAD
 * its saved list; a NOT_LOADED answer triggers an EXPAND from the four track arrays, and either
 * LOADED or EXPANDED installs managerPlaylist() in the adapter. While started, the screen binds
 * AudioService and AudioCacheService and redraws on player broadcasts. Row taps and buttons go to
 * the player only once it is bound. The context menu's track-info entry shows progress dialog 3,
 * whose preparation starts a lookup. The screen's helpers then fill the trackInfo fields and show
 * dialog 2.
 */
package zenvilio.ozuna;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import java.io.IOException;

/**
 * What the compact audio screens (Audio599862, 599871, 599943, 600040) share: the list of the
 * screen's playlist, loaded, or expanded from its arrays and saved, by its playlist manager; the
 * player controls and row taps handled by AudioService; the row context menu with the track-info
 * dialog, whose lookups the screen's track-info helpers answer, and the player and download entries.
 */
abstract class AudioPlaylistActivity extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Prefix for the extras sent to the manager; for example, EXTRA + "FILENAME" is
     * "zenvilio.ozuna.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = "zenvilio.ozuna.PlaylistManager.extra.";

    /**
     * Null until the manager answers. When the player is playing the same list, this holds the
     * player's own copy.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService cacheService;
    Handler handler;
    PlaylistAdapter adapter;
    /**
     * The running lookup, if any. pendingTrackItem is set by the context menu and read when dialog
     * 3 is prepared. Both are cleared by finishTrackInfoRequest.
     */
    BackgroundTask<?, ?, ?> trackInfoTask;
    AudioItem pendingTrackItem;
    View trackInfoView;
    int trackInfoScrollY;
    /**
     * Set by a stream listener to a URL whose request failed with code -1 or -3. Later lookups for
     * that URL skip the network. It is volatile, so a value written on another thread is seen by
     * the next lookup.
     */
    volatile String lastBadHtml;
    /**
     * True from showDialog(2) until the dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Filled by the track-info helpers just before showDialog(2) and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver managerReceiver;
    private BroadcastReceiver audioServiceReceiver;

    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The buttons depend on isPlaylistActive, which stays false until audioService is set.
            updatePlayPauseButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Opens the shared cache map file as soon as the cache service is connected.
            cacheService.open("audio_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    /** The screen's playlist manager, its action and broadcast prefix, and its file. */
    abstract Class<?> managerClass();

    abstract String managerPrefix();

    abstract String playlistFileName();

    /** The manager's current playlist, which EXPAND expands and LOAD and EXPAND leave. */
    abstract Playlist managerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's resources: its title, its row layout and its four track arrays. */
    abstract int titleRes();

    abstract int rowLayoutRes();

    abstract int[] trackArraysRes();

    /** The screen's track-info helpers. */
    abstract Callback.DownloadListener streamInfoListener(AudioItem item);

    abstract TrackInfoCallback trackInfoListener(AudioItem item);

    abstract Runnable trackInfoFailure(AudioItem item);

    abstract Runnable noTrackInfo();

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes());
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        controls.setLayoutResource(R.layout.music_controls);
        // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which the
        // lookups below rely on.
        controls.setInflatedId(-1);
        controls.inflate();
        for (int id : new int[]{ R.id.play, R.id.pause, R.id.prev, R.id.next })
        {
            findViewById(id).setOnClickListener(this);
        }
        // The seek bar, its times and the shuffle and repeat buttons are the full screens' controls.
        for (int id : new int[]{ R.id.seekbar, R.id.time_current, R.id.time_total, R.id.indicator_shuffle, R.id.indicator_repeat })
        {
            findViewById(id).setVisibility(View.GONE);
        }

        RecyclerView trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no list; setPlaylist hands it one when the manager answers.
        adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutRes());
        trackList.setAdapter(adapter);

        managerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                // The filter admits only this manager's prefix, so matching on the suffix is
                // enough. "PLAYLIST_NOT_LOADED" does not pass the first test, because its last 15
                // characters are "LIST_NOT_LOADED", not "PLAYLIST_LOADED".
                if (action.endsWith("PLAYLIST_LOADED") || action.endsWith("PLAYLIST_EXPANDED"))
                {
                    setPlaylist(managerPlaylist());
                }
                else if (action.endsWith("PLAYLIST_NOT_LOADED"))
                {
                    // No usable saved list (none, or older than the maximum age), so the list is
                    // rebuilt from the resource arrays.
                    expandPlaylist();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{ "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" })
        {
            filter.addAction(managerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered in onCreate and removed in onDestroy, so manager answers still arrive while
        // the screen is stopped.
        broadcastManager.registerReceiver(managerReceiver, filter);

        // The saved list is taken for a day; after that, or without one, the arrays are expanded again.
        startService(loadIntent(86400000L));
    }

    private Intent loadIntent(long maxAgeMilliseconds)
    {
        // An explicit intent to the manager class, with the action built from its prefix. The max
        // age is 86400000 ms (one day) on screen start and 0 for the autoplay reload.
        Intent load = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
        load.putExtra(EXTRA + "FILENAME", playlistFileName());
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMilliseconds);
        return load;
    }

    private void expandPlaylist()
    {
        // EXPAND fills the manager's current playlist, so an empty one must be installed first.
        // For Audio600040 its key is "Audio600040/playlist" and its source is the full class name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = getClass().getSimpleName() + "/playlist";
        builder.source = getClass().getName();
        setManagerPlaylist(builder.build());

        int[] arrays = trackArraysRes();
        Intent expand = new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass());
        // The array order must match trackArraysRes: files, titles, descriptions, track types.
        expand.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        expand.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        expand.putExtra(EXTRA + "FILENAME", playlistFileName());
        // Saving the expanded list to the same file lets the next LOAD within the age limit
        // succeed without expanding.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void setPlaylist(Playlist newPlaylist)
    {
        // A null playlist from the manager is ignored and the current list stays.
        if (newPlaylist != null)
        {
            // While the player plays this list, the screen shows the player's copy and its state.
            Playlist servicePlaylist = audioService != null ? audioService.currentPlaylist() : null;
            playlist = newPlaylist.isSameAs(servicePlaylist) ? servicePlaylist : newPlaylist;
            adapter.setPlaylist(playlist);
        }
    }

    private boolean isPlaylistActive()
    {
        // Requires the player to be bound, a list to be loaded, and the player's current list to
        // match this one.
        return audioService != null && playlist != null && playlist.matches(audioService.currentPlaylist());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Both services are bound in onStart and unbound in onStop, so audioService and
        // cacheService are null while the screen is stopped.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        audioServiceReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intent.getAction()))
                {
                    ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                }
                // All three player broadcasts refresh the play/pause buttons and redraw every row.
                // Only the now-playing broadcast also changes the title text.
                updatePlayPauseButtons();
                adapter.notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        unbindService(playerConnection);
        unbindService(cacheConnection);
        // The player receiver is registered again on each onStart, so it is removed on each
        // onStop.
        broadcastManager.unregisterReceiver(audioServiceReceiver);
    }

    @Override
    protected void onDestroy()
    {
        // Stops a lookup that is still running when the screen is destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        broadcastManager.unregisterReceiver(managerReceiver);
        super.onDestroy();
    }

    private void updatePlayPauseButtons()
    {
        // Preparing counts as playing. When another list is playing, the screen shows Play.
        boolean playing = isPlaylistActive() && (audioService.isPlaying() || audioService.isPreparing());
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands this list to the player and plays the track at index.
     */
    private void playTrackAt(int index)
    {
        // Does nothing until both the list and the player exist.
        if (playlist == null || audioService == null)
        {
            return;
        }
        // The list is handed over only when the player holds a different one, so the player's own
        // copy and position survive a replay.
        if (!isPlaylistActive())
        {
            audioService.setPlaylist(playlist);
        }
        // The index travels unchanged, including the -1 that onClick and menu group 14 send for
        // the current track.
        startService(new Intent(audioService.playAction(), null, this, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    private void sendToPlayer(String action)
    {
        startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.play && playlist != null)
        {
            // On the active list, Play sends -1. Otherwise it starts at the list's current index,
            // with -1 clamped to 0.
            playTrackAt(isPlaylistActive() ? -1 : Math.max(playlist.currentIndex(), 0));
        }
        else if (id == R.id.pause && isPlaylistActive())
        {
            sendToPlayer(audioService.pauseAction());
        }
        else if ((id == R.id.prev || id == R.id.next) && isPlaylistActive())
        {
            sendToPlayer(id == R.id.prev ? audioService.prevAction() : audioService.nextAction());
        }
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative adapter positions are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index)
    {
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The item id is the track index, which onContextItemSelected reads back. Group 6 is
            // the track-info entry; groups 11 to 19 below are handled but not added here.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int index = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;

        if (item == null)
        {
            return super.onContextItemSelected(menuItem);
        }
        // Pause (16), stop (17) and rewind (18) act only on the player's current track of this
        // list.
        boolean current = isPlaylistActive() && playlist.isCurrentIndex(index);

        switch (menuItem.getGroupId())
        {
            case 6:
                pendingTrackItem = item;
                showDialog(3);
                return true;
            case 11:
            case 12:
                if (cacheService != null)
                {
                    // Group 11 downloads with an autoplay PendingIntent; group 12 downloads
                    // without one.
                    cacheService.download(item.url, false, menuItem.getGroupId() == 11, menuItem.getGroupId() == 11 ? autoplayIntent(index) : null);
                }
                return true;
            case 13:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(item.url);
                }
                return true;
            case 14:
                // Replaying the current track sends -1, while any other row plays its own index.
                playTrackAt(current ? -1 : index);
                return true;
            case 16:
                if (current)
                {
                    sendToPlayer(audioService.pauseAction());
                }
                return true;
            case 17:
                if (current)
                {
                    sendToPlayer(audioService.stopAction());
                }
                return true;
            case 18:
                if (current)
                {
                    audioService.seekTo(0);
                }
                return true;
            case 19:
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(item.url);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Plays the track once its download is done; the player loads the list through the manager if
     * it no longer holds it.
     */
    private android.app.PendingIntent autoplayIntent(int index)
    {
        // Unlike the one-day age used on screen start, the autoplay reload passes 0 as the maximum
        // age.
        Intent load = loadIntent(0L);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, managerPrefix());
        // Android treats PendingIntents that differ only in extras and share a request code as the
        // same one, so each PendingIntent gets a code from RequestCodeGenerator.next().
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(this, RequestCodeGenerator.next(), load, 0));
        return android.app.PendingIntent.getService(this, RequestCodeGenerator.next(), play, 0);
    }

    /**
     * The track-info helpers' steps: the lookup is over, and the dialog opens at its top.
     */
    void finishTrackInfoRequest()
    {
        // Called by every track-info path before a dialog is shown, and by the progress dialog's
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's statistics, or only its title when there are none.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        // The request ends right away; the dialog work is posted to the handler created in
        // onCreate, so it runs on the main thread.
        finishTrackInfoRequest();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);
                String separator = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // Null and the StreamStats.none() instance both show only the title and
                // description.
                if (stats != null && stats != StreamStats.none())
                {
                    if (stats.summary().length() > 0)
                    {
                        // The summary follows a blank line, because two separators are added.
                        trackInfoTitle += separator + separator + stats.summary();
                    }
                    // Five lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners, bitrate.
                    trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                            + separator + getString(R.string.metadata_max_listeners, stats.maxListeners)
                            + separator + getString(R.string.metadata_bitrate, stats.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // A managed dialog is created once and reused until removeDialog, so the view is kept
            // here and refilled in onPrepareDialog on every showing.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            };
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setOnCancelListener(closed)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
        }
        if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the lookup. Removing dialog 3 makes the
                    // next showDialog(3) build it again and start a new lookup.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                    }
                    finishTrackInfoRequest();
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // The helpers reset trackInfoScrollY to 0, so each new dialog opens at its top.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
        else if (id == 3)
        {
            // Each time dialog 3 is prepared, one lookup starts. The helpers remove dialog 3, so
            // every menu choice prepares it again.
            lookUpTrackInfo();
        }
    }

    /**
     * Each section's heading, line and text show together when its text is non-empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text)
    {
        // Null or empty text hides the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Starts the lookup for the pending item: stream statistics for a live stream (unless its page
     * was bad before), an asset's tags, or a URL's tags.
     */
    private void lookUpTrackInfo()
    {
        final AudioItem item = pendingTrackItem;

        if (item == null)
        {
            // With no pending item, the helper's toast is posted and no lookup runs.
            handler.post(noTrackInfo());
        }
        else if (item.streamInfo.isLive())
        {
            // A URL that last failed with code -1 or -3 goes straight to the title-only dialog.
            if (item.url.equals(lastBadHtml))
            {
                showTrackInfo(item, StreamStats.none());
            }
            else
            {
                StreamInfoTask task = new StreamInfoTask(streamInfoListener(item));
                trackInfoTask = task;
                task.execute(item.url);
            }
        }
        else if (item.isAsset())
        {
            try
            {
                // The asset path is relative to the list's folder. A folder "music" and the url
                // "a.mp3" open "music/a.mp3"; an empty folder opens "a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url);
                FileInfoTask task = new FileInfoTask(trackInfoListener(item));
                trackInfoTask = task;
                task.execute(descriptor);
            }
            catch (IOException e)
            {
                // If the asset cannot be opened, the request is cleared and the failure helper
                // shows the dialog with only the title and description.
                finishTrackInfoRequest();
                handler.post(trackInfoFailure(item));
            }
        }
        else
        {
            // Everything else comes here: http(s) URLs, absolute paths and an empty url, since
            // isAsset is false for each.
            UrlInfoTask task = new UrlInfoTask(trackInfoListener(item));
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics uses the screen's own title resource.
        return getString(titleRes());
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return new AndromoActivity.ActivityHelper().canReachParent(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
}
