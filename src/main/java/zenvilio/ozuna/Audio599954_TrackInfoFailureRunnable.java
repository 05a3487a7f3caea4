/*
 * Handles a failed track-info lookup: it closes dialog 3, ends the request, then opens dialog 2
 * with the item's own text.
 */
package zenvilio.ozuna;

final class Audio599954_TrackInfoFailureRunnable implements Runnable {
        final Audio599954 audio;
        final AudioItem item;

        Audio599954_TrackInfoFailureRunnable(Audio599954 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            audio.finishTrackInfoRequest();
            audio.trackInfoTitle = item.title;
            // The chained assignment gives artist, album and year one empty string, clearing
            // values an earlier item left.
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

    }
