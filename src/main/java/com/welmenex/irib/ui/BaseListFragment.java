/*
 * Gives list screens shared pull-to-refresh handling. A subclass calls setupList with a root view
 * holding the three views looked up there, before it calls showLoading or hideLoading, and
 * implements reload, which a pull gesture triggers through onRefresh.
 */
package com.welmenex.irib.ui;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.welmenex.irib.R;

import ir.yrajabi.BetterFragment;

/**
 * A list with pull-to-refresh, a loading state and an empty notice.
 */
public abstract class BaseListFragment extends BetterFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected View listView;
    protected View emptyInfoView;
    protected SwipeRefreshLayout swipeRefreshLayout;

    protected void setupList(View rootView) {
        listView = rootView.findViewById(R.id.base_list);
        emptyInfoView = rootView.findViewById(R.id.list_empty_info);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    protected void showLoading() {
        // The empty notice is hidden while loading so it does not show under the spinner.
        emptyInfoView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(true);
    }

    protected void hideLoading() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        reload();
    }

    protected abstract void reload();
}
