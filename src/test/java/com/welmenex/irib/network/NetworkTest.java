/*
 * Checks that MarketRequest and ProfileRequest bring success, failure, auth failure and connection
 * error to the matching listener method, by sending real requests and waiting for the shared
 * Recorder to note the call. The helpers market and profile clear the recorder, send one request
 * and block in settle until a listener method has written an event. Each assertion then compares
 * one short event string, such as "success 7" or "auth 6". Both helpers share one recorder and one
 * Robolectric activity, so requests in a test must run one after another. Error cases are forced
 * by canned answers through answerWith and by pointing BaseApiClient.apiAddress at port 1 on
 * 127.0.0.1.
 */
package com.welmenex.irib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;

import com.welmenex.irib.AuthPrefs;
import com.welmenex.irib.ServerTestBase;
import com.welmenex.irib.profile.ProfileHelper;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NetworkTest extends ServerTestBase {

    /** Records the last listener call of a request */
    static final class Recorder implements MarketRequest.MarketRequestListener, ProfileRequest.ProfileRequestListener {
        /**
         * Last call as a short string: "success <mode>", "fail <networkConnected>" for market
         * failures, "fail <requestCode>" for profile failures, "auth <requestCode>" or
         * "connection"; null until a listener method runs.
         */
        String event;
        /**
         * Body of the last success; the other methods leave it as it was, so it is only meaningful
         * right after a success event.
         */
        JSONObject response;

        public void onMarketNetworkRequestSuccess(int mode, JSONObject response) {
            event = "success " + mode;
            this.response = response;
        }

        public boolean onMarketNetworkRequestFail(int mode, boolean networkConnected) {
            event = "fail " + networkConnected;
            return true;
        }

        public boolean onMarketNetworkRequestConnectionError(int mode) {
            event = "connection";
            return true;
        }

        public boolean onRequestFail(int requestCode) {
            event = "fail " + requestCode;
            return true;
        }

        public void onAuthFailure(int requestCode) {
            event = "auth " + requestCode;
        }

        public boolean onConnectionError() {
            event = "connection";
            return true;
        }

        /**
         * Profile successes reuse the market format, so both request kinds report success as
         * "success <code>".
         */
        public void onRequestSuccess(int requestCode, JSONObject response) {
            onMarketNetworkRequestSuccess(requestCode, response);
        }
    }

    private final Recorder recorder = new Recorder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private String market(Map<String, String> params, int mode) throws InterruptedException {
        // Cleared first so that settle waits for this request's own listener call, instead of
        // returning at once on the event left by the previous step.
        recorder.event = null;
        new MarketRequest(activity, params, mode, recorder, false).requestEndpoint("test", false, 0);
        settle(() -> recorder.event != null);
        return recorder.event;
    }

    private String profile(Map<String, String> params, int code) throws InterruptedException {
        recorder.event = null;
        new ProfileRequest(activity, params, code, recorder).send("test");
        settle(() -> recorder.event != null);
        return recorder.event;
    }

    @Test
    public void channelsReachTheListener() throws Exception {
        assertEquals("success 7", market(params("type", "tv", "cat", "1"), 7));
        assertEquals("Nova One", recorder.response.getJSONArray("channels").getJSONObject(0).getString("name"));
    }

    @Test
    public void loginByCodeReachesTheListener() throws Exception {
        assertEquals("success 0", profile(params("email", "sara@example.com"), 0));
        String code = server.codeFor("sara@example.com");
        assertEquals("success 1", profile(params("email", "sara@example.com", "code", code, "identifier", "d1"), 1));
        assertEquals("Sara", recorder.response.getString("name"));
        // A stale token for code 6 must end in onAuthFailure rather than onRequestFail, which
        // gives "auth 6".
        assertEquals("auth 6", profile(params("user", "1", "token", "stale"), 6));
    }

    @Test
    public void marketErrorsEndInTheirListenerMethods() throws Exception {
        // An unknown type gets a refusal answer, and the listener is told networkConnected false
        // for it.
        assertEquals("fail false", market(params("type", "nope", "cat", "1"), 7));

        Context context = activity.getApplicationContext();
        // A stored user id and the logged-in flag set up a session, so the needlogin answer below
        // has something to clear.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("id", "3").apply();
        AuthPrefs.setLoggedIn(true);
        answerWith("{\"status\":false,\"needlogin\":1}");
        // A needlogin answer is reported as a plain failure, but it must also log the user out and
        // reset the stored id to "0".
        assertEquals("fail false", market(params(), 6));
        assertFalse(ProfileHelper.isLoggedIn(context));
        assertEquals("0", ProfileHelper.getUid(context));

        answerWith("not json");
        // A body that isn't JSON is reported with networkConnected true, unlike the refusal
        // answers above.
        assertEquals("fail true", market(params(), 6));

        // Nothing is expected to answer on port 1, and the refused connection must reach the
        // connection-error method rather than a failure method.
        BaseApiClient.apiAddress = "http://127.0.0.1:1";
        assertEquals("connection", market(params(), 6));
    }

    @Test
    public void profileErrorsEndInTheirListenerMethods() throws Exception {
        // The profile failure carries the request code, so "fail 0" shows that the malformed
        // address was refused on the send-code request.
        assertEquals("fail 0", profile(params("email", "not an address"), 0));
        answerWith("not json");
        assertEquals("fail 7", profile(params(), 7));
        BaseApiClient.apiAddress = "http://127.0.0.1:1";
        assertEquals("connection", profile(params(), 7));
    }
}
