package zenvilio.ozuna;

interface TrackInfoCallback
{
	/**
	 * Called on the main thread; null when the track has no tags or could not be read.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
