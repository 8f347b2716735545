/*
 * Shows the saved profile from the "user" preferences and keeps it current. onCreateView fills the
 * views once, and between onStart and onStop a preference listener redraws them whenever a value
 * in that file changes, for example after saveProfile. The buttons hand off to the navigator for
 * editing and refreshing, or open the market for credit, and opening the page also asks the
 * navigator for a profile update.
 */
package com.welmenex.irib.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.market.MarketLauncher;

/**
 * The saved profile: name, birth year and credit, with edit, refresh and add credit.
 */
public class ProfileHomeFragment extends ProfileFragment implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_home, container, false);
        view.findViewById(R.id.profile_edit).setOnClickListener(this);
        view.findViewById(R.id.profile_refresh).setOnClickListener(this);
        view.findViewById(R.id.profile_add_credit).setOnClickListener(this);
        // Set before showUser, which reads it; navigator, used just below, must already be
        // assigned or creating the view throws.
        user = ProfileHelper.userPrefs(getContext());
        showUser(view);

        // Check the session on open
        navigator.requestProfileUpdate();
        // With the initialProfileAddCredit argument the market opens straight away, as the
        // add-credit button does.
        Bundle args = getArguments();
        if (args != null && args.getBoolean("initialProfileAddCredit"))
            MarketLauncher.launch(getActivity(), 1, 100);
        return view;
    }

    private void showUser(View view) {
        MobileTvUtils.setTextViewText(view, R.id.profile_name, user.getString("name", ""));
        int birthYear = user.getInt("birthyear", 0);
        // A birth year of 0, the default when none is saved, passes null instead of the text "0".
        MobileTvUtils.setTextViewText(view, R.id.profile_birth_year, birthYear > 0 ? String.valueOf(birthYear) : null);
        // With 250 credit and the label "coins" this shows "250 coins".
        MobileTvUtils.setTextViewText(view, R.id.profile_credit,
                user.getInt("credit", 0) + " " + MobileTvUtils.getCurrencyLabel(getContext()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so redraws happen only while the fragment is
        // started.
        user.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        user.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // getView is null once the view is gone, so a change arriving then is ignored; a change to
        // any key redraws all three fields.
        if (getView() != null)
            showUser(getView());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_edit:
                navigator.showEditProfile();
                break;
            case R.id.profile_refresh:
                navigator.requestUserInfo();
                break;
            case R.id.profile_add_credit:
                MarketLauncher.launch(getActivity(), 1, 100);
                break;
        }
    }
}
