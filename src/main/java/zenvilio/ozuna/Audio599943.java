/*
 * Supplies the hooks AudioPlaylistActivity asks of one playlist screen, taking the prefix from
 * Audio599943_PlaylistManager.getNamespace. It also builds the helpers that answer a track-info
 * request for one AudioItem. Success and failure both remove dialog 3, finish the request, write
 * the trackInfo* fields straight from the item and TrackInfo, reset the scroll, raise
 * showingTrackInfo and show dialog 2. Without track info, a toast is shown instead.
 */
package zenvilio.ozuna;

import android.widget.Toast;

/**
 * The Studio Tones screen: its list, loaded or expanded and saved by Audio599943_PlaylistManager, played
 * by AudioService.
 */
public class Audio599943 extends AudioPlaylistActivity
{
    @Override
    Class<?> managerClass()
    {
        return Audio599943_PlaylistManager.class;
    }

    /**
     * This prefix comes from getNamespace, while the other manager hooks use getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    @Override
    String managerPrefix()
    {
        return Audio599943_PlaylistManager.getNamespace();
    }

    @Override
    String playlistFileName()
    {
        // This file name is not used by any of the other screens.
        return "Audio599943_playlist.json";
    }

    @Override
    Playlist managerPlaylist()
    {
        return Audio599943_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio599943_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int titleRes()
    {
        return R.string.Audio599943_activity_title;
    }

    @Override
    int rowLayoutRes()
    {
        return R.layout.audio_list_row_audio599943;
    }

    @Override
    int[] trackArraysRes()
    {
        // Each call builds a new array of four ids in a fixed order: files, titles, descriptions,
        // types.
        return new int[]{ R.array.Audio599943_track_files, R.array.Audio599943_track_titles, R.array.Audio599943_track_descriptions, R.array.Audio599943_track_types };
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
     * Holds one item so that stats arriving later are shown against the track that asked for them.
     */
    static final class StreamInfoListener implements Callback.DownloadListener {
        final Audio599943 activity;
        final AudioItem item;

        StreamInfoListener(Audio599943 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(StreamStats info) {
            this.activity.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only codes -3 and -1 record the URL as the last bad one. Every other code is ignored.
            switch (code) {
            case -3: 
            case -1: 
                this.activity.lastBadHtml = url;
            }
        }
    }

    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio599943 activity;
        final AudioItem item;

        TrackInfoListener(Audio599943 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 goes and the request ends before any field changes, as in the failure
            // runnable.
            this.activity.removeDialog(3);
            this.activity.finishTrackInfoRequest();
            this.activity.trackInfoTitle = this.item.title;
            // A null TrackInfo leaves artist, album and year as "". The title and description
            // always come from the item.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // No stream text comes through this path, so trackInfoShoutcast is cleared each time.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            // The flag is raised only after the fields and scroll are set, and dialog 2 is shown
            // last.
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Runs the success path's steps with every TrackInfo field blank, so the item's title and
     * description show alone.
     */
    static final class TrackInfoFailureRunnable implements Runnable {
        final Audio599943 activity;
        final AudioItem item;

        TrackInfoFailureRunnable(Audio599943 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.finishTrackInfoRequest();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Only removes dialog 3 and shows a long toast. It neither finishes the request nor touches
     * any field.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        final Audio599943 activity;

        NoTrackInfoRunnable(Audio599943 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
