package zenvilio.ozuna;

/**
 * Shows dialog 2 with only the item's title and description. Every other track field is empty.
 */
final class Audio599937$18 implements Runnable {
    final Audio599937 audio;
    final AudioItem item;

    Audio599937$18(Audio599937 audio2, AudioItem audioItem) {
        this.audio = audio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.mergeTrackInfoViewContainer();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
