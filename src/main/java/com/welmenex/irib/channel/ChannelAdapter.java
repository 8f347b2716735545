/*
 * Binds a list of Channel objects to card views in a RecyclerView and reports taps back to the
 * owner by adapter position. The adapter keeps the list, a Context for Glide and an
 * OnChannelClickListener. onCreateViewHolder hands that listener to each ChannelViewHolder, which
 * registers itself as its card's click handler. onBindViewHolder then fills the name, background
 * color, logo and picture from the channel at the bound position.
 */
package com.welmenex.irib.channel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.channel.model.Channel;

import java.util.List;

/**
 * Provides views to the List/RecyclerView.
 */
public final class ChannelAdapter extends RecyclerView.Adapter {

    /**
     * Channels list.
     */
    private List<Channel> channels;

    private Context context;
    private OnChannelClickListener clickListener;

    /**
     * Initialize dataset and click listener.
     *
     * @param channels list of Channels
     */
    public ChannelAdapter(Context context, List<Channel> channels,
                          OnChannelClickListener clickListener) {
        this.context = context;
        this.channels = channels;
        this.clickListener = clickListener;
    }

    /**
     * Returns the size of your dataset.
     */
    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no items instead of failing.
        if (channels != null) {
            return channels.size();
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Create a new view.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channels_card_item, viewGroup, false);

        return new ChannelViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Get channel
        ChannelViewHolder holder = (ChannelViewHolder) viewHolder;
        // The list is the caller's own reference, read by index, so the channel shown is whatever
        // the list holds at bind time.
        Channel channel = channels.get(i);
        // Set channel name
        holder.nameView.setText(channel.name);
        // Set channel color
        holder.imageView.setBackgroundColor(channel.color);
        // Set channel logo
        Glide.with(context).load(channel.icon).into(holder.logoView);
        // Set channel image
        String imageUrl = channel.image + (channel.isStatic ? ""
                : "?" + MobileTvUtils.currentTimeSlot());
        Glide.with(context).load(imageUrl).into(holder.imageView);
    }

    public interface OnChannelClickListener {
        void onChannelClick(int position);
    }

    /*
     * Channel ViewHolder
     */

    public static final class ChannelViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        ImageView logoView, imageView;
        TextView nameView;

        public OnChannelClickListener clickListener;

        public ChannelViewHolder(View view, OnChannelClickListener clickListener) {
            super(view);

            // Get views
            logoView = view.findViewById(R.id.channel_logo);
            imageView = view.findViewById(R.id.channel_image);
            nameView = view.findViewById(R.id.channel_name);

            this.clickListener = clickListener;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position, so the index stays right after items
            // above it move.
            clickListener.onChannelClick(getAdapterPosition());
        }
    }

}
