package zenvilio.ozuna;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio599937$19 implements Runnable {
    final Audio599937 audio;

    Audio599937$19(Audio599937 audio2) {
        this.audio = audio2;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
