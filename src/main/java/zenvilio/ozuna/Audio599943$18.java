package zenvilio.ozuna;

final class Audio599943$18 implements Runnable {
  final Audio599943 this$0;
  final AudioItem val$item;

  Audio599943$18(Audio599943 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void run() {
    // Same result as a lookup without track info: only title and description are filled in.
    this.this$0.removeDialog(3);
    this.this$0.mergeTrackInfoViewContainer();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Cleared so that fields left over from a previous item do not appear.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoView();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
