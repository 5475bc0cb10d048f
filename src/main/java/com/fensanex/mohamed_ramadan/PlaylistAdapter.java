/*
 * Binds each playlist track to a row inflated from the layout id passed in. Each bind and each
 * menu looks up the track's record in the cache map the cache service keeps under
 * "audio_cache.dat". TrackHolder passes clicks and context-menu requests back with the row's
 * adapter position. The adapter adds its own menu entries first, then the screen's listener adds
 * its entries. The playlist may be null, which shows an empty list, and setPlaylist redraws every
 * row.
 */
package com.fensanex.mohamed_ramadan;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen: each track's title and description, the current track marked, and
 * the state of its cache record. A click selects the track; a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Called last when a row's menu is built, so the screen's entries follow the adapter's own.
     */
    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    /** The label of each CacheItem.CacheState, by ordinal; 0 shows none. */
    private static final int[] STATE_LABELS = {
            0, 0, R.string.status_queued, R.string.status_downloading, R.string.status_downloaded,
            R.string.status_cancelled, R.string.status_error, R.string.status_playing,
            R.string.status_streaming, R.string.status_paused, R.string.status_stopped
    };

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Inflated once per holder; the layout must contain row_title, row_description and row_state.
     */
    private final int rowLayoutId;
    /**
     * May be null; getItem then returns null and getItemCount 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * Looks up the cache map on every call; when the service has none, CacheItem.empty() is
     * returned so binding and the menu need no null check.
     */
    private static CacheItem cacheRecord(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem record = cacheRecord(item);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Builds a comma-joined status: a downloaded record whose state is at ordinal 7 reads the
        // downloaded label, ", ", then the status_playing label. The extra downloaded label is
        // skipped when the state itself is DOWNLOADED, so it never shows twice.
        String state = "";
        if (record.downloaded && record.state != CacheItem.CacheState.DOWNLOADED) {
            state = context.getString(R.string.status_downloaded);
        }
        // STATE_LABELS needs one entry per CacheState constant, in declaration order, or this
        // index throws.
        int label = STATE_LABELS[record.state.ordinal()];
        if (label != 0) {
            state += (state.length() > 0 ? ", " : "") + context.getString(label);
        }
        holder.state.setText(state);
        // An empty status is hidden with GONE so the row takes no space for it.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        if (playlist.isCurrentIndex(position)) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.current_row));
        } else {
            // Recycled holders may still carry the highlight from another row, so the background
            // is cleared explicitly.
            holder.itemView.setBackgroundResource(0);
        }
    }

    /**
     * The entries that apply to the row (groups 11 to 19, the track index as item id), then those
     * the screen adds.
     */
    private void onCreateRowMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem record = cacheRecord(item);
        // Download entries are offered only for remote tracks that are not live streams; which
        // entries appear depends on the cache state: cancel while queued or downloading, delete
        // once downloaded, else both download choices.
        if (item.isRemote() && !item.type.isLiveStream()) {
            if (record.state == CacheItem.CacheState.QUEUED || record.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (record.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Only the current track uses the playlist's playback state; every other row is treated as
        // Stopped and gets Play.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.state : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (state == AudioService.PlaybackState.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Play-from-start also appears for a stopped track when its cached progress is above 0; a
        // non-current track with no progress gets only Play.
        if (state != AudioService.PlaybackState.Stopped || record.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        menuListener.onCreateTrackMenu(menu, position);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending;
            // it is passed on unchecked.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            onCreateRowMenu(menu, getAdapterPosition());
        }
    }
}
