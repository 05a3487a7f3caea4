/*
 * Callback that copies a track-info result into the activity's fields, then closes dialog 3,
 * finishes the pending request and opens dialog 2 to show them.
 */
package zenvilio.ozuna;

final class Audio599937_TrackInfoListener implements TrackInfoCallback {
    final Audio599937 audio;
    final AudioItem item;

    Audio599937_TrackInfoListener(Audio599937 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.finishTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
