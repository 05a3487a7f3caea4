package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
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


/**
 * The four compact screens: each starts from its launcher entry, expands, saves and lists its
 * tracks through its own manager, plays a tapped row and shows a track's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class MissingScreensTest
{
	@Before
	public void setUp()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The screens open their assets themselves: the asset's place in the package names it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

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
		Host.runStartedServices();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(number, 2, list.getAdapter().getItemCount());
		assertTrue("saved after expanding", screen.getFileStreamPath("Audio" + number + "_playlist.json").exists());

		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		for (Intent play : Host.runStartedServices())
			Host.audioService.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Host.audioService.isPlaying());
		assertEquals("High Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

		AssetFileDescriptor asset = screen.getAssets().openFd("Audio" + number + "/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + number);
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		shadowOf(Looper.getMainLooper()).idle();
		TextView artist = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
		assertEquals("Artist " + number, artist.getText().toString());

		controller.pause().stop().destroy();
		Host.releaseServices();
		Host.provideServices();
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		Host.runStartedServices();
		assertEquals("the saved list loads back", 2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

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
