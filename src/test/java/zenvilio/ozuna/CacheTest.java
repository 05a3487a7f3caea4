/*
 * Tests AudioCacheService against a real HTTP server on the loopback address: a download that
 * stores the file, autoplays and is then deleted, a download that fails, and a cache map that is
 * saved, read back and merged with an older file. Every local broadcast the service sends is
 * recorded by the last part of its action name, and AsyncTask work runs on the calling thread, so
 * each result can be checked right after the call that caused it.
 */
package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Prefix of the extra keys the service reads, such as FROM_URI and AUTOPLAY.
	 */
	private static final String X = "zenvilio.ozuna.extra.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<String>();
	private HttpServer server;
	private String url;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception
	{
		// AsyncTask work then runs on the calling thread, so a download or save has finished when
		// the call that starts it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which is read back to build the track URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			// These bytes are later compared with the contents of the stored file.
			byte[] body = "ID3 tone".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

		IntentFilter filter = new IntentFilter();
		// The receiver keeps only the text after the last dot, so ...broadcast.SAVED is recorded
		// as "SAVED".
		for (String name : new String[]{ "ERROR", "LOADED", "SAVED", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE" })
			filter.addAction("zenvilio.ozuna.AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.open("audio_cache.dat");
		// Runs the services started during setup, so they are done before a test starts its own.
		Host.runStartedServices();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		cache.onDestroy();
	}

	private Intent download(String from, boolean autoplay)
	{
		// Request code 7 and an ACTION_PLAY intent for AudioService; the tests expect a service
		// started with that action when autoplay is on.
		Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
		return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(X + "FROM_URI", from).putExtra(X + "AUTOPLAY", autoplay)
			.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(context, 7, play, 0));
	}

	@Test
	public void downloadStoresThePlayableFileAndAutoplays() throws Exception
	{
		cache.onStartCommand(download(url, true), 0, 1);
		// Holds the intents of the services started meanwhile; the autoplay intent is expected
		// first.
		List<Intent> others = Host.runStartedServices();
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
		assertEquals("ID3 tone", new String(java.nio.file.Files.readAllBytes(new File(cache.getFilePath(url)).toPath()), "UTF-8"));
		assertTrue(broadcasts.contains("DOWNLOADED"));
		assertEquals(AudioService.ACTION_PLAY, others.get(0).getAction());
		assertTrue(shadowOf(cache).isForegroundStopped());

		broadcasts.clear();
		// A second download of a cached URL is expected to send only ALREADY_IN_CACHE and still
		// play at once.
		cache.onStartCommand(download(url, true), 0, 2);
		others = Host.runStartedServices();
		assertEquals("[ALREADY_IN_CACHE]", broadcasts.toString());
		assertEquals("a cached track plays at once", AudioService.ACTION_PLAY, others.get(0).getAction());

		cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(X + "FROM_URI", url), 0, 3);
		// Deletion is only expected to be done once the main looper has run its pending work.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(cache.isCached(url));
		assertTrue(broadcasts.contains("DELETED"));
		// getFilePath still gives the path after the delete, so the test can check that the file
		// itself is gone.
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void failingDownloadEndsInErrorAndLeavesTheForeground() throws Exception
	{
		// The server has no context for /missing.mp3, so this request gets a 404 reply.
		String missing = url.replace("song.mp3", "missing.mp3");
		cache.onStartCommand(download(missing, false), 0, 1);
		Host.runStartedServices();
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
		assertFalse(cache.isCached(missing));
		assertTrue(broadcasts.contains("ERROR"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void mapSavesLoadsBackAndMergesAnOldFile() throws Exception
	{
		cache.setCached("http://host/a.mp3", true);
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
		// A change made while the save runs is left for the next save of changes.
		Thread.sleep(2);
		cache.cacheMap.setStatus("http://host/a.mp3", CacheItem.CacheState.READY);
		Host.runStartedServices();
		assertTrue(broadcasts.contains("SAVED"));
		assertTrue(AudioCacheMap.read(context, "audio_cache.dat").isCached("http://host/a.mp3"));
		broadcasts.clear();
		// This save is expected to broadcast SAVED, because the READY status was set after the
		// first save had started.
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
		Host.runStartedServices();
		assertTrue(broadcasts.contains("SAVED"));

		// An older map is written under a different file name; after the merge, entries from both
		// maps must be cached and the older file deleted.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached("http://host/b.mp3", true);
		old.write(context, "Audio599937_cache.dat");
		cache.mergeCacheFile("Audio599937_cache.dat");
		Host.runStartedServices();
		assertTrue(cache.isCached("http://host/a.mp3"));
		assertTrue(cache.isCached("http://host/b.mp3"));
		assertFalse(context.getFileStreamPath("Audio599937_cache.dat").exists());
	}
}
