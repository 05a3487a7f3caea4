/*
 * Runs each request on the IntentService worker thread: it reads the named cache map file, hands
 * the parsed map to AudioCacheService.putCacheMap, and sends a local broadcast whose action ends
 * in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the caller's
 * MERGE_AND_DELETE flag, which defaults to false.
 */
package zenvilio.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file for AudioCacheService: registers the map with AudioCacheService.putCacheMap,
 * then answers LOADED, FILE_NOT_FOUND or ERROR, handing back the MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
	static final String EXTRA_FILENAME = "zenvilio.ozuna.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "zenvilio.ozuna.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String reply;
		try
		{
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
			reply = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// answer FILE_NOT_FOUND rather than ERROR.
			reply = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			reply = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("zenvilio.ozuna.AudioCacheLoader.broadcast." + reply)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
