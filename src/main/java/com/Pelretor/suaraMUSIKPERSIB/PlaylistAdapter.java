/*
 * Binds a Playlist to RecyclerView rows. Row count and contents come straight from the playlist's
 * size and items, and the row at the playlist's current index is drawn activated. Each row holder
 * forwards taps and context-menu requests to the two listeners with its current adapter position,
 * leaving it to the screen to decide what each does. A null playlist shows an empty list.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, each showing its track's title and description, the current
 * track's row activated. A tap and a long press go to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Hears a tap on a row.
     */
    public interface ItemClickListener {
        /** The row's adapter position; negative for a row no longer in the adapter. */
        void onItemClick(int position);
    }

    /**
     * Builds the context menu of a long-pressed row.
     */
    public interface ContextMenuListener {
        /** Adds the row's entries to the menu; position is the row's adapter position. */
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist swaps it; every read here checks for null.
     */
    private Playlist playlist;

    /**
     * @param rowLayoutResId the row layout, holding TextViews title and description
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Shows another playlist, or none for null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated highlight to the new playlist's
        // current item.
        notifyDataSetChanged();
    }

    /**
     * The item of the row at the position, or null when there is no such item.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only
        // for its layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item clears the row's texts instead of leaving those of a recycled row.
        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(item == null ? null : item.description);
        // Set on every bind, true or false, because a recycled view may still carry another row's
        // highlight. When the current index changes, the rows must be rebound to move the
        // highlight.
        holder.itemView.setActivated(playlist != null && playlist.getCurrentIndex() == position);
    }

    /**
     * One row's views; it hands the row's tap and long press on with the row's position.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Looked up once per holder and kept, so binding does no view search.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or the data reloaded, so the listener must handle a negative position.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Passes the same adapter position as a tap, with the same negative case, and the
            // listener alone fills the menu.
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
