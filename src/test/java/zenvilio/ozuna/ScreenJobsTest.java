/*
 * Runs each job of one audio screen end to end under Robolectric, with a subclass naming the
 * screen through screenClass and number. setUp runs async tasks inline, gives every media source a
 * sixty-second length, and starts a local HTTP server that answers /7.html with statsPage and
 * every other path with a short audio body. Tests start the screen with start or
 * startWithRemoteTracks, then drive it through click, menu and context. Each of these ends in run,
 * which hands the intents the screen sent to the audio and cache services held by Host and idles
 * the main looper. tearDown pauses and destroys controller, so every test must start a screen
 * first.
 */
package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The jobs of a full audio screen, each run through the screen as the app starts it. Each screen's
 * test class names the screen. Its list holds the shipped asset tones, or, where a job needs them, a
 * remote track and a live stream served from 127.0.0.1 and handed to its playlist manager.
 */
public abstract class ScreenJobsTest
{
	/**
	 * Key prefix for the load intent's extras; FILENAME and MAX_AGE_MILLISECS are appended to it.
	 */
	private static final String EXTRA = "zenvilio.ozuna.PlaylistManager.extra.";

	private HttpServer server;
	/**
	 * Read on the server's own thread for each /7.html request while tests change it, hence
	 * volatile; its last comma field is the title the stream lookup expects.
	 */
	volatile String statsPage = "<html><body>5,1,9,100,4,128,Night Song</body></html>";
	String songUrl;
	String streamUrl;
	ActivityController<? extends Activity> controller;
	Activity screen;
	/**
	 * Stays null unless a test sets it before starting;
	 * aTrackThatTheLaunchNamesPlaysOnceTheListArrives puts AutoPlayTrack in it.
	 */
	Intent launch;

	abstract Class<? extends Activity> screenClass();

	/**
	 * Digits that every screen-specific name is built from, as in prefix, listId, array and the
	 * playlist file name.
	 */
	abstract String number();

	String prefix()
	{
		// With number "599862" this gives "zenvilio.ozuna.Audio599862.PlaylistManager."; the
		// trailing dot lets action names be appended directly.
		return "zenvilio.ozuna.Audio" + number() + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception
	{
		// Each AsyncTask runs on the calling thread as soon as it is executed, so its result is in
		// place when run returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every player data source reports 60000 ms and no preparation delay, which is why the
		// seek bar's maximum is 60000 and the total time reads 1:00.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Asset descriptors become data sources named by their offset, so the metadata added for
		// track1.wav can be matched against what the screen's lookup builds.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Port 0 lets the system pick a free port, which is read back when the two URLs are built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
				? statsPage.getBytes("UTF-8") : "tone".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().equals("/7.html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		songUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// Host holds the audioService and cacheService that run feeds; they are released again in
		// tearDown.
		Host.provideServices();
	}

	@After
	public void tearDown()
	{
		// The screen goes, as it would, so that its receivers hear no later test.
		controller.pause().stop().destroy();
		// Stops with no delay for exchanges still in progress.
		server.stop(0);
		Host.releaseServices();
	}

	void start()
	{
		// setup drives the screen through create, start, resume and visible.
		controller = Robolectric.buildActivity(screenClass(), launch).setup();
		screen = controller.get();
		// Delivers whatever the screen sent to its services while starting.
		run();
	}

	/** Starts the screen with its list handed to its manager: the two tones, a remote track and a live stream. */
	void startWithRemoteTracks() throws Exception
	{
		// Both tones are of type "asset", the remote song has an empty type and the stream is
		// TYPE_STREAM; rows 2 and 3 are the remote entries the later tests use.
		List<AudioItem> items = new ArrayList<AudioItem>(Arrays.asList(new AudioItem("track1.wav", "Low Tone", "", "asset"),
			new AudioItem("track2.wav", "High Tone", "", "asset"), new AudioItem(songUrl, "Remote Song", "A song", ""),
			new AudioItem(streamUrl, "Live Radio", "A stream", AudioItem.TYPE_STREAM)));
		// Written under the same file name that the load intent's FILENAME extra names.
		new Playlist.PlaylistFile(new Playlist(listId(), items)).write(RuntimeEnvironment.getApplication(), "Audio" + number() + "_playlist.json");
		// A load that is running when the screen starts delivers the list.
		RuntimeEnvironment.getApplication().getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
		controller = Robolectric.buildActivity(screenClass(), launch).setup();
		screen = controller.get();
		// The manager service class is found by name from number, and the action is the prefix
		// plus action.LOAD.
		Intent load = new Intent(prefix() + "action.LOAD", null, screen, Class.forName("zenvilio.ozuna.Audio" + number() + "_PlaylistManager"))
			.putExtra(EXTRA + "FILENAME", "Audio" + number() + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		screen.startService(load);
		run();
		// All four rows must have arrived; this fails if the load did not reach the screen.
		assertEquals(4, list().getAdapter().getItemCount());
	}

	int array(String name)
	{
		// getIdentifier returns 0 when the screen has no such array resource.
		return screen.getResources().getIdentifier("Audio" + number() + "_track_" + name, "array", screen.getPackageName());
	}

	String listId()
	{
		return "Audio" + number() + "/playlist_1040596_798737_" + number();
	}

	/** Runs the services the screen started, and hands the player what the screen sent it. */
	List<Intent> run()
	{
		try
		{
			// Collects intents for components other than the two services; callers get them back.
			List<Intent> others = new ArrayList<Intent>();
			for (Intent intent : Host.runStartedServices())
			{
				// Intents are routed by component class name and delivered with start id 1.
				if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
					Host.audioService.onStartCommand(intent, 0, 1);
				else if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
					Host.cacheService.onStartCommand(intent, 0, 1);
				else
					others.add(intent);
			}
			// Idling runs callbacks posted by the services, which may start further services.
			shadowOf(Looper.getMainLooper()).idle();
			// Recurses until a round leaves no other intent and no newly started service; each
			// round's others are added to the result.
			if (!others.isEmpty() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
				others.addAll(run());
			return others;
		}
		catch (Exception e)
		{
			// Checked exceptions are rethrown as assertion failures so the test fails with the
			// cause.
			throw new AssertionError(e);
		}
	}

	RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Without a measure and a layout the RecyclerView binds no rows and
		// findViewHolderForAdapterPosition returns null; 480 by 1600 leaves room for all four
		// rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return list;
	}

	void click(int id)
	{
		screen.findViewById(id).performClick();
		run();
	}

	Menu optionsMenu()
	{
		// Idles first so any pending work that fills the toolbar's menu has run.
		shadowOf(Looper.getMainLooper()).idle();
		return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	boolean menu(int id)
	{
		Menu menu = optionsMenu();
		MenuItem item = menu.findItem(id);
		// When the menu holds no item with this id, a bare RoboMenuItem still carries the id to
		// the screen.
		boolean handled = screen.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
		run();
		return handled;
	}

	void context(int group, int index)
	{
		// The tests pass the row's list position as the item id, as in context(6, 3) for the
		// stream in row 3.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		run();
	}

	String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	String rowTitle(int position)
	{
		// list lays the rows out first, so the holder for a shown position is present.
		return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
	}

	/** Whether the current time shows in one blink and not in the next. */
	boolean blinks()
	{
		// Reads the visibility after 600 ms and again 500 ms later; true only if the two reads
		// differ, so a view that stays shown or stays hidden gives false.
		idleFor(600);
		int visibility = screen.findViewById(R.id.time_current).getVisibility();
		idleFor(500);
		return visibility != screen.findViewById(R.id.time_current).getVisibility();
	}

	static void idleFor(long milliseconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	@Test
	public void listShowsItsTracksAndATapPlaysIt()
	{
		start();
		// Only the two asset tones are listed when no playlist is handed over.
		assertEquals(2, list().getAdapter().getItemCount());
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		run();
		assertTrue(Host.audioService.isPlaying());
		assertEquals("High Tone", Host.audioService.currentTitle());
		assertTrue(text(R.id.track_title).contains("High Tone"));
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStop()
	{
		start();
		click(R.id.play);
		assertEquals("Low Tone", Host.audioService.currentTitle());
		click(R.id.next);
		assertEquals("High Tone", Host.audioService.currentTitle());
		click(R.id.prev);
		assertEquals("Low Tone", Host.audioService.currentTitle());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		// After 2.1 s of playback the current time shows whole seconds, 0:02.
		idleFor(2100);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		// Progress 30000 with fromUser true is a drag to 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		// At least, not equal, because playback may have moved on after the seek.
		assertTrue(Host.audioService.position() >= 30000);

		click(R.id.pause);
		assertTrue(Host.audioService.isPaused());
		assertTrue("the time blinks while paused", blinks());
		// With the screen stopped the time must hold still even though the player stays paused.
		controller.pause().stop();
		assertFalse("but not while the screen is away", blinks());
		controller.start().resume();
		run();
		assertTrue("and again when it is back", blinks());
		click(R.id.play);
		assertTrue(Host.audioService.isPlaying());

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.playbackState());
	}

	@Test
	public void aTrackThatTheLaunchNamesPlaysOnceTheListArrives() throws Exception
	{
		// Position 1 names the second row, High Tone, which plays only after the list arrives.
		launch = new Intent().putExtra("AutoPlayTrack", 1);
		startWithRemoteTracks();
		assertTrue(Host.audioService.isPlaying());
		assertEquals("High Tone", Host.audioService.currentTitle());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuSurviveARestart()
	{
		start();
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		run();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Shuffling puts the playing track first; the rows show the order that plays.
		assertEquals("High Tone", rowTitle(0));
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		run();
		// After shuffling, row 1 shows whichever track is second in play order, and tapping it
		// plays that track.
		assertEquals(rowTitle(1), Host.audioService.currentTitle());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);

		// The screen is destroyed and start builds a new controller, which tearDown then destroys.
		controller.pause().stop().destroy();
		start();
		Menu menu = optionsMenu();
		// The checks are set only when the screen prepares the menu.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		click(R.id.play);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.repeatMode());
	}

	@Test
	public void refreshReexpandsAnExpandableListWithTheSpinner()
	{
		start();
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		// Lists that are not expandable must offer no refresh item, and the test ends there.
		if (!Playlist.isExpandable(screen, array("types"), array("files")))
		{
			assertNull("a list built from its arrays offers no refresh", refresh);
			return;
		}
		screen.onOptionsItemSelected(refresh);
		// The refresh item shows an action view while the reload runs; run completes it and the
		// view goes.
		assertNotNull("spinning", refresh.getActionView());
		run();
		assertNull("stopped", refresh.getActionView());
		assertEquals(2, list().getAdapter().getItemCount());
	}

	@Test
	public void shareFromMenuAndContextMenu()
	{
		start();
		// Group 14 plays the row, as in the download test, so the menu's share then names High
		// Tone.
		context(14, 1);
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("High Tone"));
		// Group 4 shares the named row directly, without playing it.
		context(4, 0);
		share = shadowOf(screen).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Low Tone"));
	}

	@Test
	public void trackInfoForAnAssetAUrlAndAStreamAndItsFailureToast() throws Exception
	{
		startWithRemoteTracks();
		AssetFileDescriptor asset = screen.getAssets().openFd("Audio" + number() + "/track1.wav");
		// Metadata is keyed on the data source built from the asset's descriptor, offset and
		// length, matching the screen's own lookup.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		// The remote song is keyed by its URL with no headers.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(songUrl, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

		context(6, 0);
		assertEquals("Tone Maker", dialogText(R.id.artist_text));
		// Robolectric prepares a managed dialog only when it creates it: each lookup gets a new one.
		screen.removeDialog(2);
		context(6, 2);
		assertEquals("Remote Album", dialogText(R.id.album_text));
		screen.removeDialog(2);
		context(6, 3);
		// 128 comes from the stats page served at /7.html for the stream in row 3.
		assertTrue(dialogText(R.id.shoutcast_text).contains("128"));
		assertTrue(dialogText(R.id.title_text).contains("Night Song"));

		// A stats page that holds no statistics ends the lookup in the stream's title alone.
		statsPage = "<html><body>No statistics</body></html>";
		screen.removeDialog(2);
		context(6, 3);
		assertEquals("Live Radio", dialogText(R.id.title_text));
		// Dialog 3 is the progress dialog shown during the lookup; it must be gone when the lookup
		// ends.
		assertNull("the progress dialog ends", shadowOf(screen).getDialogById(3));
		// The stream's page is known to be bad: the next lookup shows the title at once, without asking.
		statsPage = "<html><body>5,1,9,100,4,128,Night Song</body></html>";
		screen.removeDialog(2);
		context(6, 3);
		assertEquals("Live Radio", dialogText(R.id.title_text));

		// Showing the progress dialog without a lookup running ends in the failure toast.
		screen.showDialog(3);
		run();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	String dialogText(int id)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmWithThePermissionSteps() throws Exception
	{
		start();
		// The sound can only be set with external storage mounted.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The storage permission is asked for first; the sound is set once it is granted.
		context(3, 1);
		android.content.pm.PackageManager packageManager = screen.getPackageManager();
		Intent request = shadowOf(screen).getNextStartedActivity();
		// The permission request goes out as an activity start with this action.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered with the request code the screen itself used.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
			new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[]{ android.content.pm.PackageManager.PERMISSION_GRANTED });
		run();
		assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, android.media.RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void downloadEntriesAndTheRowPlayerEntries() throws Exception
	{
		startWithRemoteTracks();
		// Group 12 downloads row 2, the remote song, into the cache; group 19 removes it after the
		// looper idles.
		context(12, 2);
		assertTrue(Host.cacheService.isCached(songUrl));
		context(19, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Host.cacheService.isCached(songUrl));

		// Group 11 downloads the song and also plays it.
		context(11, 2);
		assertTrue(Host.cacheService.isCached(songUrl));
		assertTrue(Host.audioService.isPlaying());
		assertEquals("Remote Song", Host.audioService.currentTitle());

		context(16, 2);
		assertTrue(Host.audioService.isPaused());
		context(14, 2);
		assertTrue(Host.audioService.isPlaying());
		// After three seconds, group 18 must bring the position back below one second.
		idleFor(3000);
		context(18, 2);
		assertTrue(Host.audioService.position() < 1000);
		context(17, 2);
		assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.playbackState());

		// A download whose file went behind the cache's back is no longer cached once the screen starts again.
		assertTrue(new java.io.File(Host.cacheService.getFilePath(songUrl)).delete());
		controller.pause().stop().start().resume();
		run();
		assertFalse(Host.cacheService.isCached(songUrl));
	}

	@Test
	public void followsThePlayerAndSurvivesRecreation()
	{
		start();
		click(R.id.play);
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The pause is sent to the service directly, not through the screen, so the play button
		// can only come back by the screen following the player.
		Host.audioService.onStartCommand(new Intent(AudioService.ACTION_PAUSE), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		controller.recreate();
		// recreate builds a new screen instance, so screen must be fetched again.
		screen = controller.get();
		run();
		assertEquals(2, list().getAdapter().getItemCount());
		assertTrue(text(R.id.track_title).contains("Low Tone"));

		// A track-info lookup that is still running when the screen is recreated runs again, even before the list is back.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		context(6, 0);
		// Inline execution is restored so the repeated lookup finishes within run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		screen = controller.get();
		// The system shows the saved progress dialog again; Robolectric leaves that to the test.
		screen.showDialog(3);
		run();
		assertEquals("Low Tone", dialogText(R.id.title_text));
	}
}
