/*
 * Tests the player and the playlist rules by calling AudioService.onStartCommand directly and
 * moving the main looper clock. With every track fixed at 1000 ms, the tests advance the looper by
 * just over a track's length to end it and then check where the list moved under each repeat mode.
 * The player's state broadcasts are recorded in order through a local receiver registered before
 * each test. Playlists are built from the resource arrays of a given screen number.
 */
package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in the order the states were broadcast, across the whole test.
	 */
	private final List<String> states = new ArrayList<String>();

	@Before
	public void setUp()
	{
		// Every track lasts 1000 ms and prepares with no delay, which the idleFor steps below rely
		// on.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		// An intent that carries CATEGORY_DEFAULT matches only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, filter);
	}

	private Playlist playlist(String number)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withTracks(context,
			id(number, "files"), id(number, "titles"), id(number, "descriptions"), id(number, "types"));
		// The key is the playlist id that play intents name in EXTRA_PLAYLIST_ID.
		builder.key = "Audio" + number + "/playlist";
		return builder.build();
	}

	private int id(String number, String name)
	{
		// Resolves arrays named like Audio599862_track_files; getIdentifier returns 0 when no such
		// array exists.
		return context.getResources().getIdentifier("Audio" + number + "_track_" + name, "array", context.getPackageName());
	}

	private static void idleFor(long milliseconds)
	{
		// Moves the paused main looper's clock forward and runs whatever falls due, such as track
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	@Test
	public void servicePlaysPausesAndAdvancesUnderEachRepeatMode()
	{
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Playlist playlist = playlist("599862");
		service.setPlaylist(playlist);
		service.onStartCommand(new Intent(service.playAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		// 10 ms is enough for the zero-delay preparation to finish and playback to start.
		idleFor(10);
		assertTrue(service.isPlaying());
		assertEquals("Low Tone", service.currentTitle());
		assertEquals(1000, service.duration());

		service.onStartCommand(new Intent(service.pauseAction()), 0, 2);
		assertTrue(service.isPaused());
		service.onStartCommand(new Intent(service.playAction()), 0, 3);
		assertTrue(service.isPlaying());
		// Runs the broadcasts already queued without moving the clock.
		idleFor(0);
		assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

		// 1100 ms is past the 1000 ms track, so track 0 ends and the list moves to index 1.
		idleFor(1100);
		assertEquals(1, playlist.currentIndex());
		assertTrue(service.isPlaying());
		idleFor(1100);
		// A second 1100 ms ends the last track; with repeat off, nothing follows, and the player
		// stops.
		assertEquals("repeat off stops after the last track", AudioService.PlaybackState.Stopped, service.playbackState());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		service.onStartCommand(new Intent(service.playAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 4);
		// With ONE_TRACK, the end of track 1 replays index 1 instead of stopping.
		idleFor(1100);
		assertEquals(1, playlist.currentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of the last track wraps to index 0.
		idleFor(1100);
		assertEquals(0, playlist.currentIndex());

		service.onStartCommand(new Intent(service.stopAction()), 0, 5);
		assertEquals(AudioService.PlaybackState.Stopped, service.playbackState());
		// Stopping also sets the playlist's own playback state.
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
	}

	@Test
	public void autoplayIntentLoadsTheListThroughItsManagerThenPlays()
	{
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent load = Audio599954_PlaylistManager.createLoadIntent(context, "Audio599954_playlist.json");
		Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio599954/playlist")
			.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "zenvilio.ozuna.Audio599954.PlaylistManager.")
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, 0));
		// The player does not yet hold a list with this id, so it sends the pending load intent;
		// that starts the manager, whose start is checked next.
		service.onStartCommand(play, 0, 1);
		assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		Playlist loaded = playlist("599954");
		// The test then performs the manager's part: it hands over the loaded list and sends the
		// PLAYLIST_LOADED broadcast under the prefix given in EXTRA_PLAYLIST_MANAGER_PREFIX.
		AudioService.onPlaylistLoaded(loaded);
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("zenvilio.ozuna.Audio599954.PlaylistManager.broadcast.PLAYLIST_LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT));
		idleFor(10);
		assertSame(loaded, service.currentPlaylist());
		// The deferred play request resumes at its requested index 1, High Tone.
		assertEquals("High Tone", service.currentTitle());
		assertTrue(service.isPlaying());
	}

	@Test
	public void playlistRules()
	{
		Playlist playlist = playlist("599937");
		Playlist two = playlist("599862");
		two.setCurrentIndex(1);
		two.shuffle();
		// Index 1 is track2.wav before the shuffle, and it stays current after the list is
		// reordered.
		assertEquals("shuffle keeps the current track", "track2.wav", two.currentItem().url);

		two.setCurrentIndex(1);
		two.advance(Playlist.AdvanceReason.TRACK_ENDED);
		// A track ending on the last index with repeat off gives -1, but a manual advance from the
		// same place wraps to 0.
		assertEquals(-1, two.currentIndex());
		two.setCurrentIndex(1);
		two.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, two.currentIndex());
		two.previous();
		// At index 0, previous stays put unless repeat is ALL_TRACKS, in which case it wraps to
		// the last index, 1.
		assertEquals(0, two.currentIndex());
		two.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		two.previous();
		assertEquals(1, two.currentIndex());

		// isSameAs still holds after the shuffle, the index moves and the repeat change, and fails
		// against another screen's list, while matches fails even against a fresh copy of the same
		// list.
		assertTrue(two.isSameAs(playlist("599862")));
		assertFalse(two.isSameAs(playlist));
		assertFalse(two.matches(playlist("599862")));
	}
}
