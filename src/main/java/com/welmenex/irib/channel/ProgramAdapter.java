/*
 * Binds Program rows of a day's guide to a RecyclerView and reports taps by adapter position to an
 * OnProgramClickListener. Each bind sets the texts, collapses the extra layout and picks colors.
 * With highlighting on, the live program gets white text on a purple background. Every other row
 * gets theme colors on light grey, and its length color shows whether the program's video status
 * is 2.
 */
package com.welmenex.irib.channel;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.irib.R;
import com.welmenex.irib.channel.model.Program;

import java.util.List;

public final class ProgramAdapter extends RecyclerView.Adapter {

    private List<Program> programs;
    private Context context;
    private OnProgramClickListener clickListener;
    /**
     * ChannelEpgFragment passes its today flag here; when false no row is highlighted even if it
     * is marked live.
     */
    private boolean highlightNow;

    public ProgramAdapter(Context context, List<Program> programs,
                          OnProgramClickListener clickListener,
                          boolean highlightNow) {
        this.context = context;
        this.programs = programs;
        this.clickListener = clickListener;
        this.highlightNow = highlightNow;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (programs != null)
            return programs.size();

        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.epg_row, viewGroup, false);
        return new ProgramViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ProgramViewHolder holder = (ProgramViewHolder) viewHolder;
        Program program = programs.get(i);
        // Set texts
        holder.nameView.setText(program.name);
        holder.timeView.setText(program.startTimeText);
        holder.lengthView.setText(program.lengthText);
        holder.descView.setText(program.description);
        // Hide extra info
        holder.extraLayout.setVisibility(View.GONE);
        // Both branches set every color because holders are recycled, and a row that was
        // highlighted must lose the purple when it is reused for another program.
        if (highlightNow && program.isLive) {
            // Highlight
            holder.nameView.setTextColor(Color.WHITE);
            holder.timeView.setTextColor(Color.WHITE);
            holder.lengthView.setTextColor(Color.WHITE);
            holder.itemView.findViewById(R.id.epg_layout)
                    .setBackgroundColor(Color.parseColor("#673ab7"));
        } else {
            // Do not highlight
            holder.nameView.setTextColor(context.getResources()
                    .getColor(R.color.theme_main));
            holder.timeView.setTextColor(context.getResources()
                    .getColor(R.color.theme_accent));
            // Programs with video status 2, the ones ChannelEpgFragment can play, show their
            // length in the theme shadow color; the others use grey.
            if (program.videoStatus == 2) {
                holder.lengthView.setTextColor(context.getResources()
                        .getColor(R.color.theme_main_shadow));
            } else {
                holder.lengthView.setTextColor(Color.GRAY);
            }
            holder.itemView.findViewById(R.id.epg_layout)
                    .setBackgroundColor(Color.rgb(216, 216, 216));
        }
    }

    public interface OnProgramClickListener {
        void onProgramClick(int position);
    }

    public static final class ProgramViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView nameView, timeView, lengthView, descView;
        ViewGroup extraLayout;

        public OnProgramClickListener clickListener;

        public ProgramViewHolder(View view, OnProgramClickListener clickListener) {
            super(view);

            // Get views
            nameView = view.findViewById(R.id.epg_info_name);
            lengthView = view.findViewById(R.id.epg_info_length);
            timeView = view.findViewById(R.id.epg_info_time);
            extraLayout = view.findViewById(R.id.epg_layout_extra);
            descView = view.findViewById(R.id.epg_info_desc);

            this.clickListener = clickListener;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is the holder's at tap time and indexes the same list the owner gave
            // the adapter.
            clickListener.onProgramClick(getAdapterPosition());
        }
    }
}
