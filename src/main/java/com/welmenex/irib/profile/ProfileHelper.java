/*
 * Keeps the signed-in user's profile in the private "user" preferences and reads it back for
 * screens and requests. saveProfile writes the fields a profile JSON carries. getUid and
 * withAuthParams read the saved id and token so that requests such as requestUserInfo carry them,
 * falling back to "0" when nothing is saved. Login state comes from AuthPrefs, and logout is left
 * to SessionManager.
 */
package com.welmenex.irib.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmenex.irib.AuthPrefs;
import com.welmenex.irib.network.ProfileRequest;
import com.welmenex.irib.network.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The saved user: login state, profile, and the auth params of requests.
 */
public final class ProfileHelper {

    public enum ProfilePage {PAGE_LOGIN, PAGE_REGISTER, PAGE_PROFILE, PAGE_FORGET_PASS, PAGE_EDIT}

    static SharedPreferences userPrefs(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn(Context context) {
        return AuthPrefs.isLoggedIn();
    }

    public static void openProfile(Activity activity, ProfilePage page, int requestCode) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        // The enum goes in as a Serializable extra, so the receiver reads it with
        // getSerializableExtra, as ChannelsTest does; requestCode comes back in the caller's
        // onActivityResult.
        intent.putExtra("initialProfilePage", page);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void logout(Context context) {
        SessionManager.clearSession(context);
    }

    public static void saveProfile(Context context, JSONObject profile) {
        // optString and optInt give "" and 0 for absent keys, so a profile without birthyear saves
        // 0, which ProfileHomeFragment shows as no year; apply writes to disk later but updates
        // the in-memory values at once.
        userPrefs(context).edit()
                .putString("id", profile.optString("id"))
                .putString("_token", profile.optString("_token"))
                .putString("name", profile.optString("name"))
                .putInt("birthyear", profile.optInt("birthyear"))
                .putInt("gender", profile.optInt("gender"))
                .putInt("credit", profile.optInt("credit"))
                .apply();
    }

    public static void requestUserInfo(Context context, ProfileRequest.ProfileRequestListener listener, String identifier) {
        // Passing null makes withAuthParams create the map, so identifier joins a fresh map that
        // already holds user and token.
        Map<String, String> params = withAuthParams(context, null);
        params.put("identifier", identifier);
        new ProfileRequest(context, params, 7, listener).send("ProfileUtils");
    }

    /**
     * Adds the user and token to params, or to a new map when params is null.
     */
    public static Map<String, String> withAuthParams(Context context, Map<String, String> params) {
        if (params == null)
            params = new HashMap<>();
        params.put("user", getUid(context));
        params.put("token", userPrefs(context).getString("_token", "0"));
        return params;
    }

    public static String getUid(Context context) {
        return userPrefs(context).getString("id", "0");
    }
}
