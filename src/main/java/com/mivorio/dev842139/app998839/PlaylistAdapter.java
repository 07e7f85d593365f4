/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist held, and a
 * null playlist gives an empty list. setPlaylist swaps it and forces a full rebind. Each RowHolder
 * finds its three views once, then passes taps and context-menu requests to the optional
 * listeners, along with the holder's adapter position.
 */
package com.mivorio.dev842139.app998839;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: title, description and, on the current track,
 * whether it plays. A tap and a long press go to the screen's listeners with the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a row; items carry the action as group id and the position as item id. */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Layout resource inflated for every row; it must contain row_title, row_description and
	 * row_state, or the casts in RowHolder fail.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Nothing says which rows changed, so every row is rebound, which refreshes both the count
		// and the play-state icon.
		notifyDataSetChanged();
	}

	/** The item at position, null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		// An empty or null title falls back to the item's uri.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE frees the description's space when there is no text.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// Rows are recycled, so both branches must set the icon: the current track shows ic_pause
		// when Paused and ic_play otherwise (not Stopped). Every other row hides it with
		// INVISIBLE, which keeps its space.
		if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
			holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
					? R.drawable.ic_pause : R.drawable.ic_play);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			if (clickListener != null) {
				// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being
				// removed or a layout is pending, so listeners must handle -1.
				clickListener.onItemClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			if (menuListener != null) {
				menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
