/*
 * Fills the activity's track info fields for an item when its lookup fails, then shows the info
 * dialog. Only the item's own title and description are used. Dialog 3 is removed and the request
 * finished first.
 */
package zenvilio.ozuna;

final class Audio599962_TrackInfoFailureRunnable implements Runnable
{
    final Audio599962 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings overwrite any artist, album, year or shoutcast values left from an earlier
        // item.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    Audio599962_TrackInfoFailureRunnable(Audio599962 activity, AudioItem audioItem)
    {
        this.outer = activity;
        this.item = audioItem;
    }
}
