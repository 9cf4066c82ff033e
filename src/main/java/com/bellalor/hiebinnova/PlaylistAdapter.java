/*
 * Shows a Playlist in a RecyclerView, one row per track. onCreateViewHolder inflates a row whose
 * TrackHolder passes taps and long presses to the two listeners with the row's adapter position.
 * onBindViewHolder fills the row from the playlist's item at that position, and only the row the
 * playlist reports as current shows the player state. setPlaylist swaps the list and redraws every
 * row.
 */
package com.bellalor.hiebinnova;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: title and description, and the player state on the current track. A tap plays
 * the track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
  public interface OnTrackClickListener
  {
    void onTrackClick(int index);
  }

  public interface OnTrackContextMenuListener
  {
    void onCreateTrackContextMenu(ContextMenu menu, int index);
  }

  /**
   * May be null; getItemCount then gives 0, so onBindViewHolder is never asked for a row.
   */
  Playlist playlist;
  private final Context context;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener contextMenuListener;

  public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
  {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // Without this the RecyclerView keeps the row count and contents of the old playlist.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount()
  {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // The row is inflated against parent to get its layout params, but not attached; RecyclerView
    // attaches it itself.
    return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackHolder holder, int position)
  {
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    holder.description.setVisibility((item.description != null) && (item.description.length() > 0) ? View.VISIBLE : View.GONE);
    if (playlist.isCurrent(position))
    {
      // The state's ordinal indexes player_state_names, so that array needs one entry per state,
      // in the enum's order.
      holder.state.setText(context.getResources().getStringArray(R.array.player_state_names)[playlist.playerState.ordinal()]);
      holder.state.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.state.setVisibility(View.GONE);
    }
  }

  class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
  {
    final TextView title;
    final TextView description;
    final TextView state;

    TrackHolder(View view)
    {
      super(view);
      title = view.findViewById(R.id.item_title);
      description = view.findViewById(R.id.item_description);
      state = view.findViewById(R.id.item_state);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view)
    {
      // getAdapterPosition gives the row's position now, which may differ from the one it was
      // bound at, or RecyclerView.NO_POSITION (-1) while the row is being removed.
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
      contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
