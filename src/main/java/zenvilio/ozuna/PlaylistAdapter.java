/*
 * Binds a RecyclerView to a Playlist that setPlaylist can swap at any time, with a null playlist
 * showing no rows. Each row's text and activated look come from the track at its position and from
 * whether that position is the playlist's current index. The click and context-menu listeners are
 * attached once per holder in onCreateViewHolder and read the holder's adapter position only when
 * the event fires, so a recycled row reports the track it shows now.
 */
package zenvilio.ozuna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and, on the current track, the playback
 * state. A tap goes to the ItemClickListener; a long press opens the row's context menu, built by
 * the ContextMenuListener, with the play and download entries (groups 11 to 19) after it.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	interface ItemClickListener
	{
		void onTrackSelected(int position);
	}

	interface ContextMenuListener
	{
		void onTrackContextMenu(ContextMenu menu, int index);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView state;

		RowHolder(View row)
		{
			super(row);
			// The inflated row layout must hold views with the ids row_title and row_state, or
			// binding fails on a null view.
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; while it is null, getItemCount is 0 and getItem
	 * returns null.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list is refreshed because the new playlist can differ from the old one in size
		// and order.
		notifyDataSetChanged();
	}

	AudioItem getItem(int position)
	{
		return playlist != null ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position can be RecyclerView.NO_POSITION (-1) while the adapter is updating,
				// and it reaches the listener unchanged.
				clickListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				int index = holder.getAdapterPosition();
				// The screen's own entries are added before the player entries, so they come first
				// in the menu.
				contextMenuListener.onTrackContextMenu(menu, index);
				addPlayerEntries(menu, index);
			}
		});
		return holder;
	}

	/**
	 * The row's play entries, and for a remote track that is not live its download entries.
	 */
	private void addPlayerEntries(ContextMenu menu, int index)
	{
		// getItem returns null for an index outside the playlist, such as -1, and the menu then
		// gets no player entries.
		AudioItem item = getItem(index);
		if (item == null)
			return;
		// The group id names the action and the item id carries the row index, so one MenuItem
		// tells the handler both what to do and to which track.
		menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
		menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
		menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
		menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
		// A local track or a live remote stream gets only the four play entries; a remote track
		// that is not live gets eight.
		if (item.isRemote() && !item.streamInfo.isLive())
		{
			menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// An empty title falls back to the URL; the title must not be null.
		holder.title.setText(item.title.length() > 0 ? item.title : item.url);
		// isCurrentIndex is false while no track is current (-1), so then no row shows a state.
		boolean current = playlist.isCurrentIndex(position);
		holder.state.setText(current ? playlist.playbackState.name() : "");
		holder.itemView.setActivated(current);
	}
}
