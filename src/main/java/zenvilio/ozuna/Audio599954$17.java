package zenvilio.ozuna;

final class Audio599954$17 implements TrackInfoCallback {
        final Audio599954 audio;
        final AudioItem val$item;

        Audio599954$17(Audio599954 c, AudioItem audioItem) {
            super();
            audio = c;
            val$item = audioItem;
        }

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(3);
            Audio599954.dismissProgressDialog(audio);
            audio.trackInfoTitle = val$item.title;
            if (trackInfo != null) {
            	audio.trackInfoArtist = trackInfo.artist;
            	audio.trackInfoAlbum = trackInfo.album;
            	audio.trackInfoYear = trackInfo.year;
            } else {
            	audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = val$item.description;
            // The fields must be filled before this call, which builds the display from them.
            Audio599954.prepareTrackInfo(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
		}

    }
