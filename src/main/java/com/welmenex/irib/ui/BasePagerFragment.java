/*
 * Inflates a pager layout, attaches the adapter a subclass supplies and shows or hides the tab
 * strip.
 */
package com.welmenex.irib.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.R;

import ir.yrajabi.BetterFragment;

/**
 * A ViewPager over pagerAdapter with a tab strip; in altMode the strip is hidden.
 */
public abstract class BasePagerFragment extends BetterFragment {

    /**
     * A subclass must set this and altMode before onCreateView, since they are read only there;
     * later changes do not reach a view already built.
     */
    protected FragmentPagerAdapter pagerAdapter;
    protected boolean altMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        ViewPager pager = view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // altMode true hides the tab strip with GONE, so it takes no space.
        view.findViewById(R.id.pager_tabs).setVisibility(altMode ? View.GONE : View.VISIBLE);
        return view;
    }
}
