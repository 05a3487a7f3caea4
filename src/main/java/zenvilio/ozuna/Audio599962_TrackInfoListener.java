/*
 * Handles a track info lookup result for an item the same way as the failure runnable does. The
 * only difference is that artist, album and year are taken from the returned TrackInfo when one is
 * given.
 */
package zenvilio.ozuna;

final class Audio599962_TrackInfoListener implements TrackInfoCallback
{
    final Audio599962 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves no lookup data, so the three fields are blanked as in the failure
        // path.
        if (trackInfo != null)
        {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared on every result, whether trackInfo is null or not.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    Audio599962_TrackInfoListener(Audio599962 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }
}
