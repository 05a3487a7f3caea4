package zenvilio.ozuna;

final class Audio599943$17 implements TrackInfoCallback {
  final Audio599943 this$0;
  final AudioItem val$item;

  Audio599943$17(Audio599943 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
    this.this$0.removeDialog(3);
    this.this$0.mergeTrackInfoViewContainer();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With no track info, artist, album and year are blanked so values from an earlier item are
    // not shown.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoView();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
