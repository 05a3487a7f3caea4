/*
 * Runs a music player screen: it builds or loads a track playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, seek, shuffle and repeat commands to AudioService by starting it
 * with action intents. onStart binds the player and cache services and registers three local
 * broadcast receivers, and onStop saves an expandable playlist, cancels the cache sync and
 * releases all of them; audioService itself is only cleared in onDestroy. Loading and expanding
 * the playlist happen in Audio599937_PlaylistManager, which reports by broadcast and hands the
 * result over through its static current-playlist slot. Shuffle and repeat choices persist in a
 * named SharedPreferences file, while scroll position and playback state go to the activity's own
 * preferences. Long-press actions set a track as ringtone, notification or alarm sound after
 * permission checks, share it, manage its download, or open a track-info dialog filled by
 * background lookup tasks.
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

import java.io.File;
import java.io.IOException;

public class Audio599937 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Taken from the binder in playerConnection and cleared only in onDestroy, so it can still
     * hold the service after onStop has unbound; nearly every caller checks it for null before
     * use.
     */
    private AudioService audioService;
    /**
     * bindRequested records that bindService was already called, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound; onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when cacheConnection connects; the download and delete context actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache-service connection and cancelled in onStop, so at most one sync runs
     * per start of the screen.
     */
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a service title or a stop may overwrite the label.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2), written by showTrackInfo or restored from the saved
     * state and read by onPrepareDialog; a null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress behind the progress dialog (id 3), and the task doing
     * it. The item is saved across recreation so onCreate can see an unfinished lookup; cancelling
     * dialog 3 or onDestroy cancels the task.
     */
    AudioItem pendingTrackItem;
    BackgroundTask contentLoadTask;
    /**
     * A live stream whose url equals this value skips the stream-statistics lookup and gets a
     * dialog without statistics; the value is only ever restored from the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the list are ready; onCreate sets it
     * false and each path that acts on it clears it.
     */
    private boolean playFirstOnConnect;
    private boolean retainedForConfigChange;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * startProgressWhenReady remembers a refresh spinner requested before the options menu
     * existed, so onCreateOptionsMenu can start it; needRefreshAction keeps the refresh item in
     * the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private Playlist.PlaylistFile trackListHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds ColorUtils.themeAccent(this) from onCreate and is passed to ColorUtils.accentName to
     * build the fallback share sentence.
     */
    int defaultSoundId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, the same numbers as the context-menu
     * groups) and track index waiting on a permission answer; -1 in both means nothing is pending.
     * The type also serves as the storage-permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both are replaced by applyThemeColors: accentColor tints the transport buttons, time texts
     * and active indicators, inactiveColor the shuffle and repeat indicators when they are off.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Switches read by onTrackContextMenu, onContextItemSelected and onCreateOptionsMenu; they
     * start true and no code in this class assigns them again.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread whatever thread posts them.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed once, by
     * whichever of onServiceConnected or updateTrackList finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, then reconciles playlists: a service with
        // no or an empty list adopts this screen's list, and an equal list replaces the local one
        // so both share one object and the adapter shows the service's order and state. When the
        // service holds some other non-empty list, neither side changes. A pending autoplay index,
        // or else the play-first request, is then honoured once, and the indicators are redrawn
        // from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first reflect what
            // isPlaylistActive reports at connection time.
            updatePlaybackUi();

            if (audioService != null)
            {
                // A paused session of this list restarts the blinking elapsed time, as the Paused
                // broadcast would have done while the screen was away.
                if (isPlaylistActive() && audioService.playbackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.currentPlaylist();

                    if (currentPlaylist == null || currentPlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);
                    }
                    else if (playlist.isSameAs(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // The explicit index takes precedence; both branches clear playFirstOnConnect
                    // so track 0 is not started as well.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    }
                    else if (playFirstOnConnect)
                    {
                        playTrackAt(0);
                        playFirstOnConnect = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Opens the shared cache file, merges this screen's own cache file into it, then starts a
        // CacheSyncTask to reconcile cache records with the playlist; the task's activity field is
        // set before execute because doInBackground reads it at once.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.open("audio_cache.dat");
            cacheService.mergeCacheFile("Audio599937_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio599937.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and the list helper; cacheService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackListHelper = null;
        }
    };

    /**
     * Each run flips the elapsed-time label. blinkVisible starts false, so the first tick hides
     * the label, the second shows it, and so on; resetBlinkingText stops the blinker and forces
     * the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility;

                if (blinkVisible)
                {
                    visibility = View.VISIBLE;
                }
                else
                {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself after 1000 ms
     * through the seek bar only while the service reports playing, so the loop ends by itself
     * after a pause or stop. It also stops once onStop clears seekBar, because a queued run then
     * finds the field null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String timeString;
                    int position = audioService.position();

                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: the title, then the non-empty artist, album and year
     * in parentheses joined by commas, then a space and the url when showsUrl is true. For example
     * title Song, no artist, album Live and year 1999 give Song (Live, 1999). An untitled item
     * falls back to its url alone, without the url check. A null item or one with neither title
     * nor url gives an empty description, which is still wrapped in the listening_to format
     * string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                description = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    description += " (";

                    if (hasArtist)
                    {
                        description += artist;

                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                if (item.showsUrl())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.url;
                }
            }
            else
            {
                // Untitled items skip the artist, album and year entirely; a null or empty url
                // leaves the description empty.
                String url = item.url;

                if (url != null && url.length() > 0)
                {
                    description = item.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Applies the mode to the screen's playlist and to the service's current playlist, reshuffling
     * each one when SHUFFLE is chosen. The service list is not shuffled a second time when
     * sharesTracksWith reports that it holds this screen's just-shuffled tracks. The mode is then
     * stored under PLAYLIST_MODE and the message shown as a toast; a null or empty message skips
     * the toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        Playlist playlist = null;

        if (this.playlist != null)
        {
            this.playlist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                this.playlist.shuffle();
                trackList.getAdapter().notifyDataSetChanged();
            }
        }

        if (audioService != null)
        {
            playlist = audioService.currentPlaylist();
        }

        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;

            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // Without a local playlist the service list is always reshuffled when SHUFFLE is
                // chosen.
                boolean needShuffle = true;

                if (this.playlist != null)
                {
                    needShuffle = !playlist.sharesTracksWith(this.playlist);
                }

                if (needShuffle)
                {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // getShuffleMode reads this key back first, so the indicator, the menu checks and later
        // playlists follow the stored value.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, redraws the indicator and stores
     * the name under REPEAT_MODE, which getRepeatMode reads first; a null or empty message skips
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Creates the adapter on first use or hands it the current playlist, scrolls back to the saved
     * row, then decides whether a pending autoplay request may start playback now. Without a
     * playlist or a service, the requests stay pending for onServiceConnected.
     */
    private void updateTrackList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599937);
            trackList.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row written by savePlaybackState; it defaults to 0
        // when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                int index;
                boolean samePlaylist;
                boolean stopped;
                boolean playingDifferentPlaylist;

                if (autoPlayTrack >= 0)
                {
                    index = autoPlayTrack;
                    samePlaylist = playlist.isSameAs(audioService.currentPlaylist());
                    stopped = audioService.isPreparing() || audioService.playbackState() == AudioService.PlaybackState.Stopped;
                    // Worked case: the service is paused on another list and autoPlayTrack is 3,
                    // so stopped is false, playingDifferentPlaylist is true and track 3 starts.
                    playingDifferentPlaylist = audioService.isPaused() && !samePlaylist;

                    // Playback is started only while the service is stopped or preparing, or when
                    // it is paused on some other playlist. A paused session of this same list is
                    // left alone.
                    if (stopped || playingDifferentPlaylist)
                    {
                        playTrackAt(index);
                    }

                    // Cleared even when playback was not started, so the request is not retried on
                    // a later call.
                    autoPlayTrack = -1;
                }
                else if (playFirstOnConnect)
                {
                    index = 0;
                    samePlaylist = playlist.isSameAs(audioService.currentPlaylist());
                    stopped = audioService.isPreparing() || audioService.playbackState() == AudioService.PlaybackState.Stopped;
                    playingDifferentPlaylist = audioService.isPaused() && !samePlaylist;

                    if (stopped || playingDifferentPlaylist)
                    {
                        playTrackAt(index);
                    }
                }
                else
                {
                    return;
                }

                // Reached from both request branches; with neither pending the method has already
                // returned and the flag is left as it was.
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Lower-cases at run time and always returns audio_event; the callers discard the value.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int resId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back or an outside touch goes to
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Marks the index current in the local playlist, hands the whole list to the service and sends
     * the play action with that index. Nothing is sent when the adapter has no item at the index
     * or no service reference exists.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem currentTrack = null;

        if (adapter != null)
        {
            currentTrack = adapter.getItem(index);
        }

        if (currentTrack != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPendingStart(false);

                // The action name and service class both come from the service instance, so the
                // intent targets whatever service class is bound.
                Intent localIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());

                localIntent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", index);
                startService(localIntent);
                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // When the service is not bound yet, the same play intent is also used to bind;
                // otherwise the controls are refreshed right away.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Supplies the main layout whose views onCreate looks up, such as the music_controls stub and
     * the recycler.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index in the activity's private preferences; without a layout manager nothing is saved.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list; it is stored as 0 so scrollToPosition gets a valid index.
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service exists and its current playlist is this screen's list by isSameAs;
     * most UI updates and the player broadcasts are gated on it, so playback of another list does
     * not move these controls.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.currentPlaylist());
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url never counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then either asks for storage write permission or, when it is already
     * granted, starts the set-sound service at once and clears the pending pair. The sound type
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * to set.
     */
    private void setSoundWithPermission(int soundType, int position)
    {
        pendingPermissionType = soundType;
        pendingPermissionTrack = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, a confirm dialog comes first and only its
            // OK button sends the request; otherwise the request goes straight out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialogInterface, int i)
                                      {
                                          switch (i)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingPermissionType still holds the soundType
                                                  // recorded above, so this is the same request code
                                                  // as the direct path.
                                                  ActivityCompat.requestPermissions(Audio599937.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialogInterface)
                                      {
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                      }
                                  });
                // Returns with the pending pair still set, so the dialog or the permission result
                // can use it.
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else
        {
            // Context menu groups 1-3 map to ringtone, notification and alarm sounds
            switch (soundType)
            {
                case 1:
                    startSetSoundService(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSoundService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSoundService(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system screen that lets the user allow this package
     * to modify system settings, with request code 50. onActivityResult re-checks canWriteSettings
     * and resumes with the remembered type and track; declining or cancelling clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(final int soundType, int position)
    {
        pendingPermissionType = soundType;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialogInterface, int i)
                              {
                                  switch (i)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                          intent.setData(Uri.parse("package:zenvilio.ozuna"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionType = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialogInterface)
                              {
                                  pendingPermissionType = -1;
                                  pendingPermissionTrack = -1;
                              }
                          });
    }

    /**
     * Named file shared by the shuffle and repeat settings, separate from getPreferences, which
     * holds scroll position and playback state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("zenvilio.ozuna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF when absent; the playlist, service and
     * OFF fallbacks apply only when no preferences object was obtained.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.repeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            shuffleMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.playlistMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * On API 23 and later the user must allow writing system settings; earlier versions count it
     * as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping its place. When the
     * service's list differs by matches from the screen's playlist field and is also not the same
     * playlist as the new one, the service keeps what it has and nothing happens. Otherwise the
     * current index is carried over and the service's playback state copied before the new list is
     * installed. A service with no list simply receives the new one.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.currentPlaylist();

            if (currentPlaylist != null)
            {
                if (!currentPlaylist.matches(playlist))
                {
                    if (currentPlaylist.isSameAs(newPlaylist))
                    {
                        int newIndex = currentPlaylist.currentIndex();

                        // Worked case: the service list says index 4 but the item there is not the
                        // service's current item, and that item sits at 2 in the new list; indexOf
                        // finds 2. If neither indexOf nor indexOfUrl finds it, -1 fails isValid
                        // below and the new list keeps its own index.
                        if (newIndex == -1 ||
                            !AudioItem.areSameTrack(currentPlaylist.itemAt(newIndex),
                                                    audioService.currentItem()))
                        {
                            AudioItem currentItem = audioService.currentItem();

                            if (currentItem != null)
                            {
                                newIndex = newPlaylist.indexOf(currentItem);

                                if (newIndex == -1)
                                {
                                    newIndex = newPlaylist.indexOfUrl(currentItem.url);
                                }
                            }
                            else
                            {
                                newIndex = -1;
                            }
                        }

                        if (newPlaylist.isValid(newIndex))
                        {
                            newPlaylist.setCurrentIndex(newIndex);
                        }
                    }
                    else
                    {
                        return;
                    }
                }

                // Reached both after the index carry-over and when the lists match, so the new
                // list reports the service's state to the adapter.
                newPlaylist.playbackState = audioService.playbackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses a single Toast instance, updating its text for each message; null or empty messages
     * are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The track-info helpers' steps: the lookup is over, and the dialog opens at its top.
     */
    void finishTrackInfoRequest()
    {
        // With both cleared, the cancel listener of dialog 3 finds no task to stop, and a later
        // prepare of dialog 3 finds no pending item and posts the no-info runnable.
        contentLoadTask = null;
        pendingTrackItem = null;
    }

    /**
     * The next prepare of dialog 2 scrolls the description back to offset 0.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a lookup result: clears the pending lookup, then on the main thread removes the
     * progress dialog (id 3), builds the title and listener-statistics text and opens the info
     * dialog (id 2). Artist, album and year are blanked, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats)
    {
        contentLoadTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    String titleText;
                    String shoutcastText;

                    // Statistics are shown only when stats is neither null nor StreamStats.none();
                    // the summary is appended to the title after a blank line when non-empty.
                    if (stats != null && stats != StreamStats.none())
                    {
                        if (stats.summary().length() > 0)
                        {
                            titleText = item.title + separator + separator + stats.summary();
                        }
                        else
                        {
                            titleText = item.title;
                        }

                        // online is numeric; any non-zero value counts as online.
                        shoutcastText = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += separator;
                        shoutcastText += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcastText += separator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcastText += separator;
                        shoutcastText += getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcastText += separator;
                        shoutcastText += getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        titleText = item.title;
                        shoutcastText = "";
                    }

                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The dialog opens scrolled to its top, and showingTrackInfo lets
                    // onPrepareDialog fill it and onSaveInstanceState keep it across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; PlaylistManagerReceiver is registered for the manager's loaded and not-loaded
     * broadcasts.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent = new Intent("zenvilio.ozuna.Audio599937.PlaylistManager.action.LOAD", null, this, Audio599937_PlaylistManager.class);

        loadPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599937_playlist.json");
        loadPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream, and the device has phone service when a ringtone is
     * asked for; the first failing check shows its own toast. Only then is SetRingtoneService
     * started with the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetSoundService(int position, int setType)
    {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValid(position))
                {
                    item = playlist.itemAt(position);
                }

                if (item != null)
                {
                    if (!item.streamInfo.isLive())
                    {
                        // Notification and alarm sounds skip the phone check; only the ringtone
                        // needs telephony.
                        if (hasPhoneService() || setType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("zenvilio.ozuna.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("zenvilio.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("zenvilio.ozuna.SetRingtoneService.RINGTONE_TYPE", setType);
                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(setType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(setType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise false only for
     * PHONE_TYPE_NONE, as on devices without telephony.
     */
    private boolean hasPhoneService()
    {
        boolean phoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            phoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneService;
    }

    /**
     * -1 means no colour was supplied: the controls' background is left alone, and
     * applyThemeColors then derives the foreground from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Chooses the accent: the given colour, or for -1 the toolbar theme's primary colour; for -1
     * with no toolbar theme the accent keeps its previous value. Transport buttons and time texts
     * get the accent, while shuffle and repeat start in the inactive colour until their update
     * methods run.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.primaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // Without a toolbar theme the inactive colour equals the accent, so the indicators look
        // the same on and off.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.tintedColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null)
        {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null)
        {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it survives recreation;
     * the view is looked up lazily and looked up again after playTrackAt or onStop clear it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the view on first use; the same view is what the blinker toggles and
     * resetBlinkingText makes visible.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent; SEQUENTIAL and any other mode
     * reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the plain icon in the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One of the two buttons is visible at a time: pause only when the caller says playing and
     * this screen's list is the service's list, play otherwise, so a service playing another list
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean hasPlaylist = isPlaying && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (hasPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (hasPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Parks a playlist built with the list key and the stored shuffle and repeat modes in the
     * manager's static slot, then starts the expand action with the resource ids of the track
     * arrays and asks for the result to be saved. The refresh spinner starts now and stops on the
     * EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("zenvilio.ozuna.Audio599937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio599937_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        // The same key as the playlist built in onCreate, so both paths describe the same list.
        playlistBuilder.key = "Audio599937/playlist_1040596_798737_599937";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playlistMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.source = getClass().getName();
        Audio599937_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599937_track_files);
        expandPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599937_track_titles);
        expandPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599937_track_descriptions);
        expandPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599937_track_types);
        expandPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599937_playlist.json");
        expandPlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Stops the blinker and forces the time visible; does nothing before currentTimeView has been
     * looked up.
     */
    private void resetBlinkingText()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(zenvilio.ozuna.R.string.Audio599937_activity_title);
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

    /**
     * Class names of the parent screens, read from a string array resource.
     */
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

    /**
     * Delegates to the shared static helper with the material style name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.canReachParent(this, "material");
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
     * The result code is ignored: the permission is re-checked directly and a still-pending
     * request resumes with the storage check. Every request code, 50 included, is then passed to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Single handler for the transport and indicator buttons wired in onCreate. Play hands the
     * screen's list to the service and starts at its current index (0 without a playlist); pause
     * and stop only send actions.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // Without a service reference, play does nothing; the service is not bound from
                // here.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Prev and next go to the service only while it plays this list; otherwise they
                // move the local current index and redraw the list without starting playback.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Decides from the stored mode rather than the playlist, so the toggle matches
                // what the indicator shows.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action, as set up in
     * onTrackContextMenu. Group 6 opens the track-info progress dialog. Recognised groups end with
     * true; an unknown group goes to super, as does an item id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            int groupId = item.getGroupId();

            if (groupId != 6)
            {
                switch (groupId)
                {
                    case 1:
                        if (ringtoneMenuEnabled)
                        {
                            // The write-settings permission is checked first; once it is granted,
                            // setSoundWithPermission goes on to the storage permission.
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(1, itemId);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;

                    case 2:
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(2, itemId);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;

                    case 3:
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setSoundWithPermission(3, itemId);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;

                    case 4:
                        if (shareMenuEnabled)
                        {
                            Intent shareIntent = null;

                            if (playlist != null)
                            {
                                AudioItem selectedItem = playlist.itemAt(itemId);

                                if (selectedItem != null)
                                {
                                    String description = describeItem(selectedItem);

                                    // Fallback sentence built from ColorUtils.accentName and
                                    // defaultSoundId.
                                    if (description.length() == 0)
                                    {
                                        description = getString(R.string.listening_to, ColorUtils.accentName(this, defaultSoundId));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", description);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    // Applies only to remote items that are not live streams; other items fall
                    // through to break and the method still returns true.
                    case 11:
                        // Download the track and start playing it once cached
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.itemAt(itemId);

                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamInfo.isLive())
                            {
                                // Fresh request codes give each PendingIntent its own identity;
                                // with equal codes and actions, a PendingIntent made for another
                                // track could be returned with that track's extras.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("zenvilio.ozuna.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);

                                // The play intent carries the playlist id, the manager's action
                                // prefix, the title when non-empty, and a PendingIntent that
                                // starts the manager's load of the saved playlist file.
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio599937_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("zenvilio.ozuna.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio599937_PlaylistManager.createLoadIntent(this, "Audio599937_playlist.json");

                                playIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (autoplayIntent != null)
                                {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise the same request goes out as a DOWNLOAD
                                    // intent with autoplay on.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(selectedItem.url, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("zenvilio.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("zenvilio.ozuna.extra.FROM_URI", selectedItem.url);
                                        downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    // Queues a download without autoplay; like group 11 it applies only to remote
                    // items that are not live streams.
                    case 12:
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.itemAt(itemId);

                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamInfo.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(selectedItem.url);
                                    return true;
                                }

                                Intent downloadIntent = new Intent("zenvilio.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("zenvilio.ozuna.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("zenvilio.ozuna.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    case 13:
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem selectedItem = playlist.itemAt(itemId);

                            if (selectedItem != null)
                            {
                                cacheService.cancelDownload(selectedItem.url);
                                return true;
                            }
                        }
                        break;

                    // Both groups play the chosen track.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause applies only when the row is the current track of the service's copy
                    // of this list.
                    case 16:
                        if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.currentPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.currentPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setPendingStart(false);
                            startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;

                    // For the playing track the service seeks to 0 and the cached progress is
                    // reset; for any other track only the cached progress is reset, which needs
                    // the cache service. The list is redrawn when something changed.
                    case 18:
                        // Rewind the track to its start
                        if (audioService != null && playlist != null)
                        {
                            boolean changed = false;

                            if (playlist.isSameAs(audioService.currentPlaylist()) && playlist.isCurrentIndex(itemId))
                            {
                                audioService.startIndex = 0;
                                audioService.setPendingStart(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.urlAt(itemId), 0);
                                }

                                changed = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.urlAt(itemId), 0);
                                changed = true;
                            }

                            if (changed)
                            {
                                RecyclerView.Adapter adapter = trackList.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Deletes the cached file, directly through the bound cache service or else
                    // through a DELETE intent.
                    case 19:
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.itemAt(itemId);

                            if (selectedItem != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.deleteCachedFile(selectedItem.url);
                                    return true;
                                }

                                Intent deleteIntent = new Intent("zenvilio.ozuna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("zenvilio.ozuna.extra.FROM_URI", selectedItem.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                // Stores the item and shows dialog 3; onPrepareDialog then starts the lookup for
                // pendingTrackItem.
                AudioItem selectedItem = playlist.itemAt(itemId);

                if (selectedItem != null)
                {
                    selectedItem.streamInfo.isLive();
                    pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the player controls, wires their clicks, sets up the list, restores track-info and
     * refresh state, and then obtains a playlist: by a manager load when the tracks need
     * expanding, or built straight from the resource arrays otherwise. When the manager is already
     * loading, no new request is made. Theme colours are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599937_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking one from the stub.
            musicControls.setInflatedId(-1);

            View inflatedControls = musicControls.inflate();

            if (inflatedControls == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton playView = (ImageButton) findViewById(R.id.prev);

        if (playView != null)
        {
            playView.setOnClickListener(this);
        }

        ImageButton nextView = (ImageButton) findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultSoundId == -1)
        {
            defaultSoundId = ColorUtils.themeAccent(this);
        }

        boolean needAutoplay = false;

        // A restored GettingTrackInfo item means a lookup was interrupted by recreation;
        // needAutoplay then forces a fresh playlist load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needAutoplay = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent localIntent = getIntent();

        if (localIntent != null)
        {
            // -1 when the extra is absent, meaning nothing to autoplay.
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is already loading, this branch is skipped and the receiver registered
        // in onStart picks up the result.
        if (!Audio599937_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599937_track_types, R.array.Audio599937_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 0 while a track-info dialog or lookup is being restored, otherwise 86400000 ms,
                // which is 24 hours, sent as the MAX_AGE_MILLISECS extra.
                long maxAge = (showingTrackInfo || needAutoplay) ? 0 : 86400000L;

                loadPlaylist(maxAge);
            }
            else
            {
                // Tracks that need no expansion are built directly from the four resource arrays,
                // with the stored modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.key = "Audio599937/playlist_1040596_798737_599937";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withTracks(this, R.array.Audio599937_track_files, R.array.Audio599937_track_titles, R.array.Audio599937_track_descriptions, R.array.Audio599937_track_types);

                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.source = getClass().getName();
                playlist = tracksBuilder.build();
                updateTrackList();
            }
        }
        else
        {
            // On a fresh start the refresh action depends on whether the tracks are expandable;
            // after recreation the restored flags already hold it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio599937_track_types, R.array.Audio599937_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is already under way, the spinner restarts here; its stop comes with
            // the expansion broadcasts.
            if (Audio599937_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, built around a freshly inflated view kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; closing it by OK or cancel clears
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup; cancelling
     * it cancels the task and removes the dialog so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialogInterface)
                              {
                                  showingTrackInfo = false;
                              }
                          }).
                        create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (contentLoadTask != null)
                        {
                            contentLoadTask.cancel(true);
                            contentLoadTask = null;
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
     * Keeps or removes the share and refresh items. When a refresh was requested before this menu
     * existed, startProgressWhenReady makes the spinner start now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareActionItem;

        if (shareActionEnabled)
        {
            shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null)
            {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareActionItem != null)
            {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set only here, so startRefreshAnimation and stopRefreshAnimation act
        // on the menu only after it has been created.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; the bindings and receivers were
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (contentLoadTask != null)
        {
            contentLoadTask.cancel(true);
            contentLoadTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for the items handled here; unhandled items go to super, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll and playback state are saved before the playlist is expanded again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // With a loaded track, the text uses the service's current title unless it is the
            // no_track placeholder, plus the item's url when showsUrl allows; without one it
            // describes the playlist's current item. An empty result falls back to the sentence
            // built from the accent name.
            case R.id.share:
                String item_description = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.currentTitle();

                    if (currentTitle != null &&
                        currentTitle.length() > 0 &&
                        !(currentTitle.equals(getString(R.string.no_track))))
                    {
                        item_description = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.currentItem();

                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (item_description.length() > 0)
                        {
                            item_description += " ";
                        }

                        item_description += currentItem.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.currentIndex() != -1)
                    {
                        AudioItem currentTrack = playlist.currentItem();

                        item_description = describeItem(currentTrack);
                    }
                }

                if (item_description.length() == 0)
                {
                    item_description = getString(R.string.listening_to, ColorUtils.accentName(this, defaultSoundId));
                }

                Intent share_intent = new Intent("android.intent.action.SEND");

                share_intent.setType("text/plain");
                share_intent.putExtra("android.intent.extra.TEXT", item_description);
                startActivity(share_intent);
                break;

            // The shuffle items apply their mode but still report unhandled, so super sees them as
            // well; the repeat items count as handled only with a playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves scroll and playback state on every pause; retainedForConfigChange is reset here and
     * set again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the view from the trackInfo
     * fields, hiding the heading, rule and text of each empty section; for dialog 3 it starts the
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                String text;
                View headingView;
                View lineView;
                TextView textView;

                if (titleView != null)
                {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text = trackInfoTitle;
                    }
                    else
                    {
                        text = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(text);
                }

                // Set heading, line, and text

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Artist section: heading, rule and text are shown together or hidden together.
                lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Listener-statistics section, filled by showTrackInfo only for live streams with
                // statistics.
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until after this call, restoring the offset
                        // saved by onSaveInstanceState, or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams fetch stream statistics unless their url equals lastBadHtml, in which
            // case the dialog opens without statistics. Asset items are read through an asset
            // descriptor and anything else is fetched by url. Each task reports to a listener
            // bound to this activity and the item.
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                if (item.streamInfo.isLive())
                {
                    if (isNewBadHtml(item.url))
                    {
                        pendingTrackItem = item;
                        Callback.DownloadListener streamInfoListener = new Audio599937_StreamInfoListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);

                        contentLoadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{ item.url });
                    }
                    else
                    {
                        showTrackInfo(item, StreamStats.none());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback trackInfoListener = new Audio599937_TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);

                        contentLoadTask = fileInfoTask;

                        try
                        {
                            String source = item.url;
                            String folder = playlist != null ? playlist.folder : null;

                            // Worked case: folder music and url a.mp3 give the asset path
                            // music/a.mp3; a null or empty folder leaves the url as it is.
                            if (folder != null && !"".equals(folder))
                            {
                                source = folder + "/" + source;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(source);

                            fileInfoTask.execute(new AssetFileDescriptor[]{ descriptor });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            contentLoadTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio599937_TrackInfoFailureRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoListener);

                        contentLoadTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{ item.url });
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Audio599937_NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();

            if (shuffleModeMenu != null)
            {
                MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeMenuItem != null)
                {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();

            if (repeatModeMenu != null)
            {
                int repeatModeMenuId;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeMenuItem = repeatModeMenu.findItem(repeatModeMenuId);

                if (repeatModeMenuItem != null)
                {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission; on a grant the
     * matching RingtoneManager type is set for the remembered track. A denial or an empty result
     * sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSoundService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable list, the manager's stored status picks the next step: EXPANDED runs the
     * expansion again, SAVED reloads the saved file with the 24-hour max age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus loadStatus = Audio599937_PlaylistManager.readStatus(this);

            if (loadStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (loadStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The track-info scroll offset is read from the live
     * dialog only while it shows; otherwise the key is left out and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Binds the player service once per start, binds the cache service every time, registers each
     * of the three receivers on the local broadcast manager only when its field is null, then
     * refreshes the controls from whatever audioService holds; onStop reverses all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.playerType(this);

        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent localIntent = new Intent("zenvilio.ozuna.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
            bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each connection starts a new CacheSyncTask, so the cache is reconciled on every start of
        // the screen.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.broadcast.STATE_CHANGED");

            filter.addAction("zenvilio.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("zenvilio.ozuna.broadcast.POSITION_CHANGED");
            filter.addAction("zenvilio.ozuna.broadcast.TRACK_CHANGED");
            filter.addAction("zenvilio.ozuna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.SetRingtoneService.RINGTONE_SET");

            filter.addAction("zenvilio.ozuna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases both bindings and all receivers, and drops cached views so they are
     * looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio599937_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound whenever a bind was requested, even if the connection never
        // arrived.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache service is bound in every onStart, so it is unbound here every time.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar makes a queued progressUpdater run do nothing and not repost.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        resetBlinkingText();
    }

    /**
     * Builds the long-press menu for a valid row. Each entry uses its action as the group id and
     * the track index as the item id, which onContextItemSelected reads back: 6 track info (only
     * when the item exists), 1 ringtone (only with phone service), 2 notification, 3 alarm, 4
     * share.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValid(index))
            {
                AudioItem item = playlist.itemAt(index);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled)
                {
                    if (hasPhoneService())
                    {
                        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled)
                {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Re-reads the seek bar and, while the service plays this screen's list, sets its range to the
     * track duration, the elapsed and total times, the title when none is shown, the seek listener
     * and the play/pause buttons, then starts the 1000 ms progress loop if playing. Otherwise
     * every control returns to the empty state with the no_track title and the list is redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(zenvilio.ozuna.R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                String timeString;

                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.duration());

                    // The service title replaces the label only when nothing meaningful is shown,
                    // so now-playing or error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.currentTitle());
                    }

                    int position = audioService.position();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);
                    // A duration of -1 shows as 0:00, as does a position of -1 above.
                    int duration = audioService.duration();
                    timeString = (duration != -1)
                                 ? TimeFormat.format(duration)
                                 : "0:00";
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is active; the elapsed text
                // follows the thumb whenever a service reference exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The seek bar is disabled so it cannot be dragged while another list or no
                // service is active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkingText();
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean needsStartAnimation = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needsStartAnimation = false;
        }

        startProgressWhenReady = needsStartAnimation;
    }

    /**
     * Restores the plain refresh item and clears any deferred start, so the spinner does not
     * reappear when the menu is rebuilt.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Parks the current playlist in the manager's static slot, then starts its save action under
     * the same file name that loadPlaylist reads; the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("zenvilio.ozuna.Audio599937.PlaylistManager.action.SAVE", null, this, Audio599937_PlaylistManager.class);

        savePlaylistIntent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599937_playlist.json");
        Audio599937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Acts on player broadcasts only while the service's list is this screen's list. STATE_CHANGED
     * drives the buttons, blinking and seek bar for each state and redraws the list;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String receivedAction = intent.getAction();

            if (isPlaylistActive())
            {
                if ("zenvilio.ozuna.broadcast.STATE_CHANGED".equals(receivedAction))
                {
                    String stateName = intent.getStringExtra("zenvilio.ozuna.extra.STATE");
                    intent.getIntExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
                    // A missing extra or an unknown state name makes valueOf throw.
                    AudioService.PlaybackState currentPlaybackState = AudioService.PlaybackState.valueOf(stateName);

                    switch (currentPlaybackState)
                    {
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.currentTitle());
                            }

                            updatePlayPauseButtons(true);
                            resetBlinkingText();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlinkingText();
                            break;

                        // Paused starts the elapsed time blinking; the Preparing, Playing and
                        // Stopped cases stop it again.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetBlinkingText();

                            // After a stop the title is blanked unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("zenvilio.ozuna.broadcast.POSITION_CHANGED".equals(receivedAction))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("zenvilio.ozuna.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("zenvilio.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receivedAction))
                {
                    String nowPlayingText = intent.getStringExtra("zenvilio.ozuna.extra.NOW_PLAYING_TEXT");

                    // Worked cases: an empty text shows no_track; a non-empty text arriving while
                    // the service is stopped and a real title is shown becomes empty.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(zenvilio.ozuna.R.string.no_track);
                    }
                    else if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped &&
                             statusText != null && !(statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("zenvilio.ozuna.broadcast.TRACK_CHANGED".equals(receivedAction))
                {
                }
                else if ("zenvilio.ozuna.broadcast.ERROR".equals(receivedAction))
                {
                    String message = intent.getStringExtra("zenvilio.ozuna.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the manager, overriding their modes with the stored choices and
     * merging them into the service. LOADED also saves the list back and refreshes the playback
     * controls; NOT_LOADED falls back to expanding the track arrays; EXPANDED stops the spinner
     * whether or not a list arrived.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean samePlaylist = false;
            String receivedAction = intent.getAction();

            if ("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(receivedAction))
            {
                // Decided before playlist is reassigned below: true when the service has no list
                // or its list matches the screen's old one, and only then is the service handed
                // the new list.
                if (audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio599937_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored repeat and shuffle choices override whatever the loaded list
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    mergePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlaylistActive() && audioService.playbackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(receivedAction))
            {
                // No usable saved file, so the lists are built again from the resource arrays.
                expandPlaylist();
            }
            else if ("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(receivedAction))
            {
                if (audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSameAs(playlist)))
                {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio599937_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    mergePlaylist(playlist);
                    updateTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(receivedAction))
            {
            }
            else if ("zenvilio.ozuna.Audio599937.PlaylistManager.broadcast.ERROR".equals(receivedAction))
            {
                String status = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws on a status that is not a PlaylistStatus constant; only an
                    // expansion error stops the refresh spinner.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);

                    switch (loadStatus)
                    {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String receivedAction = intent.getAction();

            if (!"zenvilio.ozuna.SetRingtoneService.RINGTONE_SET".equals(receivedAction))
            {
                "zenvilio.ozuna.SetRingtoneService.ERROR".equals(receivedAction);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with playback. For each
     * playlist url known to the cache, a saved record whose file is missing or whose caching is
     * disabled is marked uncached, and a DOWNLOADED record becomes cached if its file exists, else
     * NONE. With a service, queued items are downloaded when auto-download is on, playing or
     * streaming records of other tracks become STOPPED, and the current track is marked STREAMING,
     * PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by cacheConnection before execute; doInBackground reads it immediately.
         */
        Audio599937 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean needsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = NetworkSettings.cacheEnabled();
                boolean autoDownload = NetworkSettings.downloadEnabled();
                String url;
                CacheItem item;
                CacheItem.CacheState state;

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.currentPlaylist());
                    // When another list plays, isCurrentPlaylist alone already makes each row
                    // count as not current in the checks below.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.currentItem() : AudioItem.none();
                    boolean isCurrentItem;
                    int listSize = activity.playlist.size();

                    // isCancelled is checked for each row, so onStop's cancel ends the loop early.
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);

                        if (audioItem != null)
                        {
                            url = audioItem.url;
                            isCurrentItem = audioItem.sameTrack(currentItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                item = activity.cacheService.getCacheItem(url);

                                if (item.saved)
                                {
                                    // Worked case: with caching disabled the condition is false
                                    // for every saved record, so each one is marked uncached.
                                    if (!(cacheEnabled && (activity.cacheService != null) &&
                                          (item.filePath != null) && (item.filePath.length() > 0) &&
                                          new File(activity.cacheService.getFilePath(item.filePath)).exists()))
                                    {
                                        activity.cacheService.setCached(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled &&
                                        (activity.cacheService != null) &&
                                        (item.filePath != null) &&
                                        (item.filePath.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(item.filePath)).exists())
                                    {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                state = item.state;

                                // QUEUED items are queued again only with auto-download on, and
                                // only when remote and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !(audioItem.streamInfo.isLive()))
                                    {
                                        activity.cacheService.queueDownload(audioItem.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Stale PLAYING or STREAMING marks on rows other than the
                                    // service's current track become STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // Applied even when the cache has no record for this url; a current
                            // track that is neither playing nor paused keeps its state.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    needsUpdate = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks above run; queued downloads and play
                    // states are left alone.
                    int listSize = activity.playlist.size();

                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.itemAt(i);

                        if (audioItem != null)
                        {
                            url = audioItem.url;

                            if (activity.cacheService.hasItem(url))
                            {
                                item = activity.cacheService.getCacheItem(url);

                                if (item.saved)
                                {
                                    if (!(cacheEnabled &&
                                          (activity.cacheService != null) &&
                                          (item.filePath != null) &&
                                          (item.filePath.length() > 0) &&
                                          new File(activity.cacheService.getFilePath(item.filePath)).exists()))
                                    {
                                        activity.cacheService.setCached(url, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled &&
                                        (activity.cacheService != null) &&
                                        (item.filePath != null) &&
                                        (item.filePath.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(item.filePath)).exists())
                                    {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // True when any record changed, which tells onPostExecute to redraw the list.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground and redraws the list only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsUpdate = (Boolean) result;

            if (!isCancelled())
            {
                if (needsUpdate)
                {
                    if (activity.trackList != null)
                    {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
