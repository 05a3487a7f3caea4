/*
 * Downloads URLs over HTTP into files, one request at a time on the IntentService worker thread,
 * and reports each stage as a local broadcast. onStartCommand runs on the main thread and records
 * cancel keys in a synchronized set before the intent is queued, so a cancel reaches a download
 * that is already running. The queued cancel intent is then skipped by onHandleIntent. Data is
 * written to path plus ".part" and renamed only when the download finishes, so a partial file
 * never sits at the final path.
 */
package zenvilio.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URL over HTTP into a file, one at a time. Replies DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR as local broadcasts that carry the key, the path and the cache file tag it was
 * given; DOWNLOADED hands back the autoplay extras. The CANCEL action stops a download of its key.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "zenvilio.ozuna.FileDownloader.action.CANCEL";
	static final String EXTRA_FROM_URI = "zenvilio.ozuna.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "zenvilio.ozuna.extra.TO_PATH";
	static final String EXTRA_AUTOPLAY = "zenvilio.ozuna.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "zenvilio.ozuna.extra.AUTOPLAY_INTENT";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "zenvilio.ozuna.extra.AUDIO_CACHE_FILENAME";

	/**
	 * Written on the main thread and read on the worker thread, hence synchronized; a key is
	 * removed when a download of that key ends after being cancelled.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Recorded here because onHandleIntent handles intents strictly in order, so a cancel
		// there would arrive only after the running download had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String key = intent.getStringExtra(EXTRA_FROM_URI);
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		File file = new File(path);
		File part = new File(path + ".part");
		send(reply(intent, "DOWNLOADING"));
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(key).openConnection();
			String accept = intent.getStringExtra("zenvilio.ozuna.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			try
			{
				// Only 200 counts as success; any other code, such as 204 or 206, ends as an ERROR
				// broadcast.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + key);
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("zenvilio.ozuna.extra.UNACCEPTABLE_MIME_TYPES");
				String type = connection.getContentType();
				// Compares the media type without its parameters: "audio/mpeg; charset=x" is
				// checked as "audio/mpeg".
				if (unacceptable != null && type != null && unacceptable.contains(type.split(";")[0].trim()))
					throw new IOException("Unacceptable content type " + type + " for " + key);
				// This is -1 when the server sends no length, and it is passed on unchanged as
				// TOTAL_BYTES.
				long total = connection.getContentLength();
				long done = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try
				{
					byte[] buffer = new byte[16384];
					// The cancel check follows each read, so the chunk read after a cancel is not
					// written.
					for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(key); )
					{
						out.write(buffer, 0, n);
						done += n;
						// One PROGRESS broadcast goes out per chunk, each at most 16384 bytes,
						// carrying the running total.
						send(reply(intent, "PROGRESS").putExtra("zenvilio.ozuna.extra.PROGRESS_BYTES", done)
							.putExtra("zenvilio.ozuna.extra.TOTAL_BYTES", total));
					}
				}
				finally
				{
					out.close();
					in.close();
				}
				// remove also clears the key, so it cannot cancel a later download of the same
				// URL.
				if (cancelled.remove(key))
				{
					part.delete();
					send(reply(intent, "CANCELLED"));
					return;
				}
				if (!part.renameTo(file))
					throw new IOException("Unable to write " + path);
				// The autoplay flag and intent are echoed back so that the receiver can start
				// playback.
				send(reply(intent, "DOWNLOADED").putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			// Any IOException, including a bad status, a refused type or a failed rename, removes
			// the partial file.
			part.delete();
			send(reply(intent, "ERROR").putExtra("zenvilio.ozuna.extra.ERROR_MESSAGE", e.getMessage()));
		}
	}

	private Intent reply(Intent request, String name)
	{
		// The action is the prefix plus the stage, for example
		// "zenvilio.ozuna.FileDownloader.broadcast.PROGRESS".
		return new Intent("zenvilio.ozuna.FileDownloader.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI)).putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH))
			.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
