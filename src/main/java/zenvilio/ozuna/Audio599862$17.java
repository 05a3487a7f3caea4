package zenvilio.ozuna;

final class Audio599862$17 implements TrackInfoCallback
{
	final Audio599862 activity;
	final AudioItem audioItem;

	Audio599862$17(final Audio599862 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed and the request finished before the info fields are filled.
		activity.removeDialog(3);
		activity.mergeTrackInfoViewContainer();

		activity.infoItemTitle = audioItem.title;

		// A null result still shows the dialog, with blank track fields, so values from a previous
		// item are cleared.
		if (info != null)
		{
			activity.infoTrackTitle = info.title;
			activity.infoTrackArtist = info.artist;
			activity.infoTrackAlbum = info.album;
		}
		else
		{
			activity.infoTrackTitle = "";
			activity.infoTrackArtist = "";
			activity.infoTrackAlbum = "";
		}
		// Always blanked in this path.
		activity.infoTrackExtra = "";
		activity.infoItemUrl = audioItem.url;

		activity.updateTrackInfo();

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
