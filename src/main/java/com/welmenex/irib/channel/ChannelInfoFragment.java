/*
 * Shows a channel's about text and frequency. They are read from the channelAbout and channelFreq
 * arguments in onCreate and written through MobileTvUtils.setOptionalText in onCreateView.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;

import ir.yrajabi.BetterFragment;

public final class ChannelInfoFragment extends BetterFragment {

    String about;   // Information
    String frequency;                               // Frequency

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both strings stay null and are still passed to setOptionalText.
        if (args != null) {
            // Get args
            about = args.getString("channelAbout");
            frequency = args.getString("channelFreq");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_channel_info, container, false);
        // Set texts
        MobileTvUtils.setOptionalText(view, R.id.channel_info_about, about);
        MobileTvUtils.setOptionalText(view, R.id.channel_info_freq, frequency);
        return view;
    }

}
