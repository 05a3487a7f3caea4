/*
 * Marks one key as downloaded in a named cache map file while running in the foreground. It
 * updates the map AudioCacheService already holds for that name if there is one; otherwise it
 * reads the file, or starts an empty map when there is no file. It then writes the file and
 * broadcasts SAVED with the key, path and autoplay extras, or ERROR with the same extras.
 */
package zenvilio.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file that is not the service's current one, in the
 * foreground, and answers SAVED (handing back the autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("zenvilio.ozuna.extra.KEY");
		String path = intent.getStringExtra("zenvilio.ozuna.extra.PATH");
		// The reply is built up front, so on failure only its action changes and the listener
		// still gets the key, path and autoplay data.
		Intent reply = new Intent("zenvilio.ozuna.AudioCacheUpdater.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("zenvilio.ozuna.extra.KEY", key).putExtra("zenvilio.ozuna.extra.PATH", path)
			.putExtra(FileDownloader.EXTRA_AUTOPLAY, intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false))
			.putExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(FileDownloader.EXTRA_AUTOPLAY_INTENT));
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			// The path is recorded before the saved flag and state. The status change is the one
			// step that notifies a listener.
			map.setFilePath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
		}
		catch (IOException e)
		{
			reply.setAction("zenvilio.ozuna.AudioCacheUpdater.broadcast.ERROR");
		}
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
