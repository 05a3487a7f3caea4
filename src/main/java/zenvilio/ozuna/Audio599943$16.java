package zenvilio.ozuna;

final class Audio599943$16 implements Callback.DownloadListener {
  final Audio599943 this$0;
  final AudioItem val$item;
  
  Audio599943$16(Audio599943 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void onShoutcastInfo(StreamStats info) {
    this.this$0.showTrackInfo(this.val$item, info);
  }

  @Override
  public final void onError(String url, int state)
  {
    // Only states -3 and -1 record the URL as the last bad one. Every other state is ignored.
    switch (state) {
    case -3: 
    case -1: 
      this.this$0.lastBadHtml = url;
    }
  }
}
