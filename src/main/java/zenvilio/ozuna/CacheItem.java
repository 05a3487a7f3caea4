package zenvilio.ozuna;

/**
 * What the cache knows of one track: whether its file is saved, where, its state and the saved
 * playback position.
 */
class CacheItem
{
	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED }

	boolean saved;
	String filePath = "";
	CacheState state = CacheState.NONE;
	int progress;

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
