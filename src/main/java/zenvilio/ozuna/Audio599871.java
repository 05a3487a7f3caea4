/*
 * Supplies the hooks AudioPlaylistActivity asks of one playlist screen and builds its track-info
 * helpers, each bound to this screen and, except the no-info one, one AudioItem. The success and
 * failure helpers remove dialog 3 and end the request. They then write the trackInfo* fields
 * directly, reset the scroll, set showingTrackInfo and show dialog 2. The no-info helper only
 * removes dialog 3 and shows a toast.
 */
package zenvilio.ozuna;

import android.widget.Toast;

/**
 * The Evening Tones screen: its list, loaded or expanded and saved by Audio599871_PlaylistManager, played
 * by AudioService.
 */
public class Audio599871 extends AudioPlaylistActivity
{
    @Override
    Class<?> managerClass()
    {
        return Audio599871_PlaylistManager.class;
    }

    @Override
    String managerPrefix()
    {
        return Audio599871_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFileName()
    {
        // This file name is not used by any of the other screens.
        return "Audio599871_playlist.json";
    }

    /**
     * Reads through the manager's cached-playlist getter, and setManagerPlaylist writes through
     * the matching setter.
     */
    @Override
    Playlist managerPlaylist()
    {
        return Audio599871_PlaylistManager.getCachedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio599871_PlaylistManager.setCachedPlaylist(playlist);
    }

    @Override
    int titleRes()
    {
        return R.string.Audio599871_activity_title;
    }

    @Override
    int rowLayoutRes()
    {
        return R.layout.audio_list_row_audio599871;
    }

    @Override
    int[] trackArraysRes()
    {
        // Each call builds a new array of four ids in a fixed order: files, titles, descriptions,
        // types.
        return new int[]{ R.array.Audio599871_track_files, R.array.Audio599871_track_titles, R.array.Audio599871_track_descriptions, R.array.Audio599871_track_types };
    }

    @Override
    Callback.DownloadListener streamInfoListener(AudioItem item)
    {
        return new StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback trackInfoListener(AudioItem item)
    {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable trackInfoFailure(AudioItem item)
    {
        return new TrackInfoFailureRunnable(this, item);
    }

    @Override
    Runnable noTrackInfo()
    {
        return new NoTrackInfoRunnable(this);
    }

    /**
     * Download listener bound to one AudioItem. Stream info shows that item's track info, and the
     * stream's URL is kept only for the error codes below.
     */
    static final class StreamInfoListener implements Callback.DownloadListener {
        final Audio599871 activity;
        final AudioItem item;

        StreamInfoListener(Audio599871 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(StreamStats streamInfo) {
            activity.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 record the URL on the activity; any other code is ignored.
            switch (code) {
                case -3:
                case -1:
                    activity.lastBadHtml = url;
                    // fall through
                default:
            }
        }
    }

    /**
     * The title always comes from the item. Artist, album and year come from TrackInfo when it is
     * non-null and are "" when it is null.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio599871 activity;
        final AudioItem item;

        TrackInfoListener(Audio599871 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the request finished before any field is written, the same
            // order as in the failure runnable.
            activity.removeDialog(3);
            activity.finishTrackInfoRequest();

            activity.trackInfoTitle = item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            }
            else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Neither path gets stream text, so trackInfoShoutcast is cleared. The description is
            // the item's own, not its URL.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            // Runs after every trackInfo* field holds its new value and before the flag and dialog
            // change.
            activity.resetTrackInfoScroll();

            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Follows TrackInfoListener step for step, but only the title and description get values and
     * the other fields become "".
     */
    static final class TrackInfoFailureRunnable implements Runnable {
        final Audio599871 activity;
        final AudioItem item;

        TrackInfoFailureRunnable(Audio599871 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.finishTrackInfoRequest();


            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;

            activity.resetTrackInfoScroll();

            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Only removes dialog 3 and shows a long toast. The request is not finished here and no field
     * or flag changes.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio599871 activity;

        NoTrackInfoRunnable(Audio599871 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
