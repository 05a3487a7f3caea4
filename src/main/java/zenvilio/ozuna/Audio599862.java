package zenvilio.ozuna;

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

    void updateTrackInfo()
    {
        trackInfoTitle = infoTrackTitle.length() > 0 ? infoItemTitle + "\n\n" + infoTrackTitle : infoItemTitle;
        trackInfoArtist = infoTrackArtist;
        trackInfoAlbum = infoTrackAlbum;
        trackInfoYear = "";
        trackInfoShoutcast = infoTrackExtra;
        trackInfoDescription = infoItemUrl;
        updateTrackInfoView();
    }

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
        return new int[]{ R.array.Audio599862_track_files, R.array.Audio599862_track_titles, R.array.Audio599862_track_descriptions, R.array.Audio599862_track_types };
    }

    @Override
    Callback.DownloadListener streamInfoListener(AudioItem item)
    {
        return new Audio599862$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoListener(AudioItem item)
    {
        return new Audio599862$17(this, item);
    }

    @Override
    Runnable trackInfoFailure(AudioItem item)
    {
        return new Audio599862$18(this, item);
    }

    @Override
    Runnable noTrackInfo()
    {
        return new Audio599862$19(this);
    }
}
