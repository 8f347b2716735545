/*
 * Keeps the running Application in a static field so code without its own Context can reach one,
 * and reads the app's label and its version code.
 */
package com.welmenex.irib;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getContext returns null and getVersionCode cannot be used.
        instance = this;
    }

    static Context getContext() {
        return instance;
    }

    public static String getAppLabel(Context context) {
        return context.getString(R.string.app_name);
    }

    public static int getVersionCode() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields 0 instead of an exception.
            return 0;
        }
    }
}
