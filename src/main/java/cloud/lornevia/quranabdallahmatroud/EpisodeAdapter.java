/*
 * Binds each Playlist item to a row of three text views: a bold title marks the playlist's current
 * index, and the date and status views are hidden when empty. setPlaylist and setAudioCache swap
 * the data and redraw every row. onBindViewHolder reads the item and the cache on each bind, so
 * rows show the latest state after any notify. Taps and long presses go to the two listeners with
 * the position the row had when it was bound.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * One row per playlist item: title (bold for the current track), date, and the cache status label
 * and saved progress. A tap opens the episode; a long press builds its context menu.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    public interface EpisodeClickListener {
        void openEpisode(int trackIndex);
    }

    public interface EpisodeSourceListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex);
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView dateView;
        final TextView statusView;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.episode_title);
            dateView = itemView.findViewById(R.id.episode_date);
            statusView = itemView.findViewById(R.id.episode_status);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeSourceListener sourceListener;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;
    private AudioCacheControl audioCache;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, EpisodeSourceListener sourceListener,
                          Playlist playlist, AudioCacheControl audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.sourceListener = sourceListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since any item, count or current index may differ.
        notifyDataSetChanged();
    }

    /**
     * A null cache shows the rows without status or progress.
     */
    public void setAudioCache(AudioCacheControl audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * The item at the position, null when there is none.
     */
    public AudioItem getItem(int position) {
        // Out-of-range positions also give null, through Playlist.getItem.
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_row, parent, false);
        return new EpisodeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, final int position) {
        // A position with no item leaves the recycled row showing its previous contents.
        final AudioItem audioItem = getItem(position);
        if (audioItem == null) {
            return;
        }

        holder.titleView.setText(audioItem.title);
        // playlist is not null here, because getItem returned an item.
        holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);

        setOptionalText(holder.dateView, formatDate(audioItem.date));
        // Read from the cache on every bind, so calling notifyDataSetChanged after a download
        // update refreshes the label and progress.
        setOptionalText(holder.statusView, formatStatus(audioItem.uri));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time, not the holder's current position.
                clickListener.openEpisode(position);
            }
        });
        // The view's own listener builds the menu; the window hands its item clicks to the
        // activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                sourceListener.onCreateEpisodeContextMenu(menu, position);
            }
        });
    }

    /**
     * The date relative to now (as the episode screen shows it), or the raw text when it can't be
     * parsed; "" when there is none.
     */
    private static String formatDate(String date) {
        // Null and empty dates both give "", which hides the date view.
        if (date == null || date.length() == 0) {
            return "";
        }

        final Date trackDate = DateParser.parse(date);
        if (trackDate == null) {
            // Unparseable text is shown as it is rather than dropped.
            return date;
        }

        // Time relative to the current clock, in abbreviated form with a resolution of one minute.
        return DateUtils.getRelativeTimeSpanString(trackDate.getTime(), new Date().getTime(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }

    /**
     * The cache status label and the saved progress (when above 0), joined by " · "; "" without a
     * cache.
     */
    private String formatStatus(String uri) {
        if (audioCache == null || uri == null) {
            return "";
        }

        final CacheItem.CacheStatus status = audioCache.getStatus(uri);
        // A status without a label, or a null label, counts as no label.
        String text = (status != null ? status.getLabel(context) : "");
        if (text == null) {
            text = "";
        }

        final int progress = audioCache.getProgress(uri);
        if (progress > 0) {
            // Example: an empty label with progress above 0 shows the formatted time alone,
            // without the " · " separator.
            text = (text.length() > 0 ? text + " · " : "") + TimeFormatter.formatTime(progress);
        }

        return text;
    }

    /**
     * Shows the text, or hides the view when the text is empty.
     */
    private static void setOptionalText(TextView view, String text) {
        view.setText(text);
        // GONE also frees the view's space, so an empty date or status does not leave a blank
        // line.
        view.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
