package zenvilio.ozuna;

/**
 * Fill in track info dialog and show it.
 */
final class Audio600040$17 implements TrackInfoCallback {

	final Audio600040 outer;
	final AudioItem item;

	Audio600040$17(Audio600040 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before showing dialog 2. A null trackInfo still shows the dialog, with
		// empty artist, album and year.
		outer.removeDialog(3);
		outer.mergeTrackInfoViewContainer();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared, so no Shoutcast text from an earlier item remains.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
