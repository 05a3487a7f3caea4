package zenvilio.ozuna;

final class Audio599954$16 implements Callback.DownloadListener {

	final Audio599954 audio;
    final AudioItem val$item;

    Audio599954$16(Audio599954 c, AudioItem audioItem) {
        super();
        audio = c;
        val$item = audioItem;
    }

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 keep the page in lastBadHtml. Every other code is ignored.
		switch (error) {
		case -3:
        case -1:
        	audio.lastBadHtml = html;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(StreamStats shoutcastInfo) {
		audio.showTrackInfo(val$item, shoutcastInfo);
	}

}
