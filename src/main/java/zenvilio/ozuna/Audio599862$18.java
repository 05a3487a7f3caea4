package zenvilio.ozuna;

/**
 * Shows the info dialog with only the item title and URL and every track field blank.
 */
final class Audio599862$18 implements Runnable
{
	final Audio599862 activity;
	final AudioItem audioItem;

	Audio599862$18(final Audio599862 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.mergeTrackInfoViewContainer();
		// Unlike the track-info callback, prepareInfoDialog runs here before the fields are set.

		activity.infoItemTitle = audioItem.title;
		activity.infoTrackTitle = "";
		activity.infoTrackArtist = "";
		activity.infoTrackAlbum = "";
		activity.infoTrackExtra = "";
		activity.infoItemUrl = audioItem.url;

		activity.updateTrackInfo();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
