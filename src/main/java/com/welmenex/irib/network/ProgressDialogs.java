/*
 * Shows and removes the connection error fragment under one fixed tag, so dismiss finds whatever
 * showRetry last put in.
 */
package com.welmenex.irib.network;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Puts the connection error screen, with its retry button, in a container and takes it away.
 */
public final class ProgressDialogs {

    private static final String RETRY_TAG = "retry";

    public static void dismiss(FragmentManager manager) {
        Fragment fragment = manager.findFragmentByTag(RETRY_TAG);
        if (fragment != null)
            manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    public static void showRetry(FragmentManager manager, RetryListener listener, int containerId, boolean noInternet) {
        ConnectionErrorFragment fragment = new ConnectionErrorFragment();
        fragment.retryListener = listener;
        fragment.noInternet = noInternet;
        // replace empties the container first. The state-loss commit lets this run after the
        // activity has saved its state, at the cost of the change being lost on restore.
        manager.beginTransaction().replace(containerId, fragment, RETRY_TAG).commitAllowingStateLoss();
    }
}
