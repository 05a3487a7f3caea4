package zenvilio.ozuna;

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

    @Override
    String managerPrefix()
    {
        return Audio600040_PlaylistManager.getActionPrefix();
    }

    @Override
    String playlistFileName()
    {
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
        return new int[]{ R.array.Audio600040_track_files, R.array.Audio600040_track_titles, R.array.Audio600040_track_descriptions, R.array.Audio600040_track_types };
    }

    @Override
    Callback.DownloadListener streamInfoListener(AudioItem item)
    {
        return new Audio600040$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoListener(AudioItem item)
    {
        return new Audio600040$17(this, item);
    }

    @Override
    Runnable trackInfoFailure(AudioItem item)
    {
        return new Audio600040$18(this, item);
    }

    @Override
    Runnable noTrackInfo()
    {
        return new Audio600040$19(this);
    }
}
