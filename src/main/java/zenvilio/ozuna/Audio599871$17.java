package zenvilio.ozuna;

final class Audio599871$17 implements TrackInfoCallback {
  final Audio599871 activity;
  final AudioItem item;

  Audio599871$17(Audio599871 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    activity.removeDialog(3);
    activity.mergeTrackInfoViewContainer();

    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // This path never shows Shoutcast data, so the field is always cleared.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.updateTrackInfoView();

    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
