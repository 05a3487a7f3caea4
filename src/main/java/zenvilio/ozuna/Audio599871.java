package zenvilio.ozuna;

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
        return "Audio599871_playlist.json";
    }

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
        return new int[]{ R.array.Audio599871_track_files, R.array.Audio599871_track_titles, R.array.Audio599871_track_descriptions, R.array.Audio599871_track_types };
    }

    @Override
    Callback.DownloadListener streamInfoListener(AudioItem item)
    {
        return new Audio599871$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoListener(AudioItem item)
    {
        return new Audio599871$17(this, item);
    }

    @Override
    Runnable trackInfoFailure(AudioItem item)
    {
        return new Audio599871$18(this, item);
    }

    @Override
    Runnable noTrackInfo()
    {
        return new Audio599871$19(this);
    }
}
