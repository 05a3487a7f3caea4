package zenvilio.ozuna;

/**
 * Forwards Shoutcast download results to the activity for one item.
 */
final class Audio599937$16 implements Callback.DownloadListener {
    final Audio599937 audio;
    final AudioItem item;

    Audio599937$16(Audio599937 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(StreamStats shoutcastInfo) {
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the response text in lastBadHtml. All other codes are ignored.
        switch (i) {
            case -3:
            case -1:
                this.audio.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
