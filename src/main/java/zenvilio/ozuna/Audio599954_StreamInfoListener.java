package zenvilio.ozuna;

final class Audio599954_StreamInfoListener implements Callback.DownloadListener {

	final Audio599954 audio;
    final AudioItem item;

    Audio599954_StreamInfoListener(Audio599954 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the URL in lastBadHtml. Every other code is ignored.
		switch (code) {
		case -3:
        case -1:
        	audio.lastBadHtml = url;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(StreamStats shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

}
