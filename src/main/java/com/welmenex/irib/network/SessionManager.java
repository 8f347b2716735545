/*
 * Holds what every request shares: a weak reference to the context, the params and the mode code.
 * Progress shows as a given view, or else as a dialog when one was asked for and the context still
 * exists; hideProgress undoes either one. The failure and connection-error hooks toast a default
 * message that subclasses may replace. Static helpers cancel queued requests by tag and clear the
 * saved user.
 */
package com.welmenex.irib.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.welmenex.irib.AuthPrefs;
import com.welmenex.irib.R;

import ir.yrajabi.BetterActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Base of the app's API requests: their params and mode, the progress shown while they run and
 * the default messages of a failure.
 */
public abstract class SessionManager {

    /**
     * Held weakly so a pending request does not keep its activity from being collected.
     */
    protected WeakReference<Context> contextRef;
    protected Map<String, String> params;
    protected int mode;

    private View progressView;
    private boolean showProgressDialog;
    private ProgressDialog progressDialog;

    public SessionManager(Context context, Map<String, String> params, int mode, View progressView) {
        this.contextRef = new WeakReference<>(context);
        this.params = params;
        this.mode = mode;
        this.progressView = progressView;
    }

    public SessionManager(Context context, Map<String, String> params, int mode, boolean showProgress) {
        // The View cast picks the other constructor rather than this one.
        this(context, params, mode, (View) null);
        this.showProgressDialog = showProgress;
    }

    public abstract String getProgressMessage();

    protected void showProgress() {
        // A progress view takes priority over the dialog, and the dialog also needs the context to
        // still exist.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        } else if (showProgressDialog && contextRef.get() != null) {
            progressDialog = ProgressDialog.show(contextRef.get(), null, getProgressMessage(), true);
        }
    }

    protected void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void onRequestFailed() {
        showError(R.string.network_null_response);
    }

    protected void onConnectionError() {
        showError(R.string.toast_no_internet);
    }

    private void showError(int resId) {
        Context context = contextRef.get();
        if (context != null) {
            BetterActivity.showToast(context, resId, Toast.LENGTH_SHORT, BetterActivity.ToastType.ERROR);
        }
    }

    public static void cancelRequests(Context context, String tag) {
        ApiClient.getInstance(context).requestQueue.cancelAll(tag);
    }

    /**
     * Forgets the saved user and its login.
     */
    public static void clearSession(Context context) {
        // Empties the whole user preferences file, then marks the login as gone in AuthPrefs; the
        // registered flag is left as it is.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply();
        AuthPrefs.setLoggedIn(false);
    }
}
