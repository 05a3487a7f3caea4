package zenvilio.ozuna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset or a
 * downloaded file) to shared storage, registers it with the media store and sets it as the default
 * of its RingtoneManager type. Answers RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	static final String EXTRA_AUDIO_ITEM = "zenvilio.ozuna.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "zenvilio.ozuna.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "zenvilio.ozuna.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "zenvilio.ozuna.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "zenvilio.ozuna.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try
		{
			if (item != null)
			{
				Uri uri = copy(item, open(item, folder), type);
				if (uri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = BROADCAST_RINGTONE_SET;
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			result = BROADCAST_ERROR;
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/**
	 * The track's data: an asset in the folder, a local file, or a remote track's downloaded file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		String path = item.isRemote() ? AudioCacheService.getDownloadedFile(item.url) : item.url;
		if (path == null)
			throw new IOException("Not downloaded: " + item.url);
		return new FileInputStream(path);
	}

	/**
	 * Copies the track into the shared folder of its sound type and registers it with the media
	 * store; returns its media store entry.
	 */
	private Uri copy(AudioItem item, InputStream in, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = item.url.substring(item.url.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name) != null ? URLConnection.guessContentTypeFromName(name) : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		}
		else
		{
			File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			copy.getParentFile().mkdirs();
			values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			out = new FileOutputStream(copy);
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
		}
		try
		{
			byte[] buffer = new byte[16384];
			for (int n; out != null && (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
		finally
		{
			if (out != null)
				out.close();
			in.close();
		}
		return uri;
	}
}
