/*
 * The fields url and errorCode carry the request's outcome from doInBackground to onPostExecute,
 * where it is handed to the listener.
 */
package zenvilio.ozuna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page of a live stream's Shoutcast server (its /7.html) and hands the
 * result to the listener: a failure goes to onError first, and then, as null, to onShoutcastInfo.
 */
class StreamInfoTask extends BackgroundTask<String, Void, StreamStats>
{
	private final Callback.DownloadListener listener;
	private String url;
	private int errorCode;

	StreamInfoTask(Callback.DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamStats doInBackground(String... urls)
	{
		url = urls[0];
		try
		{
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
				InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				if (in != null)
				{
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1; )
						page.write(buffer, 0, n);
					in.close();
				}
				// The body of an error reply is read but never parsed.
				StreamStats stats = ok ? StreamStats.parse(page.toString("UTF-8")) : null;
				// -1 marks an HTTP 200 reply even when its page held no statistics, -3 any other
				// reply and -2 an I/O failure.
				errorCode = ok ? -1 : -3;
				return stats;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			errorCode = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamStats stats)
	{
		// An OK page with no statistics also lands here, with the code -1.
		if (stats == null)
			listener.onError(url, errorCode);
		listener.onShoutcastInfo(stats);
	}
}
