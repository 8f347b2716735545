/*
 * Stores the registered and logged-in flags as booleans in the private "auth" preferences file,
 * reached through App's static context.
 */
package com.welmenex.irib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Registration and login state of the user.
 */
public final class AuthPrefs {

    /**
     * Each call fetches the file again through App.getContext, so it needs App.onCreate to have
     * run.
     */
    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public static void setRegistered(boolean registered) {
        prefs().edit().putBoolean("registered", registered).apply();
    }

    public static void setLoggedIn(boolean loggedIn) {
        prefs().edit().putBoolean("loggedIn", loggedIn).apply();
    }

    public static boolean isLoggedIn() {
        return prefs().getBoolean("loggedIn", false);
    }
}
