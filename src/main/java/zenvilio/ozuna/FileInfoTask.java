/*
 * Reads the title, artist, album and year tags of an asset descriptor on a background thread and
 * hands the result, or null, to the callback on the main thread.
 */
package zenvilio.ozuna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
class FileInfoTask extends BackgroundTask<AssetFileDescriptor, Void, TrackInfo>
{
	private final TrackInfoCallback callback;

	FileInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * The tags the retriever found, or null when it found none.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null only when all four tags are missing; otherwise each missing tag becomes "".
		if (info.title == null && info.artist == null && info.album == null && info.year == null)
			return null;
		if (info.title == null)
			info.title = "";
		if (info.artist == null)
			info.artist = "";
		if (info.album == null)
			info.album = "";
		if (info.year == null)
			info.year = "";
		return info;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first descriptor is read.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return read(retriever);
		}
		catch (RuntimeException e)
		{
			// An unreadable file gives null, the same answer as a file with no tags.
			return null;
		}
		finally
		{
			// Errors from release or close are swallowed so they cannot replace the result.
			try
			{
				retriever.release();
				files[0].close();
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
