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
import android.content.res.Resources;
import android.content.pm.PackageManager;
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

/**
 * Activity for one audio playlist. It binds to AudioService for playback and listens on the local
 * broadcast manager for service state, playlist-manager results and ringtone results. The playlist
 * is either built straight from resource arrays or loaded and expanded by
 * Audio599962_PlaylistManager.
 */
public class Audio599962 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  // Analytics event name
  private static String getEventName()
  {
    // Lower-cases the fixed prefix and appends a suffix, giving "audio_event". Every caller shown
    // discards the result.
    return "Audio".toLowerCase() + "_event";
  }

  // ----------------------------------------------------------------
  // Static constants
  // ----------------------------------------------------------------

  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  private static boolean enabled = true;

  /**
   * The cache service opens this shared file on connect, then merges the activity-specific cache
   * file into it.
   */
  private static final String CACHE_FILE = "audio_cache.dat";

  /**
   * Keys in this activity's private preferences, written together by saveListState. Only
   * LIST_INDEX is read back, to restore the list scroll position.
   */
  private static final String LIST_INDEX = "listIndex";
  private static final String PLAYER_STATE = "playerState";
  private static final String CURRENT_TRACK = "currentTrack";

  // ----------------------------------------------------------------
  // Member variables
  // ----------------------------------------------------------------

  // Track info dialog
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  BackgroundTask trackInfoTask;
  /**
   * Compared by isNewHtml against a stream item's uri to decide whether stream stats must be
   * fetched again. It is carried across recreation through the saved instance state.
   */
  volatile String lastBadHtml;

  // Buttons and controls
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView titleView;
  private LocalBroadcastManager localBroadcastManager;
  private String statusText;

  // Activity
  private boolean playlistExpandable;
  private boolean playFirstPending;
  /**
   * -1 until the display rotation is read in onCreate.
   */
  private int lastRotation = -1;
  /**
   * -1 means no pending auto-play. A value of 0 or more is a track index from the AutoPlayTrack
   * intent extra. It is used once, in refreshPlaylistView or onServiceConnected, and then reset to
   * -1.
   */
  private int autoPlayTrack = -1;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when the refresh animation is asked for before the options menu exists.
   * onCreateOptionsMenu starts the animation once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  // Player type
  private PlayerType playerType = PlayerType.STREAM;

  // Active and inactive colors
  private int activeColor = 0xdfffffff;
  /**
   * Both colors are overwritten by applyToolbarTheme, which runs at the end of onCreate and again
   * when a toolbar swatch arrives.
   */
  private int inactiveColor = 0xdfffffff;

  // Toolbar colors
  private int toolbarColor;

  // Services
  private boolean serviceBound = false;
  /**
   * serviceBound is true only between onServiceConnected and onStop or onServiceDisconnected.
   * bindRequested stops onStart and playTrack from issuing a second bindService while one is still
   * pending.
   */
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // View elements
  private TextView currentTimeView;
  private TextView totalTimeView;

  // Current theme
  int themeIndex = -1;

  // Media and other permissions
  private int permissionRequestCode = -1;
  /**
   * The request code is 1, 2 or 3 (ringtone, notification, alarm) and the index is a playlist
   * position. -1 in both means nothing is pending. Every path that ends a request resets both
   * together.
   */
  private int permissionTrackIndex = -1;

  // Playlist manager
  private Playlist playlist;
  private Playlist.PlaylistFile pendingTask;

  // Context menu features
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  // For time display blinking
  private boolean blinkVisible = false;
  private Blinker blinker;

  // Background task to sync the audio cache state
  private CacheSyncTask cacheSyncTask;

  // Handler for posts to the UI thread
  private final Handler handler = new Handler();
  private Runnable progressRunnable;

  // Toast
  private Toast toast = null;

// ----------------------------------------------------------------
  // Interface methods
  // ----------------------------------------------------------------


  @Override
  public void onTrackSelected(int position)
  {
    // Negative positions mean no row applies, so they are ignored.
    if (position < 0)
      return;

    // Play the item pointed to on the UI thread
    playTrack(position);

    // Both return values are discarded.
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onTrackContextMenu(ContextMenu menu, int trackIndex)
  {
    if (playlist == null)
      return;

    // The group id chosen here is what onContextItemSelected switches on, and the item id carries
    // the track index. Nothing is added for an invalid index, so no menu appears for it.
    if (playlist.isValid(trackIndex)) {
      AudioItem selectedItem = playlist.itemAt(trackIndex);
      if (selectedItem != null)
        menu.setHeaderTitle(selectedItem.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      // Track info is offered only for an existing item, because case 6 reads the item again and
      // shows nothing without one.
      if (selectedItem != null) {
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }

      // The ringtone entry is hidden on devices without telephony. startSetRingtone rejects that
      // case as well.
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    } // end if valid index
  }

  // ----------------------------------------------------------------
  // Activity lifecycle events
  // ----------------------------------------------------------------

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio599962_activity_title);

    // Blinks the current time while paused
    blinker = new Blinker(new Runnable() {
      @Override
      public void run()
      {
        // Each tick applies the current flag and then flips it, so successive ticks alternate
        // between visible and invisible. stopBlinking stops the blinker and forces the view
        // visible again.
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

    // Updates the seek bar every second while playing
    progressRunnable = new Runnable() {
      @Override
      public void run()
      {
        // Reposts itself every 1000 ms, but only while the service reports playing. Once playback
        // pauses or stops the chain ends, and refreshPlayback starts it again. A position of -1
        // means no position, and the label shows 0:00.
        if (audioService != null) {
          if (seekBar != null) {
            int seekPosition = audioService.position();
            if (seekPosition != -1) {
              seekBar.setProgress(seekPosition);
              setCurrentTime(TimeFormat.format(seekPosition));
            } else {
              seekBar.setProgress(seekPosition);
              setCurrentTime("0:00");
            }

            // Get updates every second
            if (audioService.isPlaying())
              seekBar.postDelayed(progressRunnable, 1000);
          } // end if we have a seek bar
        } // end if we have an audio service
      }
    };

    // The stub is replaced by R.layout.music_controls. An inflated id of -1 (View.NO_ID) lets the
    // inflated root keep the id from its own layout.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(-1);
      View controlsLayout = viewStub.inflate();
      if (controlsLayout == null) {
        viewStub.setVisibility(View.GONE); // The view stub is no longer needed
      }
    } // end if we have a view stub to inflate

    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevTrackBtn = (ImageButton) findViewById(R.id.prev);
    if (prevTrackBtn != null) {
      prevTrackBtn.setOnClickListener(this);
    }
    ImageButton nextTrackBtn = (ImageButton) findViewById(R.id.next);
    if (nextTrackBtn != null) {
      nextTrackBtn.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
      shuffleIndicator.setOnClickListener(this);
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
      repeatIndicator.setOnClickListener(this);

    // Get the playlist list view
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // recyclerView is dereferenced without null checks elsewhere, so the content layout must
    // contain R.id.recycler.
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Save current theme index
    if (themeIndex == -1)
      themeIndex = ColorUtils.themeAccent(this);

    // True when the track info dialog was showing, or a fetch was in flight (trackInfoItem
    // restored), at save time. In that case a load is requested with a max age of 0 instead of one
    // day.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      // Track info dialog
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        gettingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Status text
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Progress indicators on the play and stop buttons
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // Is there a need for the refresh action?
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      // Is this an expandable playlist?
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Handle any intent
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack defaults to -1, meaning no auto-play. The fromNotification extra is read but
      // not used.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    } // end if we have an intent
    playFirstPending = false;

    // If the load service is already running, just set up the UI
    if (Audio599962_PlaylistManager.isLoading(this)) {
      // A load is already running, so another is not started; its broadcast delivers the playlist.
      // needRefreshAction is only recomputed on a fresh start, because after recreation the
      // restored value stands.
      if (savedInstanceState == null)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio599962_track_types, R.array.Audio599962_track_files);
      if (Audio599962_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    } else { // The playlist may be saved on the disk
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio599962_track_types, R.array.Audio599962_track_files);
      // 86400000 ms = 24 × 60 × 60 × 1000, one day, passed as the maximum age in milliseconds.
      if (playlistExpandable) {
        needRefreshAction = true;
        // We broadcast a message to get the right playlist
        loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built right here from the resource arrays. It uses the same
        // id string as expandPlaylist, so both paths produce lists with the same id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio599962/playlist_1040596_798737_599962";
        Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio599962_track_files, R.array.Audio599962_track_titles, R.array.Audio599962_track_descriptions, R.array.Audio599962_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.playlistMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.source = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      } // end if we have to create a new playlist
    } // end if we don't have a running load service

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // Loads ads into the content ad layout. onDelayedAdLoad repeats the same call later.
    AdManager.attach(this, adLayout);

    // Get the current rotation
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    applyToolbarTheme(-1);
  }

  /**
   * newColor -1 means take the primary color from the toolbar theme; any other value is used as
   * is. If it is -1 and the theme attribute does not resolve, activeColor keeps its previous
   * value.
   */
  private void applyToolbarTheme(int newColor)
  {
    int color = newColor;
    if (color == -1) { // Take the color from the toolbar theme
      int colorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (colorResId != 0) {
        Resources.Theme textStyle = ThemeUtils.resolveTheme(this, colorResId);
        activeColor = ThemeUtils.primaryColor(textStyle);
      } // end if we have a theme resource
    } else {
      activeColor = color;
    }
    // The inactive color starts equal to the active one. When the theme resource exists, it
    // becomes a tint derived from the active color, used for the shuffle and repeat indicators.
    inactiveColor = activeColor;
    int colorResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (colorResId != 0) {
      Resources.Theme textStyle = ThemeUtils.resolveTheme(this, colorResId);
      inactiveColor = ThemeUtils.tintedColor(textStyle, activeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(activeColor);
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(activeColor);

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(activeColor);
  }

  @Override
  protected void onToolbarSwatchReady(int dominantColor, int toolbarTextColor)
  {
    // -1 means no dominant color, and the controls background is left unchanged. The text color is
    // still applied, and -1 there falls back to the theme.
    if (dominantColor != -1) {
      toolbarColor = dominantColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(toolbarColor);
    }
    applyToolbarTheme(toolbarTextColor);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Check for comeback from write settings permission request
    if (requestCode == 50) {
      // Code 50 matches startActivityForResult in requestWriteSettingsPermission. The grant is
      // checked again here instead of relying on resultCode.
      if (canWriteSettings()) {
        // The pending action resumes only if both values survived. If storage permission is still
        // needed, they stay set for onRequestPermissionsResult.
        if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
          setAudioWithPermission(permissionRequestCode, permissionTrackIndex);
        }
      }
      else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.canReachParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }


  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio599962_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false; // Use the default Window color
  }


  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onPause()
  {
    // The list position is saved on every pause, so returning from another screen restores the
    // scroll.
    super.onPause();

    // Save the list position
    saveListState();

    // Using custom non-configuration instance
    retainingInstance = false;
  } // end onPause

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // The item id is the track index set in onTrackContextMenu. -1 means the item carries no
    // index and is passed to the superclass.
    int index = menuItem.getItemId();
    if (index != -1) {
      switch (menuItem.getGroupId()) {
        // Groups 1 to 6 match onTrackContextMenu. All other group ids go to the superclass
        // through the default case.
        case 6: // Track info
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.itemAt(index);
            if (selectedItem != null) {
              selectedItem.streamInfo.isLive();
              trackInfoItem = selectedItem;
              // Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch for
              // trackInfoItem.
              showDialog(3);
            }
          }
          break;

        // Ringtone, notification and alarm share one flow: the write-settings permission first,
        // then storage permission, then startSetRingtone. Request code 1, 2 or 3 is mapped back to
        // a RingtoneManager type.
        case 1: // Set Ringtone
          if (ringtoneEnabled) {
            // Ask for write settings permission
            if (canWriteSettings()) {
              setAudioWithPermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
            // Returns right away once handled. A disabled feature falls through to break and still
            // returns true at the end.
            return (true);
          }
          break;

        case 2: // Set Notification Sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setAudioWithPermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
            return (true);
          }
          break;

        case 3: // Set Alarm Sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setAudioWithPermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
            return (true);
          }
          break;

        case 4: // Share
          if (shareEnabled) {
            String text = "";
            int resId = 0;
            if (playlist != null) {
              AudioItem selectedItem = this.playlist.itemAt(index);
              if (selectedItem != null) {
                // When the built text is empty, the share text falls back to the listening_to
                // string filled with the theme name.
                text = buildNowPlayingText(selectedItem);
                if (text.length() == 0)
                  resId = R.string.listening_to;

                // Create an intent for sharing
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if (resId != 0)
                  text = getString(resId, ColorUtils.accentName(this, themeIndex));
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
              } else {
                resId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
              }
            } else {
              resId = R.string.error_no_playlist;
              Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
          }
          break;

        case 11: // Download and play
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.itemAt(index);
            if (selectedItem != null && selectedItem.isRemote() && selectedItem.streamInfo.isLive() == false) {
              // Each PendingIntent gets its own request code from RequestCodes.nextCode, so the
              // play intent and the load intent stay distinct and neither replaces the other.
              int requestCode = RequestCodeGenerator.next();
              Playlist selectedPlaylist = this.playlist;
              String selectedTitle = selectedItem.title;
              Intent continueIntent = new Intent("zenvilio.ozuna.audio.action.PLAY", null, this, AudioService.class);

              continueIntent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", index);
              // Player type 0 is the same value onStart passes when binding.
              continueIntent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
              if (selectedPlaylist != null)
                continueIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_ID", selectedPlaylist.id);
              continueIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio599962_PlaylistManager.getActionPrefix());
              if (selectedTitle != null && !selectedTitle.isEmpty())
                continueIntent.putExtra("zenvilio.ozuna.extra.TITLE", selectedTitle);
              Intent loadIntent = Audio599962_PlaylistManager.createLoadIntent(this, "Audio599962_playlist.json");
              PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
              continueIntent.putExtra("zenvilio.ozuna.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, continueIntent, 0);
              if (pendingIntent != null) {
                // With no cache service connected, the download is started by intent, carrying the
                // autoplay flag and the play PendingIntent. Otherwise the service is called
                // directly with the same intent.
                if (audioCacheService == null) {
                  // Start the service to download (but not wait for result)
                  Intent intent = new Intent(
                    "zenvilio.ozuna.AudioCache.action.DOWNLOAD", // action
                    null, // data
                    getApplicationContext(),
                    AudioCacheService.class);
                  intent.putExtra("zenvilio.ozuna.extra.FROM_URI", selectedItem.url);
                  intent.putExtra("zenvilio.ozuna.extra.AUTOPLAY", true);
                  intent.putExtra("zenvilio.ozuna.extra.AUTOPLAY_INTENT", pendingIntent);
                  // Start the service
                  startService(intent);
                } else {
                  audioCacheService.download(selectedItem.url, false, true, pendingIntent);
                }
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                // Returns before the analytics calls, so a failed start is not counted.
                return (true);
              }

              getEventName();
              getActivityTitleForAnalytics();
            } // end we have a playlist and the item is playable and is not streaming
          } // end we have a valid playlist index
          break;

        case 12: // Queue for download
          // If the item is not available, queue a download
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.itemAt(index);
            if (selectedItem != null && selectedItem.isRemote() && selectedItem.streamInfo.isLive() == false) {
              if (audioCacheService == null) {
                // Start the service
                Intent intent = new Intent(
                  "zenvilio.ozuna.AudioCache.action.DOWNLOAD", // action
                  null, // data
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("zenvilio.ozuna.extra.FROM_URI", selectedItem.url);
                intent.putExtra("zenvilio.ozuna.extra.AUTOPLAY", false);
                // Start the service
                startService(intent);
              } else {
                audioCacheService.queueDownload(selectedItem.url);
              }
            } // end we have a playlist and the item is playable and is not streaming
          } // end we have a valid playlist index
          break;

        // Cancelling only happens through a connected cache service; otherwise nothing is done.
        case 13: // Cancel download
          if (this.playlist != null && audioCacheService != null) {
            AudioItem selectedItem = this.playlist.itemAt(index);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.url);
            }
          }
          break;

        // Groups 14 and 15 both play the track and count an analytics event.
        case 14: // Play
        case 15:
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop act only if the service is playing our playlist and the chosen row is its
        // current index. Otherwise the row is not what the service is playing.
        case 16: // Pause
          if (audioService != null && this.playlist != null) {
            boolean sameTrack = this.playlist.isSameAs(audioService.currentPlaylist()) && this.playlist.isCurrentIndex(index);
            if (sameTrack) {
              // startIndex is reset and any pending start cleared before the pause intent is sent.
              audioService.startIndex = 0;
              audioService.setPendingStart(false);
              Intent pauseIntent = new Intent(
                audioService.pauseAction(), // action
                null, // data
                this,
                audioService.getClass());

              startService(pauseIntent);
            } // end if the track is currently playing
          }
          break;

        case 17: // Stop
          if (audioService != null && this.playlist != null) {
            boolean sameTrack = this.playlist.isSameAs(audioService.currentPlaylist()) && this.playlist.isCurrentIndex(index);
            if (sameTrack) {
              audioService.startIndex = 0;
              audioService.setPendingStart(false);
              Intent stopIntent = new Intent(
                audioService.stopAction(), // action
                null, // data
                this,
                audioService.getClass());

              startService(stopIntent);
            } // end if the track is currently playing
          }
          break;

        // For the current track the live player is rewound and the saved position cleared. For any
        // other track only the cache service's saved position is cleared. The list is redrawn only
        // when something changed.
        case 18: // Reset
          if (audioService != null && this.playlist != null) {
            boolean sameTrack = this.playlist.isSameAs(audioService.currentPlaylist()) && this.playlist.isCurrentIndex(index);
            boolean saveUI = false;
            if (sameTrack) {
              audioService.startIndex = 0;
              audioService.setPendingStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null)
                audioCacheService.setProgress(this.playlist.urlAt(index), 0);
              saveUI = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setProgress(this.playlist.urlAt(index), 0);
                saveUI = true;
              } // end if we have a cache service
            } // end if the track is not currently playing

            if (saveUI) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } // end if we need to refresh the ui
          }
          break;

        // Deletes from the cache directly when the cache service is connected; otherwise a DELETE
        // intent starts it.
        case 19: // Delete from cache
          if (this.playlist != null) {
            AudioItem selectedItem = this.playlist.itemAt(index);
            if (selectedItem != null) {
              // Start our Intent service to delete from cache (but not wait for result)
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(selectedItem.url);
              } else {
                // Start the service
                Intent intent = new Intent(
                  "zenvilio.ozuna.AudioCache.action.DELETE", // action
                  null, // data
                  getApplicationContext(),
                  AudioCacheService.class);
                intent.putExtra("zenvilio.ozuna.extra.FROM_URI", selectedItem.url);
                // Start the service
                startService(intent);
              } // end if we have a cache service
            }
          } // end if we have a playlist
          break;

        default:
          return (super.onContextItemSelected(menuItem));
      } // end switch on group id
    } else { // The index doesn't seem to be present on the menu item
      return (super.onContextItemSelected(menuItem));
    }

    return (true);
  } // end onContextItemSelected

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id) {
      // The track info dialog keeps its view in trackInfoView so onPrepareDialog can fill it. Both
      // the button and cancel clear showingTrackInfo so the dialog is not brought back after
      // recreation.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
          // Assign view
          .setView(trackInfoView)
          // Add action buttons
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
              showingTrackInfo = false;
            }
          })
          // Set the cancel handler
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      // The progress dialog shown while track info is fetched. Cancelling it aborts the task,
      // forgets the item so onSaveInstanceState will not persist it, and removes the dialog so the
      // next showDialog(3) builds a fresh one.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Once the fetch has finished, trackInfoTask is already null and cancelling does
            // nothing.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    } // end switch on id

    return (dialog);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share action
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
          {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
          }
      } // end if we have a share item
    } else { // Share is disabled
      menu.removeItem(R.id.share);
    } // end if the share menu item is enabled

    // The refresh action lets the user re-expand the playlist
    if (needRefreshAction) {
      // The refresh action exists only for expandable playlists. refreshItem is kept for the
      // spinner, and a spinner requested before the menu existed starts now. Otherwise the item is
      // removed and refreshItem cleared.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy()
  {
    // Stops any running track info fetch and drops the references to the item and the service.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  } // end onDestroy

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    // result stays true unless the item falls through to the superclass. handled = false sends an
    // item to the superclass even after it was acted on here.
    boolean result = true;
    boolean handled = true;
    int id = menuItem.getItemId();
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // The shuffle items change the mode without a toast and then still pass to the superclass.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        handled = false;
        break;
      // Repeat items need a playlist; without one they go to the superclass.
      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          handled = false;
        break;
      case R.id.refresh:
        {
          // Saves the list position before expanding, so the reloaded list can scroll back to it.
          saveListState();
          expandPlaylist();
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.share:
        {
          String text = "";
          // If the service is missing or not ready, the text comes from our playlist's current
          // item. Otherwise the service's now-playing text is used and the current item's uri
          // appended. Example: "T" with uri U becomes the listening_to text for "T", then " U".
          if (audioService == null || !audioService.hasTrack()) {
            if (playlist != null && playlist.currentIndex() != -1) {
              AudioItem selectedItem = playlist.currentItem();
              text = buildNowPlayingText(selectedItem);
            } // end if we have a valid playlist and an index
          } else {
            String nowPlaying = audioService.currentTitle();
            // The no_track placeholder is never shared as now-playing text.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem selectedItem = audioService.currentItem();
            if (selectedItem != null && selectedItem.showsUrl()) {
              if (text.length() > 0)
                text += " ";
              text += selectedItem.url;
            } // end if we have a selected item
          } // end if the service is around and it being used
          int resId = 0;
          if (text.length() == 0)
            resId = R.string.listening_to;

          // Create an intent for sharing
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          if (resId != 0)
            text = getString(resId, ColorUtils.accentName(this, themeIndex));
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(intent);
        }
        break;
      // Stop has an explicit handled = true so it is not also passed to the superclass.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(
            audioService.stopAction(), // action
            null, // data
            this,
            audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    } // end switch

    if (handled == false) {
      result = super.onOptionsItemSelected(menuItem);
    }

    return (result);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // onPrepareDialog runs on every showDialog. Dialog 2 is filled only while showingTrackInfo
        // is set and its view exists.
        if (!showingTrackInfo || trackInfoView == null)
          break;
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String text;
          // An empty title shows the track_has_no_title string instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text = trackInfoTitle;
          } else {
            text = getString(R.string.track_has_no_title);
          }
          textView.setText(text);
        } // end if we have a text view

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each optional field (artist, album, year, shoutcast, description) shows its heading,
        // divider and text only when non-empty. Otherwise all three are hidden, so no empty
        // section is left.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          } // end if we have a text view
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          } // end if we have a text view
        } // end if we have an artist

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          } // end if we have a text view
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          } // end if we have a text view
        } // end if we have an album

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          } // end if we have a text view
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          } // end if we have a text view
        } // end if we have a year

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          } // end if we have a text view
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          } // end if we have a text view
        } // end if we have shoutcast info

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Scroll the scroll view now that we have a height
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll happens after layout has given the text a height. It restores
            // the offset saved in onSaveInstanceState; a freshly shown dialog uses 0.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              } );
            } // end if we have a scroll view
          } // end if we have a text view
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          } // end if we have a text view
        } // end if we have a description
        break;

      case 3:
        // Starts exactly one fetch: StreamInfoTask for streams whose uri differs from lastBadHtml,
        // FileInfoTask for assets, UrlInfoTask otherwise. Each ends in showTrackInfo, which closes
        // dialog 3 and opens dialog 2.
        final AudioItem selectedItem = trackInfoItem;
        if (selectedItem != null) {
          // Get the html
          if (selectedItem.streamInfo.isLive()) {
            String html = selectedItem.url;
            // A stream url equal to lastBadHtml skips the fetch and shows the item with the empty
            // stats, which showTrackInfo treats as no stats.
            if (isNewHtml(html)) {
              StreamInfoTask infoTask = new StreamInfoTask(new Audio599962_StreamInfoListener(this, selectedItem));
              trackInfoTask = infoTask;
              infoTask.execute(html);
            } else {
              StreamStats stats = StreamStats.none();
              showTrackInfo(selectedItem, stats);
            }
          } else {
            TrackInfoCallback callback = new Audio599962_TrackInfoListener(this, selectedItem);
            if (selectedItem.isAsset()) {
              FileInfoTask fileTask = new FileInfoTask(callback);
              trackInfoTask = fileTask;
              // Asset paths get the playlist folder as a prefix when it is non-empty. For example,
              // folder "a" and url "b.mp3" open "a/b.mp3". While the playlist is still loading there
              // is no folder.
              try {
                String filename = selectedItem.url;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null&&(!"".equals(folder))) {
                  filename = folder+"/"+filename;
                }
                fileTask.execute(this.getAssets().openFd(filename));
              } catch (IOException e) {
                // When the asset cannot be opened, the task and item are cleared and the item is
                // shown without tags. The dialog change is posted, so it runs after this prepare
                // call returns.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                  handler.post(new Audio599962_TrackInfoFailureRunnable(this, selectedItem));
              }
            } else {
              UrlInfoTask urlTask = new UrlInfoTask(callback);
              trackInfoTask = urlTask;
              urlTask.execute(selectedItem.url);
            } // end if it's a URL
          } // end if it's not a stream
        } else { // No items means no dialog
          // With no item there is nothing to fetch, so the progress dialog is removed on the next
          // loop pass and the lookup is reported as failed.
          if (handler != null)
            handler.post(new Audio599962_NoTrackInfoRunnable(this));
        }
        break;

    } // end switch on id
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Check the current shuffle mode
    MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        // Only SEQUENTIAL maps to "off". Every other mode checks "on".
        int itemId = R.id.shuffle_mode_off;
        Playlist.PlaylistMode mode = getShuffleMode();
        switch (mode) {
          case SEQUENTIAL:
            itemId = R.id.shuffle_mode_off;
            break;
          default:
            itemId = R.id.shuffle_mode_on;
            break;
        } // end switch
        subMenuItem = subMenu.findItem(itemId);
        if (subMenuItem != null)
          subMenuItem.setChecked(true);
      } // end if we have a submenu
    } // end if we have a shuffle mode menu

    subMenuItem = menu.findItem(R.id.repeat_mode);
    if (subMenuItem != null) {
      SubMenu subMenu = subMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        } // end switch

        MenuItem item = subMenu.findItem(itemId);
        if (item != null)
          item.setChecked(true);
      } // end if we have a submenu
    } // end if we have a repeat mode menu

    return (super.onPrepareOptionsMenu(menu));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 come from setAudioWithPermission and map to the RingtoneManager types. An empty
    // grantResults means the request was cancelled. The pending values are cleared afterwards on
    // every path, including the default one.
    switch (requestCode) {
      case 1: // Ringtone
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2: // Notification
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3: // Alarm
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } // end switch

    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists reload on restart. Manager status EXPANDED expands again, and
    // SAVED loads with a max age of one day. Any other status leaves the list as it is.
    if (playlistExpandable) {
      // Ads
      AdManager.resume();

      // Re-load the list if the status shows it's expanded or saved
      PlaylistStatus status = Audio599962_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    } // end if the playlist is expandable
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  } // end onResume

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Let other methods know the instance is being retained
    retainingInstance = true;

    return (super.onRetainCustomNonConfigurationInstance());
  } // end onRetainCustomNonConfigurationInstance


  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The item is saved only while a fetch is in flight. Its presence on restore marks that state
    // for onCreate.
    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while track info is showing. Otherwise the restore reads
    // the default of 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Progress indicators on the play and stop buttons
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

    // Is there a need for the refresh action?
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    // Is this an expandable playlist?
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Status text
    outState.putString("StatusText", statusText);
  } // end onSaveInstanceState

  @Override
  protected void onStart()
  {
    super.onStart();

    // The player type is refreshed on each start from PodcastPreferences.
    playerType = PodcastPreferences.playerType(this);

    // Bind / start the audio service
    if (!serviceBound && !bindRequested) {
      // The flag is set before bindService, so a second onStart or playTrack does not bind again
      // before onServiceConnected.
      bindRequested = true;
      Intent serviceIntent = new Intent("zenvilio.ozuna.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    } // end if service not previously bound

    bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Create broadcast receivers as needed
    if (audioServiceReceiver == null) {
      // Each receiver is registered here only if absent and unregistered and nulled in onStop,
      // keeping registrations paired one to one.
      IntentFilter intentFilter = new IntentFilter("zenvilio.ozuna.broadcast.STATE_CHANGED");
      intentFilter.addAction("zenvilio.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("zenvilio.ozuna.broadcast.POSITION_CHANGED");
      intentFilter.addAction("zenvilio.ozuna.broadcast.TRACK_CHANGED");
      intentFilter.addAction("zenvilio.ozuna.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    } // end if creating the receiver

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("zenvilio.ozuna.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("zenvilio.ozuna.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    } // end if creating the receiver

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
    } // end if creating the receiver

    // Runs before the binding completes, so it usually shows the idle state. onServiceConnected
    // refreshes again with the real one.
    refreshPlayback();
  } // end onStart

  /**
   * The playlist is saved before unbinding and unregistering, unless the manager is already
   * saving. The manager then holds the current list when the activity restarts.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    // Save the playlist so the UI is in sync if it saves before we restart
    if (playlistExpandable && Audio599962_PlaylistManager.isSaving(this) == false)
      savePlaylist();

    // Stop the cache sync task
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unregister our service
    if (serviceBound || bindRequested) {
      // Actual service remains alive
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    } // end if we have a receiver to unregister

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    } // end if we have a receiver to unregister

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    } // end if we have a receiver to unregister

    // Clear fields
    titleView = null;
    // Cleared so the next use looks the views up again. refreshPlayback in onStart finds the seek
    // bar again.
    seekBar = null;

    stopRefreshAnimation();
    stopBlinking();
  } // end onStop

  @Override
  protected void onUserLeaveHint()
  {
  } // end onUserLeaveHint

  // ----------------------------------------------------------------
  // Button handlers
  // ----------------------------------------------------------------

  @Override
  public void onClick(View view)
  {
    // A null view is ignored; the button is chosen by view id.
    if (view == null)
      return;

    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // Play installs our playlist in the service and sends its current index, or 0 when there
        // is no playlist.
        audioService.setPlaylist(this.playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(
          audioService.playAction(), // action
          null, // data
          this,
          audioService.getClass());
        playIntent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
        playIntent.putExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        getEventName();
        getActivityTitleForAnalytics();
      } // end if audio service still running
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(
          audioService.pauseAction(), // action
          null, // data
          this,
          audioService.getClass());
        startService(pauseIntent);
      } // end if service still running
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(
          audioService.stopAction(), // action
          null, // data
          this,
          audioService.getClass());
        startService(stopIntent);
      } // end if service still running
    } else if (id == R.id.prev) {
      // When the service is playing our list, the service moves tracks. Otherwise only the local
      // cursor moves and the list redraws, with no playback.
      if (isServicePlayingPlaylist()) {
        Intent playIntent = new Intent(
          audioService.prevAction(), // action
          null, // data
          this,
          audioService.getClass());
        startService(playIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isServicePlayingPlaylist()) {
        Intent playIntent = new Intent(
          audioService.nextAction(), // action
          null, // data
          this,
          audioService.getClass());
        startService(playIntent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between two states with a toast.
      Playlist.PlaylistMode mode = getShuffleMode();
      if (mode == Playlist.PlaylistMode.SEQUENTIAL)
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      } // end switch
    } // end if on view id
  } // end onClick

  // ----------------------------------------------------------------
  // Private methods
  // ----------------------------------------------------------------

  private boolean canWriteSettings()
  {
    // Before API 23 the check is skipped and writing is allowed.
    boolean result = true;

    // Check for permission to write to settings
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    } // end if the OS supports run-time permissions

    return (result);
  } // end canWriteSettings

  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
  {
    // Keeps the pending action. OK opens the system write-settings screen for this package, and
    // the answer returns in onActivityResult with code 50. Negative, any other button, or cancel
    // clears the pending values.
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    this.showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
              break;

            case DialogInterface.BUTTON_POSITIVE: // OK
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:zenvilio.ozuna"));
              startActivityForResult(intent, 50);
              break;

            default: // Something else entirely, cancel
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
              break;
          } // end switch
        } // end onClick
      },
      new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog)
        {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        } // end onCancel
      }
    );

  }

  private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(prompt)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * The track-info helpers' steps: the lookup is over, and the dialog opens at its top.
   */
  void finishTrackInfoRequest()
  {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  void showTrackInfo(AudioItem selectedItem, StreamStats streamStats)
  {
    // Fields are cleared right away, and the UI work is posted to the handler created on the UI
    // thread. That lets fetch callbacks call this method.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run()
        {
          removeDialog(3);
          // Stats that are null, or the same object as StreamStats.none(), show only the title
          // and description. The check against empty() compares references.
          if (streamStats != null && streamStats != StreamStats.none()) {
            String eol = System.getProperty("line.separator");

            String title = selectedItem.title;
            String genre = streamStats.summary();
            // Real stats put the genre under the title after a blank line, for example "Radio", a
            // blank line, then "Jazz". The shoutcast section lists status, listeners, peak,
            // maximum and bitrate, one per line.
            if (genre.length() > 0)
              title += eol+eol+genre;
            trackInfoTitle = title;

            String shoutcastInfo = getString((streamStats.online != 0)?R.string.metadata_status_online:R.string.metadata_status_offline)+eol+
                getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners)+eol+
                getString(R.string.metadata_peak_listeners, streamStats.peakListeners)+eol+
                getString(R.string.metadata_max_listeners, streamStats.maxListeners)+eol+
                getString(R.string.metadata_bitrate, streamStats.bitrate);
            trackInfoShoutcast = shoutcastInfo;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = selectedItem.description;
          } else {
            trackInfoTitle = selectedItem.title;

            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = selectedItem.description;
          }
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(selectedItem.url);
        } // end run
      } ); // end post()
    } // end we have a handler
  } // end showTrackInfo

  private boolean isNewHtml(String html)
  {
    // True only for a non-null uri that differs from lastBadHtml. null is never new.
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Check whether the audio service is using this activity's playlist
   *
   * @return true if the service's playlist is the same as ours
   */
  private boolean isServicePlayingPlaylist()
  {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.currentPlaylist()));
  }

  private boolean isPhoneDevice()
  {
    // Defaults to true when there is no telephony manager. Only PHONE_TYPE_NONE counts as not a
    // phone.
    boolean result = true;
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)  {
      int type = manager.getPhoneType();
      if (type == TelephonyManager.PHONE_TYPE_NONE)
        result = false;
    } // end if we have a telephony manager

    return (result);
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Show the pause button only while our playlist is playing
    boolean showPause = playing && isServicePlayingPlaylist();
    // The pause button shows only while playing our playlist. The buttons are looked up again when
    // their fields are null.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  private void startRefreshAnimation()
  {
    // Starts the spinner if the menu item exists. Otherwise the flag lets onCreateOptionsMenu
    // start it later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      // Start once the menu item exists
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    startProgressWhenReady = false;
  }

  private void refreshPlayback()
  {
    // Update UI
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    // With no service, or a service playing another list, the controls reset to the idle state.
    // Otherwise the seek bar is enabled, its maximum set to the duration, the position shown, and
    // the ticker restarted if playing.
    if (seekBar != null) {
      if (audioService == null || !isServicePlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        //  Progress on the play and stop buttons
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        // stop blinking
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else { // If the audio service is playing our playlist
        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) {
          seekBar.setProgress(0);
        } else {
          // Max and min
          seekBar.setMax(audioService.duration());

          // The title is taken from the service only when the title view is unset, there is no
          // status, or the status is the no_track placeholder. Other status text, such as an
          // error, is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String text = audioService.currentTitle();
            setTrackTitle(text);
          }

          int seekPosition = audioService.position();
          String text = "";
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            text = TimeFormat.format(seekPosition);
          } else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTime(text);
          int totalTime = audioService.duration();
          text = "";
          // A duration of -1 shows as 0:00.
          if (totalTime != -1) {
            text = TimeFormat.format(totalTime);
          } else {
            text = "0:00";
          }
          setTotalTime(text);

          // Get updates every second
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);
        } // end if not loading

        //  Add a seek control change listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            //  If the user moved the slider
            if (fromUser) {
              if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
              } // end if audio service is still running
            } // end if the user moved the slider
          } // end onProgressChanged

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        } ); // end setOnSeekBarChangeListener

        //  Progress on the play and stop buttons
        updatePlayPauseButtons(audioService.isPlaying());
      } // end if no audio is playing
    } // end if we have a seek bar
  } // end refreshPlayback

  /**
   * Hands the manager an empty list with this activity's id, modes and owner, then asks it to
   * expand the resource arrays and save the result to the JSON file. The answer arrives as
   * PLAYLIST_EXPANDED, and the spinner runs until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent(
      "zenvilio.ozuna.Audio599962.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio599962_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audio599962/playlist_1040596_798737_599962";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.playlistMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.source = getClass().getName();
    Audio599962_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599962_track_files);
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599962_track_titles);
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599962_track_descriptions);
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599962_track_types);
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599962_playlist.json");
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  } // end expandPlaylist

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
   * expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent(
      "zenvilio.ozuna.Audio599962.PlaylistManager.action.LOAD",
      null,
      this,
      Audio599962_PlaylistManager.class);
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599962_playlist.json");
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  } // end loadPlaylist

  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;

    // The adapter is created once; later calls only swap in the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599962));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Update the position in the list
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int firstVisibleitem = prefs.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisibleitem);
      } // end if we have a layout manager
    } // end if we have preferences

    if (playlist != null && audioService != null) {
      boolean needStart = false;
      // A pending auto-play starts only if the service is stopped or preparing, or is paused on a
      // different playlist. The index is used up either way.
      if (autoPlayTrack >= 0) { // If we have a pending auto play request
        boolean isSamePlaylist = playlist.isSameAs(audioService.currentPlaylist());

        // Start if we still prepare or if we need to put it on the service's playlist
        needStart = (audioService.isPreparing() || audioService.playbackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isSamePlaylist));
        if (needStart) { // Start playing the new list
          playTrack(autoPlayTrack);
        }
        // reset the index
        autoPlayTrack = -1;
      } else { // There is no track previously selected
        // Without an auto-play or play-first request, the method returns before clearing the flag.
        if (playFirstPending == false) {
          return;
        }
        boolean isSamePlaylist = playlist.isSameAs(audioService.currentPlaylist());
        needStart = (audioService.isPreparing() || audioService.playbackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isSamePlaylist));
        if (needStart) { // Start playing the new list
          playTrack(0);
        }
      }
      playFirstPending = false;
    }
  } // end refreshPlaylistView

  // Save the first completely visible item so the list returns
  // to the same place.
  private void saveListState()
  {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, so 0 is stored. The playlist state and current index are
      // saved beside it.
      if (index == -1)
        index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          ed.putInt(LIST_INDEX, index);
          if (playlist != null) {
            ed.putString(PLAYER_STATE, playlist.playbackState.name());
            ed.putInt(CURRENT_TRACK, playlist.currentIndex());
          }
          ed.commit();
        } // end if we can edit the preferences
      } // end if we have preferences
    }
  } // end saveListState

  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void playTrack(int index)
  {
    // The index is set first, so the row shows as current even when nothing plays.
    if (playlist != null)
      playlist.setCurrentIndex(index);

    // Get the item first
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is read through the adapter. With no adapter or item, nothing plays.
    AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
    if (selectedItem == null)
      return;

    // Play audio
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setPendingStart(false);
      Intent playIntent = new Intent(
        audioService.playAction(), // action
        null, // data
        this,
        audioService.getClass());
      playIntent.putExtra("zenvilio.ozuna.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Cleared so the next setTrackTitle finds the view again.
      titleView = null;
      // If not yet bound, binds with the play intent. onServiceConnected then refreshes the UI;
      // otherwise the UI refreshes now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else { // the service is already bound
        refreshPlayback();
      }
    } // end if audio service still running
  } // end playTrack

  private void setTrackTitle(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null)
      titleView.setText(text);
  }

  private String buildNowPlayingText(AudioItem selectedItem)
  {
    // Builds "title (artist, album, year)" from whichever parts are non-empty, then a space and
    // the uri when the item has one. Example: title "T", artist "A", album "B" gives "T (A, B)".
    // With no title the uri alone is used. The result is always wrapped in the listening_to
    // string, even when empty.
    String nowPlaying = "";
    if (selectedItem != null) {
      String title = selectedItem.title;
      if  (title != null && title.length() > 0) {
        String artist = selectedItem.artist;
        String album = selectedItem.album;
        String year = selectedItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying = title+" (";
          if (hasArtist) {
            nowPlaying += artist;
            if (hasAlbum)
              nowPlaying += ", "+album;
            if (hasYear)
              nowPlaying += ", "+year;
          } // end if we have an artist
          else if (hasAlbum) {
            nowPlaying += album;
            if (hasYear)
              nowPlaying += ", "+year;
          } // end if we have an album
          else if (hasYear) {
            nowPlaying += year;
          } // end
          nowPlaying += ")";
        } else {
          nowPlaying = title;
        }

        if (selectedItem.showsUrl()) {
          if (nowPlaying.length() > 0)
            nowPlaying += " ";
          nowPlaying += selectedItem.url;
        } // end if we have a uri
      } else if (selectedItem.url != null && selectedItem.url.length() > 0) {
        nowPlaying = selectedItem.url;
      }
    } // end if we have a selected item

    nowPlaying = this.getString(R.string.listening_to, nowPlaying);

    return (nowPlaying);
  } // end buildNowPlayingText

  private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
  {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton == null)
      return;

    // SHUFFLE only recolors the icon as active. The other modes reset the icon and use the
    // inactive color.
    switch (shuffleMode) {
      case SEQUENTIAL:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
    } // end switch

  }

  private Playlist.PlaylistMode getShuffleMode()
  {
    Playlist.PlaylistMode result = null;

    // The user's latest preference is our go-to resource
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Read from the named preference file, defaulting to SEQUENTIAL when the key is absent.
      result = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }

    if (result == null) {
      if (playlist != null)
        return (playlist.playlistMode);
      if (audioService != null)
        return (audioService.playlistMode());
      result = Playlist.PlaylistMode.SEQUENTIAL;
    }

    return (result);
  }

  private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String notificationText)
  {
    // Our list is reshuffled on every switch to SHUFFLE.
    if (playlist != null) {
      playlist.playlistMode = shuffleMode;
      if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    } // end if we have a playlist

    // Keep the service's playlist in the same mode
    Playlist svcList = (audioService != null) ? audioService.currentPlaylist() : null;
    if (svcList != null) {
      svcList.playlistMode = shuffleMode;
      // The service's list is reshuffled only when there is no local list or its tracks differ.
      // When both hold the same tracks, for example the same object after onServiceConnected, one
      // shuffle is enough.
      if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
        // only shuffle if there is no playlist or its tracks differ
        if ((playlist != null) ? (!svcList.sharesTracksWith(playlist)) : true) {
          svcList.shuffle();
        }
      }
    } // end if we have an audio service

    // Update icon
    updateShuffleIndicator(shuffleMode);

    // Save the mode as a preference
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        // commit writes synchronously, so getShuffleMode reads the new value right away.
        ed.putString("PLAYLIST_MODE", shuffleMode.name());
        ed.commit();
      }
    }

    if (notificationText != null && notificationText.length() > 0)
      showToast(notificationText);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView == null)
      return;

    switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;

      // Only ONE_TRACK uses the repeat-one icon. OFF and the default use the inactive color, the
      // others the active one.
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
    } // end switch
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode result = null;

    // The user's latest preference is our go-to resource
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (result == null) {
      if (playlist != null)
        return (playlist.repeatMode);
      if (audioService != null)
        return (audioService.repeatMode());
      result = Playlist.RepeatMode.OFF;
    }

    return (result);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;

    // Update icon
    updateRepeatIndicator(repeatMode);

    // Save the mode as a preference
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", repeatMode.name());
        ed.commit();
      }
    }

    if (notificationText != null && notificationText.length() > 0)
      showToast(notificationText);
  }

  /**
   * This named file holds the shuffle and repeat modes. The list position lives in getPreferences
   * instead.
   */
  private SharedPreferences getPrefs()
  {
    SharedPreferences prefs = this.getSharedPreferences("zenvilio.ozuna.AudioActivity", Context.MODE_PRIVATE);
    return (prefs);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent(
      "zenvilio.ozuna.Audio599962.PlaylistManager.action.SAVE",
      null,
      this,
      Audio599962_PlaylistManager.class);
    intent.putExtra("zenvilio.ozuna.PlaylistManager.extra.FILENAME", "Audio599962_playlist.json");
    // The list is handed to the manager before the SAVE intent, which names only the file.
    Audio599962_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void showToast(String text)
  {
    if (text != null && text.length() > 0) {
      // One toast is reused, so rapid mode changes replace its text instead of queuing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    } // end if we need to show the toast
  }

  /**
   * Does nothing until the time view has been looked up once.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Bring the service's playlist in line with a newly loaded one
  private void syncServicePlaylist(Playlist newList)
  {
    // Moves the service to newList, keeping the track it is playing. Without a service or a new
    // list, nothing changes.
    if (audioService != null && newList != null) {
      Playlist svcList = audioService.currentPlaylist();
      if (svcList != null) {
        // Called before the comparisons below.
        if (!svcList.matches(playlist)) {
          // When the service is playing a list with a different id, it is left as it is.
          if (!svcList.isSameAs(newList))
            return;
          // Get the current index
          int nowPlayingIndex = svcList.currentIndex();
          // The service list's index is kept only if its item there matches the service's current
          // item. Otherwise the current item is searched for in the new list, first as an item,
          // then by uri. An index that is still invalid is not applied.
          if (nowPlayingIndex == -1 || !AudioItem.areSameTrack(svcList.itemAt(nowPlayingIndex), audioService.currentItem())) {
            AudioItem currentItem = audioService.currentItem();
            if (currentItem != null) {
              nowPlayingIndex = newList.indexOf(currentItem); // Find the new index
              if (nowPlayingIndex == -1)
                nowPlayingIndex = newList.indexOfUrl(currentItem.url);
            } else {
              nowPlayingIndex = -1;
            }
          }
          if (newList.isValid(nowPlayingIndex)) {
            newList.setCurrentIndex(nowPlayingIndex);
          }
        } // end if the playlist is not the same instance
        // The new list takes the service's playback state before it is installed.
        newList.playbackState = audioService.playbackState();
      } // end if we have a service playlist
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }

  // ----------------------------------------------------------------
  // Service connections
  // ----------------------------------------------------------------

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection audioConnection = new ServiceConnection() {

    // After binding, the UI refreshes and blinking starts if the service is paused on our list.
    // The two playlist objects are then synced and any pending auto-play or play-first is started.
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
      // Cast the IBinder and get the service instance
      ServiceBinder binder = (ServiceBinder)service;
      // audioService is null-checked below, so an empty reference leaves the activity without a
      // service.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // Get state information from the service
      // on whatever it's playing
      refreshPlayback();
      if (audioService != null && isServicePlayingPlaylist()) {
        if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
          if (blinker != null)
            blinker.start();
        }
      }

      // Sync up the app's and service's Playlist object
      if (playlist != null && audioService != null) {
        Playlist svcList = audioService.currentPlaylist();
        // An empty service gets our list. A service list with our id replaces ours, so both share
        // one object and later mode changes reach both. A service playing another list is left
        // alone.
        if (svcList == null || svcList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setPendingStart(false);
        } else if (playlist.isSameAs(svcList)) {
          playlist = svcList;
          audioService.startIndex = 0;
          audioService.setPendingStart(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (playlistAdapter != null)
            playlistAdapter.setPlaylist(playlist);
        }

        // Play any pending track
        if (autoPlayTrack >= 0) {
          // The auto-play index takes priority over play-first. Both are cleared once used.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else {
          if (playFirstPending) {
            playTrack(0);
            playFirstPending = false;
          }
        }

      } // end if we have a playlist and a service

      // The indicators are drawn only now, because the modes may come from the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());

    } // end onServiceConnected

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    } // end onServiceDisconnected
  };

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service)
    {
      // Cast the IBinder and get the service instance
      ServiceBinder binder = (ServiceBinder)service;
      // The shared cache file is opened first, then the activity-specific file is merged into it
      // and deleted.
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      // Load our cache file
      audioCacheService.open(CACHE_FILE);

      // Merge the activity-specific cache file
      audioCacheService.mergeCacheFile("Audio599962_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio599962.this;
      cacheSyncTask.execute();
    } // end onServiceConnected

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingTask = null;
    } // end onServiceDisconnected
  };

  /** Handle various events */

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts are ignored unless the service is playing our playlist.
      String action = intent.getAction();

      // Do nothing unless the service is playing our playlist
      if (!isServicePlayingPlaylist()) {
        return;
      }

      if ("zenvilio.ozuna.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("zenvilio.ozuna.extra.STATE");
        intent.getIntExtra("zenvilio.ozuna.extra.PLAYER_TYPE", 0);
        // The extra must name a PlaybackState constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Playing:
            refreshPlayback();

            // Progress on the play and stop buttons
            updatePlayPauseButtons(true);
            stopBlinking();

            break;
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.currentTitle());

            // Progress on the play and stop buttons
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          case Paused:
            // Progress on the play and stop buttons
            updatePlayPauseButtons(false);
            if (blinker != null)
              blinker.start();
            break;
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");

            // Progress on the play and stop buttons
            updatePlayPauseButtons(false);
            stopBlinking();

            // A stop clears the title unless it already shows the no_track placeholder.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

        } // end switch

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("zenvilio.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("zenvilio.ozuna.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormat.format(seekPosition));
        } // end if we have a seek bar
      } else if ("zenvilio.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("zenvilio.ozuna.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder. A stopped service with a real title showing clears it.
        if  (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.playbackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("zenvilio.ozuna.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("zenvilio.ozuna.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("zenvilio.ozuna.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    } // end onReceive
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("zenvilio.ozuna.SetRingtoneService.RINGTONE_SET".equals(action)) { // The ringtone was set
      } else if ("zenvilio.ozuna.SetRingtoneService.ERROR".equals(action)) { // The service was unable to finish setting
      } // end switch on action
    } // end onReceive
  } // end SetRingtoneReceiver

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    } // end onReceive
  } // end AudioCacheServiceReceiver

  /**
   * LOADED and EXPANDED both install the manager's current list with the saved modes and sync it
   * to the service. LOADED also saves the list. EXPANDED stops the spinner. NOT_LOADED starts an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean sameList = false;
      String action = intent.getAction();
      if ("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because it compares the service's list with the
        // old one.
        sameList = (audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist newList = Audio599962_PlaylistManager.getCurrentPlaylist();
        if (newList != null) {
          // Modes come from preferences, not from the loaded file, so the user's latest choice
          // wins.
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (sameList) {
            // sameList is true only with a non-null service, so audioService is not null here.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          } // end we had the same list
          refreshPlayback();

          if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.playbackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null)
                blinker.start();
            }
          } // end if audio is paused
        } // end we have a new list
      } else if ("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // The playlist must be expanded
        expandPlaylist();
      } else if ("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        sameList = (audioService != null && (audioService.currentPlaylist() == null || audioService.currentPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist newList = Audio599962_PlaylistManager.getCurrentPlaylist();

        if (newList != null) {
          playlist = newList;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          } // end we had the same list
        } // end we have a new list
        stopRefreshAnimation();
      } else if ("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // The playlist has been saved
      } else if ("zenvilio.ozuna.Audio599962.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("zenvilio.ozuna.PlaylistManager.extra.STATUS");
        if (statusName == null)
          return;
        // The extra must name a LoadStatus constant. A missing status returns early.
        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
        switch (status) {
          case ERROR_SAVING:
            break;
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
        }
      } // end switch on action
    } // end onReceive
  } // end PlaylistManagerReceiver

  /**
   * The activity field must be set before execute, since every method reads it without a check.
   * doInBackground reads activity fields off the UI thread. The list redraws only if something
   * changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

    Audio599962 activity;

    // --- UI thread methods ---

    @Override protected final void onCancelled()
    {
    }

    @Override protected final void onPostExecute(Boolean isDifferent)
    {
      if (!isCancelled()) {
        if (isDifferent) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } // end if we have a list view
        } // end if items changed
      } // end if we weren't cancelled
    } // end onPostExecute

    // --- Background thread methods ---

    @Override protected Boolean doInBackground(Object... params)
    {
      boolean isDifferent = false;

      // Make sure that there is content in both the playlist and the cache before we do anything
      if (activity.playlist != null && activity.audioCacheService != null) {
        // The file-exists checks run only on Wi-Fi. Off Wi-Fi, saved stays false for every item.
        boolean isWifi = NetworkSettings.isWifi();
        boolean isNetworkAvailable = NetworkUtils.isAvailable();
        if (activity.audioService != null) {
          // We have a playlist and a service
          AudioItem serviceItem = null;
          boolean sameList = activity.playlist.isSameAs(activity.audioService.currentPlaylist());
          if (sameList) {
            serviceItem = activity.audioService.currentItem();
          } else {
            // AudioItem.none() is used when the lists differ, so no playlist item counts as
            // current.
            serviceItem = AudioItem.none();
          }
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            // Make sure we do not continue working after being cancelled
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.itemAt(i);
            if (item == null)
              continue;

            String uri = item.url;
            boolean isCurrent = item.sameTrack(serviceItem);
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              // Update saved file status if necessary
              if (cacheItem.saved) {
                // Item was saved, must still exist
                boolean saved = false;
                // Saved items whose file is not confirmed are marked unsaved.
                if (isWifi) {
                  if (activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                    File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                    if (file.exists()) {
                      saved = true;
                    }
                  } // end if we have a cache file name to test
                }
                if (!saved) { // It's no longer saved
                  activity.audioCacheService.setCached(uri, false);
                  isDifferent = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // File was downloaded, but never saved
                boolean saved = false;
                if (isWifi) {
                  if (activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                    File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                    if (file.exists()) {
                      saved = true;
                    }
                  } // end if we have a cache file name to test
                }
                if (saved) { // It's saved
                  activity.audioCacheService.setCached(uri, true);
                } else { // It's no longer around but was downloaded
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                isDifferent = true;
              } // end if downloaded or saved

              // If the item is queued and the network is available, start the download
              CacheItem.CacheState state = cacheItem.state;
              // Queued items are queued again when the network is up, but only playable non-stream
              // items.
              if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                // Start a download
                if (item.isRemote()) {
                  if (!item.streamInfo.isLive()) {
                    // Put another request on the service queue to download this item
                    activity.audioCacheService.queueDownload(item.url);
                  } // end if it is not a stream
                } // end if item is playable
              } // end if the item is queued and the network is available

              // If the item is playing but it is not the service's current item, stop it
              else if (state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.STREAMING) {
              } else {
                // PLAYING or STREAMING items are marked STOPPED, except the service's current item
                // on our own list.
                if (sameList && isCurrent) { // we're on the original list and we're on the current item, leave it alone
                } else { // We're not on the correct item
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  isDifferent = true;
                }
              } // end if it's playing
            } // end if item is cached

            // The current item's cache state follows the service: STREAMING or PLAYING while
            // playing, PAUSED while paused.
            if (sameList && isCurrent) { // Update the cache state of the current item
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                isDifferent = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                isDifferent = true;
              }
            }
          } // end for each item in the playlist
        } else {
          int count = activity.playlist.size();
          for (int i = 0; i < count; ++i) {
            // Make sure we do not continue working after being cancelled
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.itemAt(i);
            if (item == null)
              continue;

            String uri = item.url;
            if (activity.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              // Make sure the file is still there if necessary
              if (cacheItem.saved) {
                boolean saved = false;
                // Without a service only the saved and downloaded flags are updated. Confirmed
                // saved items and items in no tracked state skip counting as changes.
                if (isWifi) {
                  if (activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                    File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                    if (file.exists()) {
                      saved = true;
                    }
                  } // end if we have a cache file name to test
                }
                if (!saved) { // It's no longer saved
                  activity.audioCacheService.setCached(uri, false);
                } else {
                  continue;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean saved = false;
                if (isWifi) {
                  if (activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                    File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));
                    if (file.exists()) {
                      saved = true;
                    }
                  } // end if we have a cache file name to test
                }
                if (saved) { // It's saved
                  activity.audioCacheService.setCached(uri, true);
                } else { // It's no longer around but was downloaded
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
              } else { // It was not saved, so we're OK
                continue;
              } // end if we have a saved file

              isDifferent = true;
            } // end if item is cached
          } // end for each item in the playlist
        } // end if we don't have an audio service

      } else if (activity.playlist != null) {
        AudioCacheService svc = activity.audioCacheService;
      } // end if we can't do anything without a playlist and a cache service

      return (isDifferent);
    } // end doInBackground

  } // end CacheSyncTask

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }


  private void startSetRingtone(int trackIndex, int type) {
    String state = Environment.getExternalStorageState();
    // Needs mounted external storage; otherwise a toast names the sound type.
    if (Environment.MEDIA_MOUNTED.equals(state)) {

      // Start service
      if (playlist != null) {
        AudioItem selectedItem = playlist.isValid(trackIndex) ? playlist.itemAt(trackIndex) : null;
        // Streams cannot be used as a sound, and a ringtone needs telephony. The item, playlist
        // folder and type are passed to SetRingtoneService.
        if (selectedItem != null) {
          // Don't allow streams
          if (selectedItem.streamInfo.isLive()) {
            String errorMessage = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
          }

          // Do not allow setting a ringtone on a device without telephony
          if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
            final int resId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("zenvilio.ozuna.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("zenvilio.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("zenvilio.ozuna.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else {
      final String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type));
      Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }
  } // end startSetRingtone

  private String getSetTypeLabel(int type)
  {
    String typeLabel = null;
    // The type must be one of the three RingtoneManager types; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeLabel = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeLabel = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: "+type);
    } // end switch
    return (typeLabel);
  } // end getSetTypeLabel

  private void setAudioWithPermission(final int requestCode, final int trackIndex)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    // Keeps the pending action. Without storage permission, it either explains first or requests
    // directly, using code 1 to 3 so onRequestPermissionsResult can map it back. With permission
    // it sets the sound now and clears the pending values.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        this.showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which)
            {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;

                case DialogInterface.BUTTON_POSITIVE: // OK
                  // Uses the stored field at click time, which the negative and cancel paths
                  // clear.
                  ActivityCompat.requestPermissions(
                    Audio599962.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                  break;

                default: // Something else entirely, cancel
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
              } // end switch
            } // end onClick
          },
          new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog)
            {
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
            } // end onCancel
          }
        );
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      } // end if

    } else { // We already have permission, set it now
      switch (requestCode) {
        case 1:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      } // end switch

      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    } // end if we already have permission
  }

} // end Audio599962
