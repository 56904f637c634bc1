/*
 * Binds a Playlist to RecyclerView rows and sends row taps and long presses back to the screen
 * through two listener interfaces. Each bind looks the track up through getItem and its cache
 * state through the shared audio cache, so a row shows the cache state read when it was last
 * bound; setPlaylist rebinds every row. The context menu is built in two steps: the screen's
 * listener adds its items, then addCacheItems appends actions chosen from the track's current
 * cache state, each with the row position as its item id.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a player screen's track list: each track's title, its description when it has one
 * and its offline cache state, with the playlist's current track marked. A tap plays a track; a
 * long press opens its context menu, which the screen fills and to which the adapter adds the
 * cache actions for a cacheable track. Menu item ids are row positions.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private final int currentRowColor;
    /**
     * May be null; getItemCount then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, OnItemClickListener clickListener,
                     OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // Resolved once at construction and used to mark the current track's row.
        currentRowColor = ContextCompat.getColor(context, R.color.row_current);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, null for a position the playlist does not hold. */
    AudioItem getItem(int position) {
        // The position is checked with playlist.isValid before getItem is asked for it.
        return playlist != null && playlist.isValid(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(rowLayoutRes, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A position the playlist does not hold leaves the holder's views as they were last bound.
        if (item == null) {
            return;
        }
        holder.titleText.setText(item.title);
        // Null and empty descriptions are both hidden with GONE, so the row collapses rather than
        // leaving a blank line.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.descriptionText.setText(hasDescription ? item.description : "");
        holder.descriptionText.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        CacheItem cacheItem = getCacheItem(item);
        // The state's enum name is shown as is, e.g. DOWNLOADING; a NONE state or no cache entry
        // hides the text.
        boolean hasCacheState = cacheItem != null && cacheItem.state != CacheItem.CacheState.NONE;
        holder.cacheStateText.setText(hasCacheState ? cacheItem.state.name() : "");
        holder.cacheStateText.setVisibility(hasCacheState ? View.VISIBLE : View.GONE);
        // playlist is non-null here because getItem returned a track.
        holder.itemView.setBackgroundColor(position == playlist.getIndex()
                ? currentRowColor
                : Color.TRANSPARENT);
    }

    /**
     * Null when the cache named by CACHE_FILENAME is not available; otherwise whatever that cache
     * holds for the track's uri.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CacheSettings.CACHE_FILENAME);
        return cache != null ? cache.get(item.uri) : null;
    }

    /** Adds the cache actions (groups 11 to 19, which the screens handle) for a cacheable track. */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable()) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        CacheItem.CacheState state = cacheItem != null ? cacheItem.state : CacheItem.CacheState.NONE;
        // Branches are tried in order, so a pinned track that is playing or paused still gets the
        // playback actions; play and delete-download appear only for a pinned track in no other
        // listed state, and the two download actions for everything else, including a track with
        // no cache entry.
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        } else if (state == CacheItem.CacheState.PAUSED) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem != null && cacheItem.pinned) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
    }

    /**
     * An inner class so its listeners can reach the adapter's listeners and addCacheItems.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView descriptionText;
        final TextView cacheStateText;

        TrackViewHolder(View row) {
            super(row);
            titleText = (TextView) row.findViewById(R.id.title_text);
            descriptionText = (TextView) row.findViewById(R.id.description_text);
            cacheStateText = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, not bind time, so it follows moves made
                    // since the row was bound.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            // A long press shows the row's context menu through the window, so a chosen item
            // reaches the activity's onContextItemSelected.
            row.setLongClickable(true);
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // Read when the menu is built; the screen's items are added first, so the
                    // cache actions follow them.
                    int position = getAdapterPosition();
                    contextMenuListener.onCreateContextMenu(menu, position);
                    addCacheItems(menu, position);
                }
            });
        }
    }
}
