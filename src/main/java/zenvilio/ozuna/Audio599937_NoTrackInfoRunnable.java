/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be fetched.
 */
package zenvilio.ozuna;

import android.widget.Toast;

final class Audio599937_NoTrackInfoRunnable implements Runnable {
    final Audio599937 audio;

    Audio599937_NoTrackInfoRunnable(Audio599937 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
