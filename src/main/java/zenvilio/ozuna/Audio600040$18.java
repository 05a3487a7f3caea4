package zenvilio.ozuna;

/**
 * Fill in track info dialog and show it.
 */
final class Audio600040$18 implements Runnable {

	final Audio600040 outer;
	final AudioItem item;

	Audio600040$18(Audio600040 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same as the callback path with no track info: only title and description are filled
		// before dialog 2 shows.
		outer.removeDialog(3);
		outer.mergeTrackInfoViewContainer();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
