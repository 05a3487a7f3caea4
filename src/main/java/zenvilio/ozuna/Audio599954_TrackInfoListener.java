/*
 * Receives a track-info result for one item and shows it in dialog 2 after closing dialog 3 and
 * ending the request.
 */
package zenvilio.ozuna;

final class Audio599954_TrackInfoListener implements TrackInfoCallback {
        final Audio599954 audio;
        final AudioItem item;

        Audio599954_TrackInfoListener(Audio599954 audio, AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(3);
            audio.finishTrackInfoRequest();
            audio.trackInfoTitle = item.title;
            // A null result still opens the dialog; artist, album and year are then blanked so an
            // earlier item's values don't show.
            if (trackInfo != null) {
            	audio.trackInfoArtist = trackInfo.artist;
            	audio.trackInfoAlbum = trackInfo.album;
            	audio.trackInfoYear = trackInfo.year;
            } else {
            	audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
            }
            // This path always clears the Shoutcast field and takes the description from the item,
            // never from the result.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // The info dialog shown next builds its display from the fields set above.
            audio.resetTrackInfoScroll();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
		}

    }
