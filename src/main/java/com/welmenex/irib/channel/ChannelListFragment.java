/*
 * Shows a grid of channels for one channel type and category, fetched from the server and parsed
 * into Channel objects. onCreate reads the type, category and widget flag from the fragment
 * arguments. onCreateView builds the grid and calls initChannels, which either reuses the list
 * already held or starts a request. The request reports back through the three network callbacks:
 * success fills the list and sets a fresh adapter, while connection and auth errors show a retry
 * dialog whose retry runs initChannels again. A tapped channel either goes back to a widget caller
 * or opens ChannelActivity.
 */
package com.welmenex.irib.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.MainActivity;
import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.AppConstants;
import com.welmenex.irib.channel.model.Channel;
import com.welmenex.irib.network.MarketRequest;
import com.welmenex.irib.network.ProgressDialogs;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.ui.BaseListFragment;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelListFragment extends BaseListFragment implements RetryListener, MarketRequest.MarketRequestListener, ChannelAdapter.OnChannelClickListener {

    /**
     * Index into AppConstants.CHANNEL_TYPES for the request; it is also passed to Channel.parse
     * and on to ChannelActivity.
     */
    int channelType;
    int categoryId;
    /**
     * When true, a click returns the chosen channel as the activity result instead of opening the
     * player.
     */
    boolean calledFromWidget;

    private RecyclerView recyclerView;
    /**
     * Lives as long as this fragment instance, so a non-empty list lets initChannels rebuild the
     * grid without a new request.
     */
    List<Channel> channels;

    @Override
    protected final void reload () {
        // Requests again without the progress dialog, even when channels are already held.
        this.loadChannels(false); // refresh
    }

    private void loadChannels(boolean showProgress) {
        showLoading();
        Map<String, String> args = new HashMap<>();
        args.put("type", AppConstants.CHANNEL_TYPES[this.channelType]);
        args.put("cat", String.valueOf(this.categoryId));
        MarketRequest req = new MarketRequest(this.getContext(), args, 7, this, false);
        req.requestEndpoint(BetterActivity.getRequestTag(), showProgress, 60);
    }

    /**
     * The null check lets this run before any response has created the list. With channels already
     * present, only the adapter is rebuilt.
     */
    private void initChannels() {
        if (channels == null)
            channels = new ArrayList<>();

        if (channels.size() > 0) {
            showChannelList();
            return;
        }

        loadChannels(true);
    }

    /**
     * A new adapter is built on each call, so the grid always reflects the current contents of
     * channels.
     */
    private void showChannelList () {
        ChannelAdapter adapter = new ChannelAdapter(getActivity(), channels, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onChannelClick(int position) {
        // position indexes channels, the same list the adapter was built from.
        Channel channelItem = channels.get(position);
        Intent intent = new Intent();
        intent.putExtra("chID", channelItem.id);
        // For a widget caller only the id and icon are returned, and the host activity is closed.
        if (calledFromWidget) {
            intent.putExtra("chIcon", channelItem.icon);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return;
        }

        intent.setClass(getContext(), ChannelActivity.class);
        intent.putExtra("chType", channelType);
        intent.putExtra("chIcon", channelItem.icon);
        intent.putExtra("streamLink", channelItem.adaptiveQuality);
        startActivity(intent);
    }

    @Override
    public final void retry() {
        // The retry dialog is dismissed before loading so it does not stay over the list.
        ProgressDialogs.dismiss(getChildFragmentManager());
        initChannels();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, type and category stay 0 and widget mode stays off.
        if (args != null) {
            this.channelType = args.getInt("chType", 0);
            this.categoryId = args.getInt("chCat", 0);
            this.calledFromWidget = args.getBoolean("calledFromWidget", false);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_recycler, container, false);
        recyclerView = rootView.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(
                getActivity(),
                getResources().getInteger(R.integer.cards_span_count)
        );
        recyclerView.setLayoutManager(layoutManager);
        setupList(rootView);

        // recyclerView must already be assigned here, since showChannelList sets its adapter.
        initChannels();

        // ad banner
        MobileTvUtils.loadBanner(rootView.findViewById(R.id.ad),
                getContext());

        return rootView;
    }

    @Override
    public final boolean onMarketNetworkRequestConnectionError(int requestType) {
        // Skips UI work when the response arrives after the fragment has left its activity;
        // returning false reports the error as not handled.
        if (getActivity() != null && isAdded()) {
            hideLoading();
            ProgressDialogs.showRetry(getChildFragmentManager(), this, R.id.list_container, true);
            return true;
        }
        return false;
    }

    @Override
    public final boolean onMarketNetworkRequestFail(int requestType, boolean isAuthError) {
        if (getActivity() != null && isAdded()) {
            hideLoading();

            // Auth errors offer a retry (last argument false, unlike the connection case); any
            // other failure reveals the empty-list notice instead.
            if (isAuthError)
                ProgressDialogs.showRetry(getChildFragmentManager(), this, R.id.list_container, false);
            else
                getView().findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);

            return true;
        }
        return false;
    }

    @Override
    public final void onMarketNetworkRequestSuccess(int requestType, JSONObject responseObject) {
        hideLoading();

        // Clearing first makes a reload replace the list rather than append to it.
        channels.clear();

        // If parsing throws partway, the channels added so far are still shown, and the slides
        // below are skipped.
        try {
            JSONArray channelsArray = responseObject.optJSONArray("channels");
            if (channelsArray != null) {
                for (int i = 0; i < channelsArray.length(); i++) {
                    JSONObject chObj = channelsArray.getJSONObject(i);

                    Channel channelItem = new Channel();
                    channelItem.parse(chObj, channelType);
                    channels.add(channelItem);
                }
            }

            // load the slides from response
            MainActivity.showSlides(getActivity(), responseObject.optJSONArray("slides"), responseObject.optInt("slidetime", 4000));
        } catch (Exception e) {
            e.printStackTrace();
        }

        showChannelList();
    }

}
