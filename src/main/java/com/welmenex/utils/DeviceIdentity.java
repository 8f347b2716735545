package com.welmenex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable identifier of this install, made once and kept in the app's preferences.
 */
public final class DeviceIdentity {

    public static synchronized String getIdentifier(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String identifier = prefs.getString("identifier", null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            prefs.edit().putString("identifier", identifier).apply();
        }
        return identifier;
    }
}
