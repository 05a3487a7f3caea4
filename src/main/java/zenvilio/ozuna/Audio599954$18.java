package zenvilio.ozuna;

final class Audio599954$18 implements Runnable {
        final Audio599954 audio;
        final AudioItem val$item;

        Audio599954$18(Audio599954 c, AudioItem audioItem) {
            super();
            audio = c;
            val$item = audioItem;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);
            Audio599954.dismissProgressDialog(audio);
            audio.trackInfoTitle = val$item.title;
            audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = val$item.description;
            Audio599954.prepareTrackInfo(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }

    }
