/*
 * Builds a tab pager of channel categories for one channel type. onCreate reads chType and
 * calledFromWidget, sets the base class's altMode for type 2 and installs a ChannelPagerAdapter.
 * That adapter takes its page count and titles from AppConstants tables indexed by the type, and
 * its pages are ChannelListFragment instances.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welmenex.irib.AppConstants;
import com.welmenex.irib.ui.BasePagerFragment;

public final class ChannelPagerFragment extends BasePagerFragment {

    int channelType;
    boolean calledFromWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            channelType = args.getInt("chType");
            calledFromWidget = args.getBoolean("calledFromWidget", false);
        }
        // With no arguments channelType stays 0.
        altMode = channelType == 2;

        // Create adapter
        pagerAdapter = new ChannelPagerAdapter(getChildFragmentManager());
    }

    public final class ChannelPagerAdapter extends FragmentPagerAdapter {

        public ChannelPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle data = new Bundle();
            Fragment fragment = new ChannelListFragment();
            data.putInt("chType", channelType);
            // Categories are numbered from 1, so page 0 asks for category 1.
            data.putInt("chCat", position + 1);
            data.putBoolean("calledFromWidget", calledFromWidget);
            fragment.setArguments(data);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (channelType) {
                case 0:
                    return getString(AppConstants.firstTypeCategoryTitles[position]);
                case 1:
                    return getString(AppConstants.secondTypeCategoryTitles[position]);
                case 2:
                    return getString(AppConstants.thirdTypeCategoryTitles[position]);
            }
            // Types other than 0, 1 and 2 get an empty title.
            return "";
        }

        @Override
        public int getCount() {
            // The type indexes categoryCounts directly, so it must lie inside that array.
            return AppConstants.categoryCounts[channelType];
        }
    }
}
