package com.mivorio.dev739462.app897220;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of a list: each row shows the track's title and description. The
 * row of the playlist's current track is marked (activated, on the theme's highlight color) and its title
 * carries a play or pause icon while the track plays or is paused. A click on a row plays it through
 * the screen; a long press opens the row's context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Told when a row is clicked.
     */
    public interface ItemClickListener {

        /**
         * @param position the playlist index of the clicked row
         */
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a row.
     */
    public interface ContextMenuListener {

        /**
         * @param menu the context menu to fill
         * @param position the playlist index of the row
         */
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /**
     * The views of one row.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;

        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;

    private final ItemClickListener itemClickListener;

    private final ContextMenuListener contextMenuListener;

    private final int rowLayoutId;

    /**
     * The background of the current track's row.
     */
    private final int highlightColor;

    private Playlist playlist;

    /**
     * @param context the screen's context
     * @param itemClickListener told when a row is clicked
     * @param contextMenuListener fills the rows' context menus
     * @param playlist the playlist to show, or null for an empty list
     * @param rowLayoutId the layout of a row
     */
    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        this.highlightColor = ThemeUtils.resolveColor(context, android.R.attr.colorControlHighlight);
    }

    /**
     * Shows another playlist.
     *
     * @param playlist the playlist to show, or null for an empty list
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @param position a playlist index
     * @return the track at that index, or null when there is none
     */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.get(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : null);
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
        if (holder.title != null) {
            int stateIcon = 0;
            if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
                stateIcon = android.R.drawable.ic_media_play;
            } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
                stateIcon = android.R.drawable.ic_media_pause;
            }
            holder.title.setCompoundDrawablesWithIntrinsicBounds(stateIcon, 0, 0, 0);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateRowContextMenu(menu, position);
            }
        });
    }
}
