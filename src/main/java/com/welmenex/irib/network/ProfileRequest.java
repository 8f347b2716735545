/*
 * Sends one profile request through the shared ApiClient, with a progress dialog while it runs,
 * and sorts the answer for the listener. The mode indexes ENDPOINTS to pick the endpoint name. A
 * JSON body carrying needlogin goes to onAuthFailure and a true status goes to onRequestSuccess.
 * Anything else, including unparsable bodies and Volley errors, takes the failure paths, where the
 * listener can replace the default toast by returning true.
 */
package com.welmenex.irib.network;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welmenex.irib.R;

import ir.yrajabi.BetterActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the profile endpoints. Codes: 0 send a login code, 1 log in with it, 5 update the
 * profile, 6 check the session, 7 user info.
 */
public class ProfileRequest extends SessionManager implements Response.Listener<String>, Response.ErrorListener {

    /**
     * Indexed by mode; codes 2 to 4 have no endpoint.
     */
    private static final String[] ENDPOINTS = {"sendotp", "login", null, null, null, "updateprofile",
            "checksession", "getuserinfo"};

    private ProfileRequestListener listener;

    public ProfileRequest(Context context, Map<String, String> params, int code, ProfileRequestListener listener) {
        super(context, params, code, true);
        this.listener = listener;
    }

    public void send(String tag) {
        showProgress();
        ApiClient.getInstance(contextRef.get()).request(ENDPOINTS[mode], params, tag, false, 0, this, this);
    }

    @Override
    public String getProgressMessage() {
        return contextRef.get().getString(R.string.toast_please_wait);
    }

    @Override
    protected void onRequestFailed() {
        if (!listener.onRequestFail(mode))
            super.onRequestFailed();
    }

    @Override
    protected void onConnectionError() {
        if (!listener.onConnectionError())
            super.onConnectionError();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        // Only NoConnectionError counts as a connection error; timeouts and server errors count as
        // failed requests.
        if (error instanceof NoConnectionError)
            onConnectionError();
        else
            onRequestFailed();
    }

    @Override
    public void onResponse(String body) {
        hideProgress();
        try {
            JSONObject response = new JSONObject(body);
            String msg = response.optString("msg");
            // A non-empty msg is toasted whatever the outcome.
            if (!msg.isEmpty())
                BetterActivity.showToast(contextRef.get(), msg, Toast.LENGTH_LONG, BetterActivity.ToastType.INFO);

            if (response.has("needlogin")) {
                listener.onAuthFailure(mode);
            } else if (response.getBoolean("status")) {
                listener.onRequestSuccess(mode, response);
            } else {
                onRequestFailed();
            }
        } catch (JSONException e) {
            onRequestFailed();
        }
    }

    public interface ProfileRequestListener {

        boolean onRequestFail(int requestCode);

        void onAuthFailure(int requestCode);

        boolean onConnectionError();

        void onRequestSuccess(int requestCode, JSONObject response);
    }
}
