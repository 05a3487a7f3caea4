/*
 * Reads the tags in doInBackground with MediaMetadataRetriever and FileInfoTask.read, turning any
 * runtime failure into null, and hands the result to the callback in onPostExecute.
 */
package zenvilio.ozuna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
class UrlInfoTask extends BackgroundTask<String, Void, TrackInfo>
{
	private final TrackInfoCallback callback;

	UrlInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return FileInfoTask.read(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// A failure while releasing is ignored so it cannot replace the result.
				retriever.release();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfo(info);
	}
}
