/*
 * Runs one API call chosen by mode and routes its outcome to a MarketRequestListener.
 * requestEndpoint shows progress and sends ENDPOINTS[mode] through the ApiClient singleton, with
 * this object as both listeners. onResponse hides progress, parses the JSON, shows any msg, logs
 * out on needlogin and reports success or failure from the status field. onErrorResponse separates
 * connection errors from other failures. On the failure paths, the listener's boolean return
 * decides whether SessionManager's default handling still runs.
 */
package com.welmenex.irib.network;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.NoConnectionError;
import com.welmenex.irib.R;
import com.welmenex.irib.profile.ProfileHelper;

import ir.yrajabi.BetterActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketRequest extends SessionManager implements Response.ErrorListener, Response.Listener {

    /**
     * Indexed by mode, so order matters: mode 0 is getallcats and mode 25 is getconductor, and
     * several names appear at two neighboring indexes.
     */
    private static final String[] ENDPOINTS = {"getallcats", "getproducts", "getproduct", "gethome", "getproviders",
            "getprovider", "getintro", "getiptvchannels", "getgenres", "getpersons", "getperson", "sendpersonlike",
            "getpersonphotos", "getcomments", "getrates", "sendcomment", "sendcommentrate", "sendcommentreport",
            "getpaymentmethods", "googlepay", "googlepay", "bazaarpay", "bazaarpay", "jhubpay", "jhubpay",
            "getconductor", "getsubscriptions", "getusersubs", "sendproductfavorite/add", "sendproductfavorite/delete",
            "getiabproducts", "myketpay", "myketpay", "tcipay", "tcipay", "gettransactions", "iranappspay", "iranappspay",
            "giftpay", "getiribarchive", "getadbanner"};

    private MarketRequestListener listener;

    public MarketRequest(Context context, Map<String, String> params, int mode,
                         MarketRequestListener listener, View view) {
        super(context, params, mode, view);
        this.listener = listener;
    }

    public MarketRequest(Context context, Map<String, String> params, int mode,
                         MarketRequestListener listener, boolean showProgress) {
        super(context, params, mode, showProgress);
        this.listener = listener;
    }

    @Override
    protected void onRequestFailed() {
        // A true return means the listener handled the failure; false falls through to
        // SessionManager's handling.
        if (!listener.onMarketNetworkRequestFail(mode, true)) {
            super.onRequestFailed();
        }
    }

    @Override
    protected void onConnectionError() {
        if (!listener.onMarketNetworkRequestConnectionError(mode))
            super.onConnectionError();
    }

    /**
     * @see com.android.volley.Response.ErrorListener
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();

        // Only NoConnectionError counts as a connection problem; timeouts and server errors go to
        // onRequestFailed.
        if (error instanceof NoConnectionError) {
            onConnectionError();
        } else {
            onRequestFailed();
        }
    }

    /**
     * @see Response.Listener
     */
    @Override
    public void onResponse(Object object) {

        hideProgress();

        try {

            if (object == null) {
                // The request fail!
                onRequestFailed();
                return;
            }

            JSONObject response = new JSONObject((String) object);

            // Show message
            if (response.has("msg")) {
                // A non-empty msg is shown as a long info toast whether the call succeeded or not.
                String msg = response.getString("msg");
                if (!msg.isEmpty())
                    BetterActivity.showToast(contextRef.get(), msg, Toast.LENGTH_LONG, BetterActivity.ToastType.INFO);
            }

            // Go to login page
            if (response.has("needlogin"))
                ProfileHelper.logout(contextRef.get());

            // Parse data
            if (response.getBoolean("status")) {
                // The request was successful
                listener.onMarketNetworkRequestSuccess(mode, response);
            } else {
                // The request failed!
                listener.onMarketNetworkRequestFail(mode, false);
            }

        } catch (JSONException e) {
            // Text that is not JSON or a missing status field ends here and is reported as a
            // failure. A false status reaches the listener directly, with networkConnected false,
            // skipping SessionManager's handling. Other exceptions, including ones thrown by the
            // listener, are only printed.
            e.printStackTrace();
            onRequestFailed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestEndpoint(String callerTag, boolean shouldCache, int cacheExpirationHours) {
        showProgress();
        // This object is both the success and the error listener, so its own callbacks receive the
        // reply.
        ApiClient.getInstance(contextRef.get())
                .request(ENDPOINTS[mode], params, callerTag, shouldCache, cacheExpirationHours, this, this);
    }

    @Override
    public String getProgressMessage() {
        return contextRef.get().getString(R.string.toast_please_wait);
    }

    public interface MarketRequestListener {

        void onMarketNetworkRequestSuccess(int mode, JSONObject response);

        boolean onMarketNetworkRequestFail(int mode, boolean networkConnected);

        boolean onMarketNetworkRequestConnectionError(int mode);

    }

}
