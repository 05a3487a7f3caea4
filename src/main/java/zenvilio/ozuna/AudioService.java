/*
 * Plays one playlist's tracks through a single MediaPlayer, driven by start intents and by bound
 * screens that call its package-level methods. onStartCommand routes each action, play chooses
 * between resuming and starting, and startTrack replaces the player, points it at an asset, a
 * cached download or a URL, and prepares it asynchronously. onPrepared then starts playback and
 * onCompletion advances the playlist. Every state change passes through setState, which copies the
 * state into the playlist, keeps the service in the foreground only while preparing or playing,
 * and broadcasts it. A play intent for a playlist not held yet waits, through loadedPlaylist and a
 * local receiver, until a playlist manager publishes that list.
 */
package zenvilio.ozuna;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: started with the play, pause, stop, previous
 * and next actions, bound by the screens for its state. Every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener
{
	/**
	 * setState copies the value into playlist.playbackState and broadcasts it by name in
	 * EXTRA_STATE, so renaming a constant changes what receivers read.
	 */
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_START = "zenvilio.ozuna.audio.action.START";
	static final String ACTION_PLAY = "zenvilio.ozuna.audio.action.PLAY";
	static final String ACTION_PAUSE = "zenvilio.ozuna.audio.action.PAUSE";
	static final String ACTION_STOP = "zenvilio.ozuna.audio.action.STOP";
	static final String ACTION_PREV = "zenvilio.ozuna.audio.action.PREV";
	static final String ACTION_NEXT = "zenvilio.ozuna.audio.action.NEXT";

	/**
	 * A missing index arrives as -1, which play treats as resume or play the current track.
	 */
	static final String EXTRA_TRACK_INDEX = "zenvilio.ozuna.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "zenvilio.ozuna.extra.PLAYLIST_ID";
	/**
	 * loadAndPlay appends "broadcast.PLAYLIST_LOADED" to this prefix to build the action it waits
	 * for.
	 */
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "zenvilio.ozuna.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "zenvilio.ozuna.extra.PLAYLIST_LOAD_INTENT";

	static final String BROADCAST_STATE_CHANGED = "zenvilio.ozuna.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "zenvilio.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "zenvilio.ozuna.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "zenvilio.ozuna.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "zenvilio.ozuna.broadcast.ERROR";
	static final String EXTRA_STATE = "zenvilio.ozuna.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "zenvilio.ozuna.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "zenvilio.ozuna.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "zenvilio.ozuna.extra.ERROR_MESSAGE";

	private static final String CHANNEL = "audio_player";
	/**
	 * Every startForeground call uses this id, so each new notification replaces the last one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The playlist a playlist manager loaded or expanded last; a play intent for an unknown playlist waits for it. */
	private static volatile Playlist loadedPlaylist;

	/** The index setPlaylist starts playing at while a start is pending. */
	int startIndex;

	/**
	 * Null until a playlist is set; play, previous and next do nothing while it is null.
	 */
	private Playlist playlist;
	/**
	 * setPendingStart sets it, and the next non-null setPlaylist clears it and starts startIndex.
	 */
	private boolean pendingStart;
	/**
	 * Null between releasePlayer and the next startTrack; position, duration and seekTo check for
	 * that.
	 */
	private MediaPlayer player;
	/**
	 * Stays set after stop, so onError can still name the track and currentTitle keeps returning
	 * it.
	 */
	private AudioItem item;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * At most one load is awaited at a time; onDestroy unregisters a receiver that is still
	 * waiting.
	 */
	private BroadcastReceiver loadReceiver;

	/**
	 * Static, so a playlist manager can publish a list without holding the service; the field is
	 * volatile, so a list set on another thread is still seen.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/** Receives the expanded list, which replaces a loaded one. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that wraps this same service.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A load runs only when the intent names a playlist other than the one held; with no
			// id, or the same id, the current list plays.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
				loadAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
					(PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT), index);
			else
				play(index);
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREV.equals(action) && playlist != null)
		{
			// The cursor moves first, then startTrack plays whatever index it lands on, and stops
			// when that index has no item.
			playlist.previous();
			startTrack(playlist.currentIndex());
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			startTrack(playlist.currentIndex());
		}
		// Not sticky, so the system does not restart the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

	/**
	 * Has the playlist's manager load it (the list is known by then when the manager ran in this
	 * process), then plays the track.
	 */
	private void loadAndPlay(final String playlistId, String managerPrefix, PendingIntent loadIntent, final int index)
	{
		// Read once into a local, since the volatile field can change between the check and the
		// use.
		Playlist loaded = loadedPlaylist;
		if (loaded != null && playlistId.equals(loaded.id))
		{
			setPlaylist(loaded);
			play(index);
			return;
		}
		// With no prefix or no load intent the request is dropped without any broadcast.
		if (managerPrefix == null || loadIntent == null)
			return;
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// Only the newest request waits: an earlier receiver is removed so that two finished loads
		// cannot both start playback.
		if (loadReceiver != null)
			broadcastManager.unregisterReceiver(loadReceiver);
		loadReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The broadcast carries no playlist, so the manager must call onPlaylistLoaded or
				// onPlaylistExpanded before sending it; broadcasts for other ids are ignored and
				// the receiver keeps waiting.
				Playlist loaded = loadedPlaylist;
				if (loaded != null && playlistId.equals(loaded.id))
				{
					broadcastManager.unregisterReceiver(this);
					loadReceiver = null;
					setPlaylist(loaded);
					play(index);
				}
			}
		};
		// For example, the prefix "a.b." listens for "a.b.broadcast.PLAYLIST_LOADED".
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is sent, so an answer that comes back quickly is not missed.
		broadcastManager.registerReceiver(loadReceiver, filter);
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// If the send fails, the receiver stays registered until a newer load or onDestroy
			// removes it.
			broadcastError(e.toString());
		}
	}

	/**
	 * Plays the track at the index; -1 resumes a paused track or plays the current (or first) one.
	 */
	private void play(int index)
	{
		if (playlist == null)
			return;
		// An index of -1, or the current index while paused, asks for a resume.
		if (index == -1 || (index == playlist.currentIndex() && state == PlaybackState.Paused))
		{
			// Only a paused player resumes in place; otherwise the current index is used, or 0
			// when the playlist has none (-1).
			if (state == PlaybackState.Paused && player != null)
			{
				player.start();
				setState(PlaybackState.Playing);
				return;
			}
			index = playlist.currentIndex() != -1 ? playlist.currentIndex() : 0;
		}
		startTrack(index);
	}

	private void startTrack(int index)
	{
		// The old player is released first, so only one ever exists and a new track never overlaps
		// the last.
		releasePlayer();
		playlist.setCurrentIndex(index);
		item = playlist.currentItem();
		// Sent before the null check, so listeners hear of the change even when the index has no
		// item and playback stops.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		if (item == null)
		{
			setState(PlaybackState.Stopped);
			return;
		}
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentTitle()));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// The asset path is folder/url, or url alone when the folder is empty; for
				// example, folder "music" and url "a.mp3" open "music/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url);
				// The offset and length are needed because an asset descriptor can point into a
				// larger packed file.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				fd.close();
			}
			else
			{
				// A remote track plays from its download when the cache holds one.
				String file = item.isRemote() ? AudioCacheService.getDownloadedFile(item.url) : null;
				player.setDataSource(file != null ? file : item.url);
			}
			// Preparing is announced before prepareAsync; onPrepared later moves the state to
			// Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Failures to open or set the source leave the state Stopped with no player, and their
			// text goes out as an error.
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(e.toString());
		}
	}

	private void pause()
	{
		// Only a playing track pauses; a track that is still preparing keeps going.
		if (player != null && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// advance picks the next index from the playlist's own modes; -1 means the list has ended,
		// and stop then drops the notification.
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		if (playlist.currentIndex() == -1)
			stop();
		else
			startTrack(playlist.currentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		stop();
		broadcastError(getString(R.string.audio_playback_error, item != null ? item.title : ""));
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		// A pause keeps the notification (stopForeground(false)), and only Stopped removes it.
		if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing)
			startForeground(NOTIFICATION_ID, notification());
		else
			stopForeground(newState == PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
	}

	private android.app.Notification notification()
	{
		// Android 8 and later show a notification only on an existing channel, so the channel is
		// created before each build.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		return new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(currentTitle())
			.setOngoing(true)
			.build();
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent)
	{
		// A filter matches only when it lists every category of the intent, so receivers of these
		// broadcasts must accept the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		if (loadReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loadReceiver);
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * A pending start plays startIndex at once; otherwise the list is only held until an action
	 * comes.
	 */
	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (pendingStart && playlist != null)
		{
			pendingStart = false;
			startTrack(startIndex);
		}
	}

	void setPendingStart(boolean pendingStart)
	{
		this.pendingStart = pendingStart;
	}

	Playlist currentPlaylist()
	{
		return playlist;
	}

	PlaybackState playbackState()
	{
		return state;
	}

	AudioItem currentItem()
	{
		return item;
	}

	boolean hasTrack()
	{
		return item != null;
	}

	String currentTitle()
	{
		// Falls back to the URL when the title is empty, and to "" when there is no track.
		return item == null ? "" : item.title.length() > 0 ? item.title : item.url;
	}

	boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	boolean isStreaming()
	{
		return item != null && item.streamInfo.isLive() && (isPlaying() || isPreparing());
	}

	/** The position in ms, -1 when unknown. */
	int position()
	{
		// -1 while preparing or stopped, because the position is read only in Playing or Paused.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, -1 when unknown. */
	int duration()
	{
		return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
	}

	void seekTo(int milliseconds)
	{
		if (player != null && (isPlaying() || isPaused()))
		{
			player.seekTo(milliseconds);
			// Broadcasts the requested position, not the one the player settles on.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, milliseconds));
		}
	}

	Playlist.RepeatMode repeatMode()
	{
		// Without a playlist the defaults OFF and SEQUENTIAL are reported.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	Playlist.PlaylistMode playlistMode()
	{
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	String playAction()
	{
		return ACTION_PLAY;
	}

	String pauseAction()
	{
		return ACTION_PAUSE;
	}

	String stopAction()
	{
		return ACTION_STOP;
	}

	String prevAction()
	{
		return ACTION_PREV;
	}

	String nextAction()
	{
		return ACTION_NEXT;
	}
}
