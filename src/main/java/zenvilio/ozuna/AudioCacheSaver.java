package zenvilio.ozuna;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name to that file, in the foreground, and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache's helper services show while they run in the foreground.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(R.id.audio_cache_notification, notification(this));
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String reply = "ERROR";
		try
		{
			if (map != null)
			{
				map.write(this, filename);
				reply = "SAVED";
			}
		}
		catch (IOException e)
		{
			reply = "ERROR";
		}
		stopForeground(true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("zenvilio.ozuna.AudioCacheSaver.broadcast." + reply)
			.addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheLoader.EXTRA_FILENAME, filename));
	}
}
