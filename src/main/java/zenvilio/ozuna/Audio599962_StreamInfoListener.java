/*
 * Relays stream info callbacks for one item to an Audio599962 activity: stats go to showTrackInfo
 * with the stored item, and an error URL is recorded in lastBadHtml.
 */
package zenvilio.ozuna;

final class Audio599962_StreamInfoListener implements Callback.DownloadListener
{
    final Audio599962 outer;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(StreamStats result)
    {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the URL. Other codes leave lastBadHtml unchanged.
        if ((code == -3) || (code == -1))
            this.outer.lastBadHtml = url;
    }

    Audio599962_StreamInfoListener(Audio599962 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }
}
