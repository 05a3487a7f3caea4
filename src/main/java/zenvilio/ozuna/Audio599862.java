/*
 * Supplies the hooks AudioPlaylistActivity asks of one playlist screen and builds the helpers that
 * answer its track-info requests. Each helper holds this screen and, except the no-info one, one
 * AudioItem. On success or failure a helper removes dialog 3, ends the request, fills the info*
 * fields, turns them into the trackInfo* fields through updateTrackInfo, then sets
 * showingTrackInfo and shows dialog 2. With no track info only a toast appears.
 */
package zenvilio.ozuna;

import android.widget.Toast;

/**
 * The Morning Tones screen: its list, loaded or expanded and saved by Audio599862_PlaylistManager, played
 * by AudioService.
 */
public class Audio599862 extends AudioPlaylistActivity
{
    // Its track-info helpers fill these; updateTrackInfo shows them: the item's title with the
    // track's own title, and the item's URL in the place of the description.
    String infoItemTitle;
    String infoTrackTitle;
    String infoTrackArtist;
    String infoTrackAlbum;
    String infoTrackExtra;
    String infoItemUrl;

    /**
     * Callers set all six info* fields first, since infoTrackTitle.length() is read at once.
     * Example: item "Sunrise" with track "Dawn" gives the title "Sunrise\n\nDawn", and an empty
     * track title gives "Sunrise" alone. The year is always blank here.
     */
    void updateTrackInfo()
    {
        trackInfoTitle = infoTrackTitle.length() > 0 ? infoItemTitle + "\n\n" + infoTrackTitle : infoItemTitle;
        trackInfoArtist = infoTrackArtist;
        trackInfoAlbum = infoTrackAlbum;
        trackInfoYear = "";
        trackInfoShoutcast = infoTrackExtra;
        trackInfoDescription = infoItemUrl;
        resetTrackInfoScroll();
    }

    /**
     * The four manager hooks all answer from Audio599862_PlaylistManager, so this screen reads and
     * replaces only that manager's current playlist.
     */
    @Override
    Class<?> managerClass()
    {
        return Audio599862_PlaylistManager.class;
    }

    @Override
    String managerPrefix()
    {
        return Audio599862_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFileName()
    {
        // This file name is not used by any of the other screens.
        return "Audio599862_playlist.json";
    }

    @Override
    Playlist managerPlaylist()
    {
        return Audio599862_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audio599862_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int titleRes()
    {
        return R.string.Audio599862_activity_title;
    }

    @Override
    int rowLayoutRes()
    {
        return R.layout.audio_list_row_audio599862;
    }

    @Override
    int[] trackArraysRes()
    {
        // Each call builds a new array of four ids in a fixed order: files, titles, descriptions,
        // types.
        return new int[]{ R.array.Audio599862_track_files, R.array.Audio599862_track_titles, R.array.Audio599862_track_descriptions, R.array.Audio599862_track_types };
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
     * Sends a stream's stats for its own item to showTrackInfo, so a late reply still describes
     * the track it was asked about.
     */
    static final class StreamInfoListener implements Callback.DownloadListener
    {
        final Audio599862 activity;
        final AudioItem audioItem;

        StreamInfoListener(final Audio599862 activity, final AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onShoutcastInfo(StreamStats info)
        {
            activity.showTrackInfo(audioItem, info);
        }

        /**
         * Other codes are ignored, leaving any earlier lastBadHtml in place.
         */
        @Override
        public final void onError(String url, int code)
        {
            // Only these codes keep the URL.
            switch (code)
            {
                case -3:
                    activity.lastBadHtml = url;
                    break;

                case -1:
                    activity.lastBadHtml = url;
                    break;
            }
        }
    }

    /**
     * On success the item title always comes from the AudioItem, not from TrackInfo.
     */
    static final class TrackInfoListener implements TrackInfoCallback
    {
        final Audio599862 activity;
        final AudioItem audioItem;

        TrackInfoListener(final Audio599862 activity, final AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            activity.removeDialog(3);
            activity.finishTrackInfoRequest();

            activity.infoItemTitle = audioItem.title;

            // A null TrackInfo gives three empty strings, so updateTrackInfo's length check finds
            // "" and shows the item title alone.
            if (info != null)
            {
                activity.infoTrackTitle = info.title;
                activity.infoTrackArtist = info.artist;
                activity.infoTrackAlbum = info.album;
            }
            else
            {
                activity.infoTrackTitle = "";
                activity.infoTrackArtist = "";
                activity.infoTrackAlbum = "";
            }
            activity.infoTrackExtra = "";
            activity.infoItemUrl = audioItem.url;

            activity.updateTrackInfo();

            // The flag is set only after updateTrackInfo, and dialog 2 is shown only after the
            // flag.
            activity.showingTrackInfo = true;

            activity.showDialog(2);
        }
    }

    /**
     * Takes the same steps as TrackInfoListener but blanks every track field, so the title is just
     * the item's.
     */
    static final class TrackInfoFailureRunnable implements Runnable
    {
        final Audio599862 activity;
        final AudioItem audioItem;

        TrackInfoFailureRunnable(final Audio599862 activity, final AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.finishTrackInfoRequest();

            activity.infoItemTitle = audioItem.title;
            activity.infoTrackTitle = "";
            activity.infoTrackArtist = "";
            activity.infoTrackAlbum = "";
            activity.infoTrackExtra = "";
            activity.infoItemUrl = audioItem.url;

            activity.updateTrackInfo();

            activity.showingTrackInfo = true;

            activity.showDialog(2);
        }
    }

    /**
     * Removes only dialog 3 and shows a long toast. It does not call finishTrackInfoRequest or
     * change any field.
     */
    static final class NoTrackInfoRunnable implements Runnable
    {
        final Audio599862 activity;

        NoTrackInfoRunnable(final Audio599862 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
