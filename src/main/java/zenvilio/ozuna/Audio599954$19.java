package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599954$19 implements Runnable {
        final Audio599954 audio;

        Audio599954$19(Audio599954 c) {
            super();
            audio = c;
        }

		@Override
		public final void run() {
			audio.removeDialog(3);
            Toast.makeText(audio, 
            		R.string.unable_to_get_track_info, 
            		Toast.LENGTH_LONG).show();
		}

    }
