/*
 * Runs when a track-info lookup for one item fails: it closes dialog 3, ends the pending request
 * and opens dialog 2.
 */
package zenvilio.ozuna;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is empty.
 */
final class Audio599937_TrackInfoFailureRunnable implements Runnable {
    final Audio599937 audio;
    final AudioItem item;

    Audio599937_TrackInfoFailureRunnable(Audio599937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The request is ended before any field is written, so the lookup is closed even though no
        // result arrived.
        this.audio.finishTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        // The flag is set before dialog 2 opens, after every track field has been assigned.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
