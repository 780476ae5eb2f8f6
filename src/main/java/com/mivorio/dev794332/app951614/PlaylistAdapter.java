/*
 * Shows a playlist in a RecyclerView, one row per track with title and description, marking the
 * current track's row as activated and labelling it with the playlist's playback state. Rows are
 * bound straight from the playlist by index, and setPlaylist swaps the list and refreshes every
 * row. Taps and long presses pass the row's adapter position to the two listeners.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, built from the given row layout. The current track's row shows
 * the playlist's playback state. A tap goes to the ItemClickListener, a long press builds the
 * row's context menu through the ItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Gives null for a missing playlist or an out-of-range position, which onBindViewHolder
        // shows as empty text.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        // Rows are only bound while getItemCount is above zero, which needs a non-null playlist.
        if (playlist.isCurrentTrack(position)) {
            holder.stateView.setText(stateText(playlist.playbackState));
            holder.stateView.setVisibility(View.VISIBLE);
            holder.itemView.setActivated(true);
        } else {
            // Both branches set visibility and activation because a recycled row keeps the state
            // of the track it last showed.
            holder.stateView.setVisibility(View.GONE);
            holder.itemView.setActivated(false);
        }
    }

    /**
     * Maps Preparing, Playing and Paused to their strings; Stopped and any other value, null
     * included, show the stopped text.
     */
    private static int stateText(AudioService.PlaybackState state) {
        if (state == AudioService.PlaybackState.Preparing) {
            return R.string.state_preparing;
        } else if (state == AudioService.PlaybackState.Playing) {
            return R.string.state_playing;
        } else if (state == AudioService.PlaybackState.Paused) {
            return R.string.state_paused;
        }
        return R.string.state_stopped;
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        RowHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            stateView = (TextView) row.findViewById(R.id.row_state);
            // The row itself takes taps and long presses, so the whole row is the touch target.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position as a tap, so the listener decides which track the menu acts
            // on.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
