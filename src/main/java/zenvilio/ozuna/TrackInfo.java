package zenvilio.ozuna;

/**
 * A track's tags as its file or URL reports them.
 */
class TrackInfo
{
	String title;
	String artist;
	String album;
	String year;
}
