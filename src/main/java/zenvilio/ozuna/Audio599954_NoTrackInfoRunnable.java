/*
 * Reports a failed track-info lookup by closing dialog 3 and showing a long toast; no info dialog
 * opens.
 */
package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599954_NoTrackInfoRunnable implements Runnable {
        final Audio599954 audio;

        Audio599954_NoTrackInfoRunnable(Audio599954 audio) {
            super();
            this.audio = audio;
        }

		@Override
		public final void run() {
			audio.removeDialog(3);
            Toast.makeText(audio, 
            		R.string.unable_to_get_track_info, 
            		Toast.LENGTH_LONG).show();
		}

    }
