/*
 * Checks the lookups that answer through callbacks and broadcasts: tags read from an asset or a
 * URL, listener statistics read from a local HTTP server, the ringtone service's reply, and the
 * time format. Each task runs its background step inside execute, and its result waits on the main
 * looper until answer() drains it. Callback results go into one shared list in arrival order, so
 * each answer() call must match exactly one callback call.
 */
package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LookupTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Tags, statistics and error codes all land here as plain objects, so a test tells them apart
	 * by casting or by comparing with an Integer.
	 */
	private final List<Object> answers = new ArrayList<Object>();
	private final TrackInfoCallback trackInfo = info -> answers.add(info);
	/**
	 * A failing stream lookup reports through both methods, first onError with its code and then
	 * onShoutcastInfo with null, so it takes two answer() calls.
	 */
	private final Callback.DownloadListener stats = new Callback.DownloadListener()
	{
		@Override
		public void onShoutcastInfo(StreamStats stats)
		{
			answers.add(stats);
		}

		@Override
		public void onError(String url, int code)
		{
			answers.add(code);
		}
	};

	@Before
	public void setUp()
	{
		// Without this the task's background work would go to a thread pool and its result could
		// arrive after answer() has already idled the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private Object answer()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the oldest answer; if no callback has arrived, remove(0) throws
		// IndexOutOfBoundsException instead of returning null.
		return answers.remove(0);
	}

	@Test
	public void fileAndUrlLookupsAnswerTheTagsOrNull() throws Exception
	{
		AssetFileDescriptor asset = context.getAssets().openFd("Audio599862/track1.wav");
		// The shadow retriever looks up metadata by data source, so this one is built from the
		// same descriptor, offset and length the task uses when it opens the asset.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ozuna");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		new FileInfoTask(trackInfo).execute(asset);
		TrackInfo info = (TrackInfo) answer();
		assertEquals("Ozuna", info.artist);
		assertEquals("2019", info.year);
		// A tag with no registered value comes back as an empty string, not null.
		assertEquals("", info.album);

		// The URL is only the data-source key for the shadow retriever's metadata.
		String url = "http://127.0.0.1:9/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Odisea");
		new UrlInfoTask(trackInfo).execute(url);
		assertEquals("Odisea", ((TrackInfo) answer()).album);
		// No metadata is registered for this URL, so the task answers null instead of a TrackInfo.
		new UrlInfoTask(trackInfo).execute("http://127.0.0.1:9/untagged.mp3");
		assertNull(answer());
	}

	@Test
	public void streamLookupReadsTheStatsPageOrGivesItsErrorCode() throws Exception
	{
		// Port 0 lets the system pick a free loopback port, which is read back below to build the
		// stream URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The same server under another host name serves a page that holds no statistics.
			String page = exchange.getRequestHeaders().getFirst("Host").startsWith("localhost") ? "<html><body>Not a stats page</body></html>"
				: "<html><body>5,1,9,100,4,128,Song - Artist</body></html>";
			byte[] body = page.getBytes("UTF-8");
			// Only the path /7.html gets status 200, and any other path gets 404 with the same
			// body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		int port = server.getAddress().getPort();
		try
		{
			new StreamInfoTask(stats).execute("http://127.0.0.1:" + port + "/live");
			StreamStats result = (StreamStats) answer();
			// The page's numbers map by position: 5 current listeners, 1 online, 9 peak, 100 max,
			// 4 unique, 128 bitrate, and the last field is the song title.
			assertEquals(1, result.online);
			assertEquals(5, result.currentListeners);
			assertEquals(4, result.uniqueListeners);
			assertEquals(9, result.peakListeners);
			assertEquals(100, result.maxListeners);
			assertEquals(128, result.bitrate);
			assertEquals("Song - Artist", result.summary());

			// A failure gives its code, and then no statistics, so that the screen shows the track.
			new StreamInfoTask(stats).execute("http://localhost:" + port + "/live");
			// The localhost request gets the page with no statistics, which gives code -1 and then
			// a null in place of statistics.
			assertEquals(-1, answer());
			assertNull(answer());
		}
		finally
		{
			server.stop(0);
		}
		// The server has stopped, so the request cannot connect; that failure gives -2 instead of
		// -1.
		new StreamInfoTask(stats).execute("http://127.0.0.1:" + port + "/live");
		assertEquals(-2, answer());
		assertNull(answer());
	}

	@Test
	public void ringtoneServiceSetsTheDefaultOrAnswersError()
	{
		final List<String> replies = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				// Keeps only the last segment of the action name, such as RINGTONE_SET.
				replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		// An asset-type item whose file is looked up in the Audio599862 folder.
		Intent set = new Intent().putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("track2.wav", "High Tone", "", "asset"))
			.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio599862").putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
		// Reuses the intent with only the item swapped for a file that does not exist, which must
		// produce ERROR.
		set.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("missing.wav", "None", "", "asset"));
		Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
		// Local broadcasts reach the receiver only when the main looper runs, in the order they
		// were sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[RINGTONE_SET, ERROR]", replies.toString());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void timeFormatBoundaries()
	{
		// Negative input clamps to zero, 59999 ms rounds down to 0:59, and an hour field appears
		// only from 3600000 ms.
		assertEquals("0:00", TimeFormat.format(-5));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("1:00", TimeFormat.format(60000));
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:00", TimeFormat.format(3600000));
	}
}
