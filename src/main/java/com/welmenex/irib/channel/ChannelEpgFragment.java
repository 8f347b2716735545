/*
 * Shows one channel's program guide for a single date as a grid of rows, fetched through
 * MarketRequest and rendered by ProgramAdapter. onCreate reads the EPG id and date, and
 * onViewCreated calls updateView, which rebinds programs already held, shows the empty notice
 * again, or starts loadPrograms. The response callback parses each entry into a Program, marks it
 * live or passed against the server time, filters it, then binds the adapter and scrolls to the
 * current show. The programs list is shared by all these steps and by ProgramAdapter.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.channel.model.Program;
import com.welmenex.irib.network.MarketRequest;
import com.welmenex.irib.network.ProgressDialogs;
import com.welmenex.irib.network.RetryListener;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.ui.BaseListFragment;

import ir.yrajabi.BetterActivity;

import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelEpgFragment extends BaseListFragment
        implements RetryListener, MarketRequest.MarketRequestListener, ProgramAdapter.OnProgramClickListener {

    List<Program> programs;

    /**
     * Server time that decides whether a program is live or passed; the response's time field
     * replaces it before any program is judged.
     */
    Time startTime = Time.valueOf("00:00:01");

    int channelId;                                  // Channel ID
    int epgId;                                      // EPG ID of channel
    String epgDate;                                 // Date
    // Flags
    boolean today;                                // This day is today?
    private RecyclerView recyclerView;
    private boolean emptyShown;
    private int initialPage;

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Get EPG info
            channelId = args.getInt("chID", 1);
            epgId = args.getInt("chEpgId", 1);
            epgDate = args.getString("chEpgDate", "");
        }
        // Data initialization
        initialPage = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_list_endless_recycler, container, false);

        // Get list and set layout manager
        recyclerView = rootView.findViewById(R.id.base_list);
        recyclerView.setHasFixedSize(true);
        // Uses one span fewer than the cards_span_count resource; a value of 3 gives two columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.cards_span_count) - 1);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize base fragment
        setupList(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        updateView();
    }

    /*
     * Helpers
     */

    private void updateView() {
        // Ensure programs list is not null
        if (programs == null)
            programs = new ArrayList<>();
        // Display programs
        if (programs.size() > 0) {
            // Programs kept from an earlier load, as when only the view is rebuilt, are shown
            // again without a new request.
            showAdapter();
            return;
        }
        // A day that already came back empty shows the notice again instead of asking the server
        // again.
        if (emptyShown) {
            View view = getView();
            if (view != null) {
                view.findViewById(R.id.list_empty_info).setVisibility(View.VISIBLE);
                emptyShown = true;
            }
            return;
        }
        // Only the first load goes to the network this way, and it allows a cached answer.
        loadPrograms(true);
    }

    private void scrollToCurrent() {
        if (!today)
            return;
        // Stops at the first live program, or at the last passed program before an unpassed one.
        // For passed, passed, upcoming it scrolls to index 1. Guides for other days stay at the
        // top.
        for (int i = 0; i < programs.size(); i++) {
            if (programs.get(i).isLive ||
                    (programs.get(i).passed && (i + 1 < programs.size()) &&
                            !programs.get(i + 1).passed)) {
                recyclerView.scrollToPosition(i);
                break;
            }
        }
    }

    private void showAdapter() {
        recyclerView.setAdapter(new ProgramAdapter(getContext(), programs, this, today));
    }

    /*
     * Cloud
     */

    private void loadPrograms(boolean shouldCache) {

        // Start progress dialog
        showLoading();

        // Make request params
        Map<String, String> params = new HashMap<>();
        // The server's channel_id is the EPG id, not channelId. Mode 25 selects getconductor in
        // MarketRequest's endpoint table, no progress dialog is requested, and 5 is passed as the
        // cache expiration in hours.
        params.put("channel_id", String.valueOf(epgId));
        params.put("date", epgDate);

        // Make request
        MarketRequest req = new MarketRequest(getActivity(), params, 25, this, false);

        // Request
        req.requestEndpoint(BetterActivity.getRequestTag(), shouldCache, 5);

    }

    /*
     * Click listener
     */

    @Override
    public void onProgramClick(int position) {
        Program program = programs.get(position);

        // Only status 2 opens the player, and only for a logged-in user; otherwise the login page
        // opens with request code 100. Taps on other statuses do nothing.
        if (program.videoStatus == 2) {
            if (!ProfileHelper.isLoggedIn(getContext())) {
                ProfileHelper.openProfile(getActivity(), ProfileHelper.ProfilePage.PAGE_LOGIN, 100);
                return;
            }

            // Play video
            MobileTvUtils.openProductPlayer(getContext(), program.name, program.url, null);
        }
    }

    @Override
    protected void reload() {
        // Clearing first is needed because the success callback appends to the list. The reload
        // also skips the cache, so the server is asked again.
        programs.clear();
        loadPrograms(false);
    }

    /*
     *  MarketNetworkRequestListener
     */

    @Override
    public boolean onMarketNetworkRequestFail(int mode, boolean networkConnected) {
        // Returning false lets SessionManager's own failure handling run after the loading view is
        // hidden.
        hideLoading();
        return false;
    }

    @Override
    public boolean onMarketNetworkRequestConnectionError(int mode) {
        hideLoading();
        return false;
    }

    @Override
    public void onMarketNetworkRequestSuccess(int mode, JSONObject response) {
        // A reply that arrives while the fragment is detached is dropped without touching the
        // views.
        if (isDetached())
            return;

        try {
            // Read response
            today = response.optBoolean("today");
            boolean showPassed = response.optBoolean("passed");
            // The server clock must be HH:MM:SS text; an unparsable value throws, and the whole
            // list is skipped.
            startTime = Time.valueOf(response.optString("time"));

            // Get list
            JSONArray array = response.optJSONArray("list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    // Build program
                    Program program = new Program();

                    program.id = obj.optInt("k_id");
                    program.channelId = obj.optInt("id_channel");
                    program.programId = obj.optInt("id_program");
                    program.name = obj.optString("name");
                    program.startTime = Time.valueOf(obj.optString("time_start"));
                    String temp = obj.optString("time_start");
                    // Drops the seconds before converting digits, so 20:30:00 is shown as 20:30.
                    program.startTimeText = MobileTvUtils.toLocalDigits(temp.substring(0, temp.length() - 3));
                    program.endTime = Time.valueOf(obj.optString("time_end"));
                    program.duration = Time.valueOf(obj.optString("length"));
                    // Keeps the first five characters of the length, so 01:15:00 becomes 01:15,
                    // prefixed with an apostrophe.
                    program.lengthText = "'" + MobileTvUtils.toLocalDigits(obj.optString("length").substring(0, 5));
                    program.summary = obj.optString("desc_summary");
                    program.description = obj.optString("desc_full");
                    program.kindId = obj.optInt("id_kind");
                    program.isRepeat = (obj.optInt("repeat") == 1);
                    // Video
                    program.videoStatus = obj.optInt("c_status", 0);
                    program.url = obj.optString("link");

                    // Upcoming and launched
                    program.isLive = startTime.after(program.startTime) & startTime.before(program.endTime);
                    program.passed = startTime.after(program.endTime);

                    // Add program
                    if (!program.passed || !today || showPassed || program.videoStatus >= 2) {
                        programs.add(program);
                    }
                }
            }

        } catch (Exception e) {
            // A malformed entry stops parsing there, but programs added before it are still shown
            // below.
            e.printStackTrace();
        }

        showAdapter();
        // An empty day shows the empty notice, here and when the view is built again
        emptyShown = programs.isEmpty();
        if (emptyShown)
            emptyInfoView.setVisibility(View.VISIBLE);

        // Cancel progress dialog
        hideLoading();

        // Scroll to current program
        scrollToCurrent();
    }

    /*
     * RetryListener
     */

    @Override
    public void retry() {
        // Dismisses the ProgressDialogs entry in the child fragment manager, then updateView
        // decides again whether to rebind, show the empty notice or fetch.
        ProgressDialogs.dismiss(getChildFragmentManager());
        updateView();
    }

}
