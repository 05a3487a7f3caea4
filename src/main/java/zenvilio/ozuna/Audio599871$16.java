package zenvilio.ozuna;

/**
 * Download listener bound to one AudioItem. Stream info shows that item's track info, and error
 * HTML is kept only for the codes below.
 */
final class Audio599871$16 implements Callback.DownloadListener {
  final Audio599871 activity;
  final AudioItem item;

  Audio599871$16(Audio599871 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(StreamStats streamInfo) {
    activity.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only codes -3 and -1 record the HTML on the activity; any other code is ignored.
    switch (responseCode) {
      case -3:
      case -1:
        activity.lastBadHtml = html;
        // fall through
      default:
    }
  }
}
