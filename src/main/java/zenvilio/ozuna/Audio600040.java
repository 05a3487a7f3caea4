/*
 * Supplies the hooks AudioPlaylistActivity asks of one playlist screen and builds four helpers
 * that answer track-info requests. Three of the helpers hold this screen as outer together with
 * one AudioItem. The success and failure helpers remove dialog 3, finish the request, fill the
 * trackInfo* fields, reset the scroll, set showingTrackInfo and show dialog 2. The no-info helper
 * only removes dialog 3 and shows a toast.
 */
package zenvilio.ozuna;

import android.widget.Toast;

/**
 * The Tour Tones screen: its list, loaded or expanded and saved by Audio600040_PlaylistManager, played
 * by AudioService.
 */
public class Audio600040 extends AudioPlaylistActivity
{
    @Override
    Class<?> managerClass()
    {
        return Audio600040_PlaylistManager.class;
    }

    /**
     * The three manager hooks use Audio600040_PlaylistManager's action prefix and current-playlist
     * getter and setter.
     */
    @Override
    String managerPrefix()
    {
        return Audio600040_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFileName()
    {
        // This file name is not used by any of the other screens.
        return "Audio600040_playlist.json";
    }

    @Override
    Playlist managerPlaylist()
    {
        return Audio600040_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio600040_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int titleRes()
    {
        return R.string.Audio600040_activity_title;
    }

    @Override
    int rowLayoutRes()
    {
        return R.layout.audio_list_row_audio600040;
    }

    @Override
    int[] trackArraysRes()
    {
        // Each call builds a new array of four ids in a fixed order: files, titles, descriptions,
        // types.
        return new int[]{ R.array.Audio600040_track_files, R.array.Audio600040_track_titles, R.array.Audio600040_track_descriptions, R.array.Audio600040_track_types };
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
     * Each listener keeps its item, so stats arriving later go to showTrackInfo for the track that
     * asked for them.
     */
    static final class StreamInfoListener implements Callback.DownloadListener {

        final Audio600040 outer;
        final AudioItem item;

        StreamInfoListener(Audio600040 outer, AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onShoutcastInfo(StreamStats shoutcastInfo) {
            outer.showTrackInfo(item, shoutcastInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Keeps the URL only for result codes -3 and -1; any other code leaves lastBadHtml
            // unchanged.
            switch (code) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
            }
        }

    }

    /**
     * Fill in track info dialog and show it.
     */
    static final class TrackInfoListener implements TrackInfoCallback {

        final Audio600040 outer;
        final AudioItem item;

        TrackInfoListener(Audio600040 outer, AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the request finished before any field is written.
            outer.removeDialog(3);
            outer.finishTrackInfoRequest();
            outer.trackInfoTitle = item.title;
            // With a null TrackInfo, artist, album and year become "". The title comes from the
            // item either way.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Stream text is always cleared here, and the description is the item's own text
            // rather than its URL.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            // The flag is set only after every field and the scroll are updated, and dialog 2 is
            // shown last.
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    }

    /**
     * Fill in track info dialog and show it.
     */
    static final class TrackInfoFailureRunnable implements Runnable {

        final Audio600040 outer;
        final AudioItem item;

        TrackInfoFailureRunnable(Audio600040 outer, AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Takes the same order as the success path, but artist, album, year and stream text
            // are all "".
            outer.removeDialog(3);
            outer.finishTrackInfoRequest();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    }

    /**
     * Removes only dialog 3 and shows a long toast. It calls no finishTrackInfoRequest and changes
     * no field or flag.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        final Audio600040 outer;

        NoTrackInfoRunnable(Audio600040 outer) {
            super();
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
