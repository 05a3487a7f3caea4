package zenvilio.ozuna;

final class Audio599871$18 implements Runnable {
  final Audio599871 activity;
  final AudioItem item;

  Audio599871$18(Audio599871 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // This path has no lookup result. Only the item's own title and description are shown, and
    // every other field is cleared.
    activity.removeDialog(3);
    activity.mergeTrackInfoViewContainer();


    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.updateTrackInfoView();

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
