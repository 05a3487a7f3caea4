/*
 * Tests the seven playlist managers by running their IntentService work on the test thread. A
 * LOAD, EXPAND or CANCEL intent is built from each manager's number and passed to onHandleIntent
 * through reflection. When a cancel is given, it first goes through onStartCommand, as a cancel
 * does when it arrives. The local broadcasts that come back are reduced to their last action
 * segment plus any status, for example PLAYLIST_NOT_LOADED:NOT_FOUND, and compared as one string.
 * Managers share the extra names, while action and broadcast names carry each manager's number.
 */
package zenvilio.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix shared by every manager's extras; only action and broadcast names differ between
	 * managers.
	 */
	private static final String EXTRA = "zenvilio.ozuna.PlaylistManager.extra.";
	private static final Class<?>[] MANAGERS = { Audio599862_PlaylistManager.class, Audio599871_PlaylistManager.class,
		Audio599937_PlaylistManager.class, Audio599943_PlaylistManager.class, Audio599954_PlaylistManager.class,
		Audio599962_PlaylistManager.class, Audio600040_PlaylistManager.class };

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Every receiver adds to this one list, and each filter matches only its own manager's names,
	 * so a broadcast is recorded once even though receivers from earlier loop turns stay
	 * registered.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	private static String number(Class<?> manager)
	{
		// Takes characters 5 to 10 of the simple name: Audio599862_PlaylistManager gives 599862.
		return manager.getSimpleName().substring(5, 11);
	}

	private void listen(Class<?> manager)
	{
		IntentFilter filter = new IntentFilter();
		// The five broadcast names a manager can send, each prefixed with that manager's number.
		for (String name : new String[]{ "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction("zenvilio.ozuna.Audio" + number(manager) + ".PlaylistManager.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** Runs the intent as the manager's worker thread would, after a cancel if one is given, and returns the broadcast names in order. */
	private List<String> run(Class<?> manager, String action, Intent extras) throws Exception
	{
		return run(manager, action, extras, null);
	}

	private List<String> run(Class<?> manager, String action, Intent extras, Intent cancel) throws Exception
	{
		// Clears earlier broadcasts, so the names returned come only from this run.
		received.clear();
		Intent intent = new Intent(extras).setAction("zenvilio.ozuna.Audio" + number(manager) + ".PlaylistManager.action." + action);
		IntentService service = (IntentService) Robolectric.buildIntentService((Class<IntentService>) manager, intent).create().get();
		// The cancel reaches the service before its work starts, so the work must notice it and
		// report the cancellation instead of its result.
		if (cancel != null)
			service.onStartCommand(cancel, 0, 1);
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<String>();
		for (Intent i : received)
			names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (i.hasExtra(EXTRA + "STATUS") ? ":" + i.getStringExtra(EXTRA + "STATUS") : ""));
		return names;
	}

	private int array(String number, String name)
	{
		return context.getResources().getIdentifier("Audio" + number + "_track_" + name, "array", context.getPackageName());
	}

	/** Hands the manager a list under its screen's id and returns the extras that expand it from the screen's arrays. */
	private Intent expandRequest(Class<?> manager) throws Exception
	{
		String number = number(manager);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = "Audio" + number + "/playlist";
		// Audio599871's manager keeps its list under the cached name; every other manager uses the
		// current name. invoke(null) works because these are static methods.
		manager.getDeclaredMethod(manager == Audio599871_PlaylistManager.class ? "setCachedPlaylist" : "setCurrentPlaylist", Playlist.class)
			.invoke(null, builder.build());
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", array(number, "files"))
			.putExtra(EXTRA + "TITLES_RES_ID", array(number, "titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(number, "descriptions"))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(number, "types"));
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsBackFresh() throws Exception
	{
		for (Class<?> manager : MANAGERS)
		{
			String number = number(manager);
			listen(manager);
			// With SAVE_AFTER_EXPANDING set, one run sends PLAYLIST_EXPANDED and then
			// PLAYLIST_SAVED.
			Intent expand = expandRequest(manager).putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			assertEquals(number, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(manager, "EXPAND", expand).toString());
			// The player knows the expanded list: a play request for it needs no load.
			AudioService player = Robolectric.buildService(AudioService.class).create().get();
			player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio" + number + "/playlist")
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
			assertEquals(number, "High Tone", player.currentTitle());
			// Ends this player before the next manager's turn builds another.
			player.onDestroy();

			// The file was written moments ago, so a 60000 ms maximum age accepts it.
			Intent load = new Intent().putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L);
			assertEquals(number, "[PLAYLIST_LOADED]", run(manager, "LOAD", load).toString());
			Playlist loaded = (Playlist) manager.getDeclaredMethod(manager == Audio599871_PlaylistManager.class ? "getCachedPlaylist" : "getCurrentPlaylist").invoke(null);
			assertEquals(2, loaded.size());
			assertEquals("High Tone", loaded.itemAt(1).title);
			// The loaded list's folder is Audio plus the manager's number, the folder its asset
			// tracks come from.
			assertEquals("Audio" + number, loaded.folder);
			// The only broadcast, PLAYLIST_LOADED, carries the loaded list's id.
			assertEquals(received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"), "Audio" + number + "/playlist");
		}
	}

	@Test
	public void loadAnswersNotFoundStaleAndCancelled() throws Exception
	{
		Class<?> manager = Audio599937_PlaylistManager.class;
		listen(manager);
		// A missing file gives NOT_FOUND before any age check, and the status can also be read
		// back afterwards through readStatus.
		Intent load = new Intent().putExtra(EXTRA + "FILENAME", "absent.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(manager, "LOAD", load).toString());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio599937_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).withTracks(context, array("599862", "files"),
			array("599862", "titles"), array("599862", "descriptions"), array("599862", "types"));
		builder.key = "Audio599862/playlist";
		new Playlist.PlaylistFile(builder.build()).write(context, "old.json");
		// Sleeping 20 ms makes the file older than the 10 ms maximum age below, so the load
		// answers STALE.
		Thread.sleep(20);
		load = new Intent().putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals("[PLAYLIST_NOT_LOADED:STALE]", run(manager, "LOAD", load).toString());

		// The same stale load run after a cancel sends only ERROR:CANCELLED_LOADING, not the STALE
		// answer.
		assertEquals("[ERROR:CANCELLED_LOADING]", run(manager, "LOAD", load, new Intent("zenvilio.ozuna.Audio599937.PlaylistManager.action.CANCEL")).toString());
	}

	@Test
	public void eachManagerReportsAFileThatIsNoPlaylistAndACancelledExpandOnce() throws Exception
	{
		// Text that is not a playlist, shared by every manager's load below.
		java.nio.file.Files.write(context.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
		for (Class<?> manager : MANAGERS)
		{
			String number = number(manager);
			listen(manager);
			Intent load = new Intent().putExtra(EXTRA + "FILENAME", "bad.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
			assertEquals(number, "[PLAYLIST_NOT_LOADED:ERROR_LOADING]", run(manager, "LOAD", load).toString());

			Intent cancel = new Intent("zenvilio.ozuna.Audio" + number + ".PlaylistManager.action.CANCEL");
			// The expected string holds exactly one ERROR entry, so a cancelled expand sends no
			// other broadcast.
			assertEquals(number, "[ERROR:CANCELLED_EXPANDING]", run(manager, "EXPAND", expandRequest(manager), cancel).toString());
		}
	}

	@Test
	public void shippedListOfAudio599937IsExpandableOffline()
	{
		// The Audio599937 arrays are expandable, but the Audio599954 arrays are not.
		assertTrue(Playlist.isExpandable(context, R.array.Audio599937_track_types, R.array.Audio599937_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio599954_track_types, R.array.Audio599954_track_files));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio599937/playlist", "Tones");
		Playlist expanded = expander.expand(context.getResources().getStringArray(R.array.Audio599937_track_files),
			context.getResources().getStringArray(R.array.Audio599937_track_titles),
			context.getResources().getStringArray(R.array.Audio599937_track_descriptions),
			context.getResources().getStringArray(R.array.Audio599937_track_types)).build();
		assertEquals(2, expanded.size());
		// urlAt returns the entry from the files array unchanged.
		assertEquals("track1.wav", expanded.urlAt(0));
		assertEquals("Low Tone", expanded.itemAt(0).title);
		assertEquals("Tones", expanded.name);

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio599937/playlist", "Tones");
		cancelled.cancel();
		// A cancelled expander builds null even from empty arrays.
		assertEquals(null, cancelled.expand(new String[0], new String[0], new String[0], new String[0]).build());
	}
}
