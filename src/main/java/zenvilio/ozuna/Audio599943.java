package zenvilio.ozuna;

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

    @Override
    String managerPrefix()
    {
        return Audio599943_PlaylistManager.getNamespace();
    }

    @Override
    String playlistFileName()
    {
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
        return new int[]{ R.array.Audio599943_track_files, R.array.Audio599943_track_titles, R.array.Audio599943_track_descriptions, R.array.Audio599943_track_types };
    }

    @Override
    Callback.DownloadListener streamInfoListener(AudioItem item)
    {
        return new Audio599943$16(this, item);
    }

    @Override
    TrackInfoCallback trackInfoListener(AudioItem item)
    {
        return new Audio599943$17(this, item);
    }

    @Override
    Runnable trackInfoFailure(AudioItem item)
    {
        return new Audio599943$18(this, item);
    }

    @Override
    Runnable noTrackInfo()
    {
        return new Audio599943$19(this);
    }
}
