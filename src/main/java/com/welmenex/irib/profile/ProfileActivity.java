/*
 * Hosts the login and profile screens in one fragment container. The first page comes from saved
 * state or intent extras, and a deep link in the intent data overrides both. Fragments call back
 * through ProfileNavigator to switch screens or send profile requests. Results arrive in the
 * ProfileRequestListener callbacks keyed by integer request codes, which update AuthPrefs, store
 * the profile and move on. currentPage records the page the user came for, not always the fragment
 * on screen. It is saved across recreation and decides whether a completed login shows the profile
 * or finishes with result 1.
 */
package com.welmenex.irib.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welmenex.irib.AuthPrefs;
import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.market.MarketLauncher;
import com.welmenex.irib.network.ProfileRequest;
import com.welmenex.irib.network.SessionManager;
import com.welmenex.irib.profile.ProfileHelper.ProfilePage;
import com.welmenex.utils.ProcessPhoenix;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends BetterActivity implements ProfileRequest.ProfileRequestListener, ProfileNavigator {
    /**
     * The page the user is headed for; navigateTo(PAGE_PROFILE) sets it to profile while the login
     * fragment is on screen.
     */
    ProfilePage currentPage;

    /**
     * The "next" query value of an addcredit link; only the value "fsub" changes anything, in
     * onActivityResult.
     */
    private String nextUrl;
    /**
     * Passed as initialOtp to every LoginFragment that navigateTo creates.
     */
    private String otpCode;
    /**
     * Set by an addcredit link and cleared either when showProfile hands it to the fragment or
     * when request 100 returns OK.
     */
    private boolean addCreditPending;
    /**
     * String resource of a message shown on login; getInt gives 0 when the extra is absent, which
     * shows nothing.
     */
    private int loginReasonResId;

    /**
     * Indexed by ProfilePage.ordinal(), so the order here must match the enum's declaration order.
     */
    private static final String[] fragmentTags = new String[]{
            "login",
            "register",
            "profile",
            "forgetPass",
            "edit"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        currentPage = ProfilePage.PAGE_PROFILE;
        if (savedInstanceState != null) {
            // Restored state takes precedence over extras; the deep-link checks below can still
            // override either one.
            currentPage = (ProfilePage) savedInstanceState.getSerializable("initialPage");
        }else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                currentPage = (ProfilePage) bundle.getSerializable("initialProfilePage");
                loginReasonResId = bundle.getInt("loginReasonResId");
            }
        }

        Uri data = getIntent().getData();
        // getIntent keeps its data across recreation, so these link checks run again in every
        // onCreate.
        if (data != null) {
            String host = data.getHost();
            String path = data.getPath();

            if (host.equals("login")) {
                currentPage = ProfilePage.PAGE_LOGIN;
            } else if (host.equals("profile")) {
                currentPage = ProfilePage.PAGE_PROFILE;
                // Example: host profile, path /addcredit and query next=fsub give addCreditPending
                // true and nextUrl "fsub".
                if (path.contains("/addcredit")) {
                    addCreditPending = true;
                    nextUrl = data.getQueryParameter("next");
                }
            } else if (host.equals("otp")) {
                currentPage = ProfilePage.PAGE_LOGIN;
                // The code is the path's segment: host otp with path /1234 gives "1234".
                otpCode = data.getLastPathSegment();
            } else if (host.equals("register")) {
                currentPage = ProfilePage.PAGE_REGISTER;
            } else if (host.equals("app-site.example") && path.equals("/otp/")) {
                currentPage = ProfilePage.PAGE_LOGIN;
                otpCode = data.getQueryParameter("otp");
            }
            // A separate check, so host fsub or path /fsub on any host applies after the branches
            // above and forces the profile page.
            if (host.equals("fsub") || (path != null && path.equals("/fsub"))) {
                currentPage = ProfilePage.PAGE_PROFILE;
                // Posted so it runs after onCreate has queued the profile fragment, and it opens
                // the market only for a logged-in user.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (ProfileHelper.isLoggedIn(ProfileActivity.this)) {
                            MarketLauncher.launch(ProfileActivity.this, 0, 0);
                        }
                    }
                });
            }
        }

        // Register and login both show the login fragment. A logged-out user sent to the profile
        // also sees login, but currentPage stays PAGE_PROFILE, so success then shows the profile
        // instead of finishing. Other pages add nothing here.
        switch (currentPage) {
            case PAGE_LOGIN:
            case PAGE_REGISTER:
                navigateTo(ProfilePage.PAGE_LOGIN);
                break;
            case PAGE_PROFILE:
                if (ProfileHelper.isLoggedIn(this)) {
                    showProfile();
                }else {
                    navigateTo(ProfilePage.PAGE_PROFILE);
                }
                break;
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("initialPage", currentPage);
    }

    @Override
    protected void onStop() {
        // Cancels requests tagged with requestTag on stop, so their callbacks do not reach a
        // stopped activity.
        SessionManager.cancelRequests(this, BetterActivity.requestTag);
        super.onStop();
    }

    private void replaceFragment(ProfilePage instPage, ProfilePage fragPage, ProfileFragment profileFragment, String title, int transitionIn, int transitionOut) {
        currentPage = instPage;
        FragmentManager manager = getSupportFragmentManager();
        // An existing fragment with this tag is reused, and the newly built one is dropped along
        // with its arguments, such as initialOtp or the add-credit flag.
        ProfileFragment fragment = (ProfileFragment) manager.findFragmentByTag(fragmentTags[fragPage.ordinal()]);
        if (fragment != null) {
            profileFragment = fragment;
        }
        // commit can throw once state is saved; the exception is printed and the title stays
        // unchanged.
        try {
            profileFragment.navigator = this;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(transitionIn, transitionOut);
            transaction.replace(R.id.container, profileFragment, fragmentTags[fragPage.ordinal()]);
            transaction.commit();
            setTitle(title);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 100 is acted on. It rebuilds the activity from its own
        // intent on the profile page and carries an fsub link only when nextUrl was "fsub", so the
        // recreated onCreate runs that link branch.
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                return;
            }
            addCreditPending = false;
            Intent intent = getIntent();
            intent.putExtra("initialProfilePage", ProfilePage.PAGE_PROFILE);
            // Null data clears the earlier addcredit link, so the recreated activity does not flag
            // add-credit again.
            intent.setData(nextUrl != null && nextUrl.equals("fsub") ? Uri.parse("mobile-tv://fsub") : null);
            setIntent(intent);
            recreate();
        }
    }

    @Override
    public final boolean onRequestFail(int requestCode) {
        // A failed code 0 clears the registered flag and a failed code 1 clears the logged-in
        // flag; false is returned for every code.
        switch (requestCode) {
            case 0:
                AuthPrefs.setRegistered(false);
                break;
            case 1:
                AuthPrefs.setLoggedIn(false);
                break;
        }
        return false;
    }

    @Override
    public final void onAuthFailure(int requestCode) {
        // Code 6 is the request from requestProfileUpdate; an auth failure there wipes the session
        // and restarts the whole process, while any other code returns to login.
        if (requestCode == 6) {
            SessionManager.clearSession(this);
            ProcessPhoenix.restart(this);
        }else {
            navigateTo(ProfilePage.PAGE_LOGIN);
        }
    }

    @Override
    public final boolean onConnectionError() {
        return false;
    }

    @Override
    public final void onRequestSuccess(int requestCode, JSONObject response) {
        try {
            // Codes 1, 5 (updateProfile) and 7 all store the returned profile; 5 then reopens it.
            // Exceptions are printed and swallowed, so a failure here leaves the
            // current screen.
            switch (requestCode) {
                case 0:
                    // A successful code 0 sends the user to login and marks them registered.
                    navigateTo(ProfilePage.PAGE_LOGIN);
                    AuthPrefs.setRegistered(true);
                    break;
                case 1:
                case 7:
                    ProfileHelper.saveProfile(this, response);
                    AuthPrefs.setLoggedIn(true);
                    // The user came for the profile, so it is shown; otherwise the activity
                    // finishes with result code 1 for its caller.
                    if (currentPage == ProfilePage.PAGE_PROFILE) {
                        showProfile();
                    }else {
                        setResult(1);
                        finish();
                    }
                    break;
                // A successful code 4 returns to the login page.
                case 4:
                    navigateTo(ProfilePage.PAGE_LOGIN);
                    break;
                case 5:
                    ProfileHelper.saveProfile(this, response);
                    showProfile();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void requestUserInfo() {
        // This activity is both context and listener, so the reply comes back through
        // onRequestSuccess under whatever code ProfileHelper gives it.
        ProfileHelper.requestUserInfo(this, this, MobileTvUtils.getUserIdentifier(this));
    }

    @Override
    public final void navigateTo(ProfilePage page) {
        // Always a LoginFragment whatever page is passed; the page only sets currentPage.
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("initialOtp", otpCode);
        fragment.setArguments(bundle);
        replaceFragment(page, ProfilePage.PAGE_LOGIN, fragment, getString(R.string.profile_login_title), R.anim.slide_from_left, R.anim.push_to_right);
        // The reason message repeats on every navigateTo, not just the first.
        if(loginReasonResId > 0) {
            showMessage(loginReasonResId, BetterActivity.MessageType.INFO);
        }
    }

    @Override
    public final void showProfile() {
        // Hides a keyboard left open by a login or edit form before the fragment is swapped.
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        ProfileFragment fragment = new ProfileHomeFragment();
        if (addCreditPending) {
            addCreditPending = false;
            Bundle bundle = new Bundle();
            bundle.putBoolean("initialProfileAddCredit", true);
            fragment.setArguments(bundle);
        }
        replaceFragment(ProfilePage.PAGE_PROFILE, ProfilePage.PAGE_PROFILE, fragment, getString(R.string.title_profile), R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public final void showEditProfile() {
        // currentPage stays PAGE_PROFILE while editing, so a later code 1 or 7 success reopens the
        // profile rather than finishing.
        replaceFragment(ProfilePage.PAGE_PROFILE, ProfilePage.PAGE_EDIT, new EditProfileFragment(), getString(R.string.profile_edit_title), R.anim.slide_from_right, R.anim.push_to_left);
    }

    @Override
    public final void updateProfile(String firstName, int birthYear, boolean male) {
        Map<String, String> params = new HashMap<String, String>();
        SharedPreferences user = getSharedPreferences("user", MODE_PRIVATE);
        // id and token are read straight from the "user" preferences, with "0" when missing; the
        // reply comes back as code 5.
        params.put("user", user.getString("id", "0"));
        params.put("token", user.getString("_token", "0"));
        params.put("name", firstName);
        params.put("birthyear", String.valueOf(birthYear));
        // Gender is sent as "1" for male and "2" for anything else.
        params.put("gender", male ? "1" : "2");
        new ProfileRequest(this, params, 5, this).send("ProfileUtils");
    }

    @Override
    public final void requestProfileUpdate() {
        // Code 6: onRequestSuccess has no case for it, and an auth failure clears the session and
        // restarts the app.
        new ProfileRequest(this, ProfileHelper.withAuthParams(this, null), 6, this).send("ProfileUtils");
    }
}
