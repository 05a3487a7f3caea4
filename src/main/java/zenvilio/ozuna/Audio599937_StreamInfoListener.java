/*
 * Download callback bound to one AudioItem: stream statistics go to the activity's track-info
 * display, and some errors record the failing URL.
 */
package zenvilio.ozuna;

final class Audio599937_StreamInfoListener implements Callback.DownloadListener {
    final Audio599937 audio;
    final AudioItem item;

    Audio599937_StreamInfoListener(Audio599937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(StreamStats shoutcastInfo) {
        // Pairs the stats with the item this listener was created for.
        this.audio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
