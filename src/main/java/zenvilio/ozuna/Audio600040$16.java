package zenvilio.ozuna;

final class Audio600040$16 implements Callback.DownloadListener {

	final Audio600040 outer;
	final AudioItem item;

	Audio600040$16(Audio600040 outer, AudioItem item) {
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(StreamStats shoutcastInfo) {
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int icyRet) {
		// Keeps the HTML only for result codes -3 and -1; any other code leaves lastBadHtml
		// unchanged.
		switch (icyRet) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}

}
