package id.norlavan.jaipongoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist, in the playlist's current order: the title, the description
 * and, on the current track's row, the accent colour with a play or pause mark for the playlist's
 * state. A tap goes to the ItemClickListener; a long press opens the row's context menu, which
 * the ContextMenuListener fills, and the chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the tapped row's adapter position, which can be RecyclerView.NO_POSITION (-1) while the
     * adapter is being updated.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onPopulateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private final int accentColor;
    /**
     * Not final: setPlaylist swaps it and redraws every row.
     */
    private Playlist playlist;

    /**
     * The row layout holds the TextViews row_title and row_description and the ImageView
     * row_state. The playlist may be null, which shows no rows.
     */
    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        // Read once, so the accent stays the same for the adapter's lifetime.
        accentColor = AppColors.getAccentColor(context);
    }

    /**
     * Shows another playlist, or the same one after it changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the order, the current track or its state may all have
        // changed.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null for a position outside the playlist.
     */
    public Object getItem(int position) {
        // A position of -1 or past the end gives null rather than an exception.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // false: RecyclerView attaches the row itself; the parent only supplies the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        String title = item != null ? item.title : null;
        if (title == null || title.length() == 0) {
            // An untitled track shows its uri, or the no-title text when the uri is empty too.
            title = item != null && item.uri != null && item.uri.length() > 0
                ? item.uri : context.getString(R.string.track_has_no_title);
        }
        holder.title.setText(title);

        String description = item != null ? item.description : null;
        // The layout may leave out row_description or row_state; findViewById then gave null and
        // that part is skipped.
        if (holder.description != null) {
            holder.description.setText(description);
            // GONE collapses the line, so a row without a description is shorter.
            holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
        }

        // The current track stays marked while stopped; Preparing counts as playing.
        boolean current = playlist.isCurrentIndex(position);
        // Both branches set a colour, because a recycled holder may still carry the accent from
        // its last row.
        if (current) {
            holder.title.setTextColor(accentColor);
        } else {
            holder.title.setTextColor(holder.titleColors);
        }
        if (holder.state != null) {
            // 0 means no mark: every row but the current one, and every state other than the three
            // below.
            int mark = 0;
            if (current && playlist.state != null) {
                switch (playlist.state) {
                    case Playing:
                    case Preparing:
                        mark = android.R.drawable.ic_media_play;
                        break;
                    case Paused:
                        mark = android.R.drawable.ic_media_pause;
                        break;
                    default:
                        break;
                }
            }
            if (mark != 0) {
                holder.state.setImageResource(mark);
                // SRC_IN paints the icon's shape in the accent colour.
                holder.state.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                holder.state.setImageDrawable(null);
                // INVISIBLE keeps the mark's space, so titles stay aligned whether a row is marked
                // or not.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;
        /** The title's own colours, for rows that are not current. */
        final ColorStateList titleColors;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            // Read before any bind sets the accent; once a row has been current, this would return
            // the accent.
            titleColors = title.getTextColors();
            row.setOnClickListener(this);
            // Also makes the row long-clickable.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // The position is read at tap time, so it follows moves made since the row was
                // bound.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onPopulateItemMenu(menu, getAdapterPosition());
            }
        }
    }
}
