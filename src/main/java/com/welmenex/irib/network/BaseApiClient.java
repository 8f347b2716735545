/*
 * Owns one Volley queue, either disk-backed under the cache directory or with no cache, and starts
 * it on construction. addRequest sends the params as a POST form and tags the request so it can be
 * cancelled with its group. The answer is stored under a key the caller gives instead of the URL,
 * and the server's cache headers are overridden with a fixed lifetime in hours.
 */
package com.welmenex.irib.network;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.Map;

/**
 * A Volley request queue that posts form params and keeps answers in its cache when asked.
 */
public class BaseApiClient {

    /** Address of the API server; runs and tests point it at another one */
    public static String apiAddress = "http://streaming.example";

    /**
     * Read by SessionManager.cancelRequests to cancel requests by tag.
     */
    final RequestQueue requestQueue;

    public BaseApiClient(Context context, boolean diskCache) {
        Cache cache = diskCache ? new DiskBasedCache(new File(context.getCacheDir(), "volley")) : new NoCache();
        requestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    public void addRequest(String url, final Map<String, String> params, String tag, boolean shouldCache,
                           final String cacheUrl, final int cacheExpirationHours,
                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public String getCacheKey() {
                // Entries are stored and looked up by cacheUrl rather than the request URL, so
                // callers choose which requests share a cached answer.
                return cacheUrl;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = super.parseNetworkResponse(response);
                // Keep the answer for the asked hours, whatever the server's headers say
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
                // Sets soft and hard expiry to now plus the hours: 2 hours gives now + 7,200,000
                // ms, and 0 makes the entry already expired. The L suffix makes the product a
                // long, so large hour counts don't overflow int.
                entry.softTtl = entry.ttl = System.currentTimeMillis() + cacheExpirationHours * 3600000L;
                return Response.success(parsed.result, entry);
            }
        };
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        requestQueue.add(request);
    }
}
