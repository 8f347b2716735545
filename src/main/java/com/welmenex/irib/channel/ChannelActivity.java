/*
 * Loads one channel's details for the id, type and stream link passed in the launching Intent, and
 * shows them in a pager: an info tab followed by a programme guide tab for each EPG date. The
 * request starts in onCreate. Only when it succeeds are the details parsed and the adapter set, so
 * the pager stays empty until then. The menu plays the stream full-screen or in a floating window.
 * The failure and connection-error callbacks both return false.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.channel.model.ChannelDetails;
import com.welmenex.irib.channel.model.EpgDate;
import com.welmenex.irib.network.MarketRequest;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A channel's page: its info and one programme guide tab per EPG date, with options to play it.
 */
public class ChannelActivity extends BetterActivity implements MarketRequest.MarketRequestListener {

    /**
     * Filled from the Intent extras; without extras they stay 0 and null.
     */
    int channelId;
    int channelType;
    String streamLink;
    ChannelDetails details;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pager);
        pager = findViewById(R.id.pager);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            channelId = extras.getInt("chID");
            channelType = extras.getInt("chType");
            streamLink = extras.getString("streamLink");
        }

        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(channelId));
        // Sends the channel id as the only form param.
        new MarketRequest(this, params, 39, this, true).requestEndpoint(getRequestTag(), false, 0);
    }

    @Override
    public void onMarketNetworkRequestSuccess(int mode, JSONObject response) {
        details = new ChannelDetails();
        // The type is passed along to parse. The adapter is built only after details exist, since
        // every adapter method reads it.
        details.parse(response.optJSONObject("channel"), channelType);
        setTitle(details.name);
        pager.setAdapter(new ChannelPageAdapter());
    }

    @Override
    public boolean onMarketNetworkRequestFail(int mode, boolean networkConnected) {
        return false;
    }

    @Override
    public boolean onMarketNetworkRequestConnectionError(int mode) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_play:
                // Plays the stream link from the Intent under the current title, which is the
                // channel name once the details have loaded.
                MobileTvUtils.startPlayer(this, null, getTitle().toString(), streamLink, null, 0, null, false);
                return true;
            case R.id.menu_play_floating:
                MobileTvUtils.openFloatingPlayer(this, channelId, getTitle().toString(), streamLink);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The info tab, then a programme guide tab per EPG date.
     */
    final class ChannelPageAdapter extends FragmentPagerAdapter {

        ChannelPageAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Fragment fragment;
            // Position 0 is the info tab and position n maps to epgDates[n - 1]: with 3 dates the
            // pager has 4 tabs, and tab 3 shows the third date.
            if (position == 0) {
                fragment = new ChannelInfoFragment();
                args.putString("channelAbout", details.about);
                args.putString("channelFreq", details.intro);
            } else {
                fragment = new ChannelEpgFragment();
                args.putInt("chID", details.id);
                args.putInt("chEpgId", details.epgId);
                args.putString("chEpgDate", details.epgDates.get(position - 1).date);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0)
                return getString(R.string.channel_info_title);
            EpgDate epgDate = details.epgDates.get(position - 1);
            return epgDate.label;
        }

        @Override
        public int getCount() {
            // One more than the number of EPG dates, for the info tab.
            return details.epgDates.size() + 1;
        }
    }
}
