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
            Audio599954.dismissProgressDialog(audio);
            audio.trackInfoTitle = item.title;
            if (trackInfo != null) {
            	audio.trackInfoArtist = trackInfo.artist;
            	audio.trackInfoAlbum = trackInfo.album;
            	audio.trackInfoYear = trackInfo.year;
            } else {
            	audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // The fields must be filled before this call, which builds the display from them.
            Audio599954.prepareTrackInfo(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
		}

    }
