/*
 * Drives each of four screens through one shared scenario, with Host taking the system's part.
 * runScreen first provides the bound services, opens the screen and runs the services it started,
 * so that its playlist manager expands and saves the list. It then checks the visible controls,
 * taps a row, passes the resulting play intents to the player and opens a track's info dialog.
 * After that it closes the screen, rewrites the saved file with a live stream added and opens the
 * screen again to check the stream's info dialog. tearDown closes whichever screen is open at the
 * end.
 */
package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/**
 * The four compact screens: each starts from its launcher entry, expands, saves and lists its
 * tracks through its own manager, shows only the controls it runs, plays a tapped row and shows a
 * track's tags, or a live stream's title when its server does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest
{
	@Before
	public void setUp()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 1000 ms duration and prepares with no delay, so a play
		// request reaches Playing after the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The screens open their assets themselves: the asset's place in the package names it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	/**
	 * Shared with tearDown; runScreen replaces it when it reopens the screen, so tearDown destroys
	 * the second screen and runScreen destroys the first itself.
	 */
	private ActivityController<? extends AudioPlaylistActivity> controller;

	@After
	public void tearDown()
	{
		// The screen goes, as it would, so that its receivers hear no later test.
		controller.pause().stop().destroy();
		Host.releaseServices();
	}

	private void runScreen(Class<? extends AudioPlaylistActivity> type, String number) throws Exception
	{
		Host.provideServices();
		controller = Robolectric.buildActivity(type).setup();
		AudioPlaylistActivity screen = controller.get();
		// The screen's manager expands and saves the list in onHandleIntent, which runs only here;
		// without this call the list would be empty and no file would exist.
		Host.runStartedServices();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Each message is the screen's number, so a failure names the screen it came from.
		assertEquals(number, 2, list.getAdapter().getItemCount());
		assertTrue("saved after expanding", screen.getFileStreamPath("Audio" + number + "_playlist.json").exists());
		for (int id : new int[]{ R.id.seekbar, R.id.time_current, R.id.time_total, R.id.indicator_shuffle, R.id.indicator_repeat })
			assertFalse(number, screen.findViewById(id).isShown());
		for (int id : new int[]{ R.id.play, R.id.prev, R.id.next })
			assertTrue(number, screen.findViewById(id).isShown());

		// Without measure and layout the RecyclerView creates no view holders, and
		// findViewHolderForAdapterPosition would return null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The click starts the player, which is not an IntentService, so Host returns its intent
		// and it is delivered to the bound player by hand.
		for (Intent play : Host.runStartedServices())
			Host.audioService.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.audioService.isPlaying());
		// Row 1 is track2.wav, titled High Tone.
		assertEquals("High Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertTrue(screen.findViewById(R.id.pause).isShown());

		AssetFileDescriptor asset = screen.getAssets().openFd("Audio" + number + "/track1.wav");
		// The descriptor transform set in setUp makes this data source equal to the one the screen
		// builds when it opens the same asset itself.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + number);
		// Item id 0 selects row 0, track1.wav, whose artist was just registered.
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		shadowOf(Looper.getMainLooper()).idle();
		TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
		assertEquals("Artist " + number, artist.getText().toString());

		// The first screen and its services end before the file is rewritten, so none of their
		// receivers hear the reopened screen.
		controller.pause().stop().destroy();
		Host.releaseServices();
		// The saved list, with a live stream added whose server does not answer, loads back.
		Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		saved.read(screen, "Audio" + number + "_playlist.json");
		Playlist tones = saved.toPlaylist(screen);
		// Binding port 0 and closing the socket yields a loopback port that nothing listens on, so
		// the stream lookup fails to connect.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		// Keeps the saved list's id and adds a third, stream-type item.
		new Playlist.PlaylistFile(new Playlist(tones.id, Arrays.asList(tones.itemAt(0), tones.itemAt(1),
			new AudioItem("http://127.0.0.1:" + closedPort + "/live", "Live Radio", "", AudioItem.TYPE_STREAM)))).write(screen, "Audio" + number + "_playlist.json");
		Host.provideServices();
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		Host.runStartedServices();
		// The arrays yield only two tracks, so three rows show the list was read from the saved
		// file rather than expanded again.
		assertEquals("the saved list loads back", 3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		// Item id 2 selects the stream row added above.
		RoboMenuItem streamInfo = new RoboMenuItem(2);
		streamInfo.setGroupId(6);
		screen.onContextItemSelected(streamInfo);
		shadowOf(Looper.getMainLooper()).idle();
		// The stats lookup has failed, so the dialog falls back to the stream item's own title.
		assertEquals("Live Radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		assertNull("the progress dialog ends", shadowOf(screen).getDialogById(3));
	}

	/**
	 * One test per screen, so each screen gets a fresh environment and its own result.
	 */
	@Test
	public void audio599862() throws Exception
	{
		runScreen(Audio599862.class, "599862");
	}

	@Test
	public void audio599871() throws Exception
	{
		runScreen(Audio599871.class, "599871");
	}

	@Test
	public void audio599943() throws Exception
	{
		runScreen(Audio599943.class, "599943");
	}

	@Test
	public void audio600040() throws Exception
	{
		runScreen(Audio600040.class, "600040");
	}
}
