/*
 * Keeps one process-wide client that turns an endpoint name and parameters into a BaseApiClient
 * request, building both the request URL and its cache key.
 */
package com.welmenex.irib.network;

import android.content.Context;

import com.android.volley.Response;
import com.welmenex.irib.App;

import ir.yrajabi.AppFlags;

import java.util.Map;

final class ApiClient extends BaseApiClient {

    private static ApiClient instance;

    private ApiClient(Context context) {
        super(context, true);
    }

    /**
     * Synchronized so only one instance is created; only the first call's context reaches the
     * constructor.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }

        return instance;
    }

    public void request(String apiMethod, Map<String, String> params, String tag, boolean shouldCache, int cacheExpirationHours, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Build request url
        String url = String.format("%s/api/%s.json", apiAddress, apiMethod);
        // Add client version code
        params.put("versioncode", String.valueOf(App.getVersionCode()));
        // Add client flavor
        params.put("flavor", "googleplay");
        // Add exportable parameter
        if (AppFlags.exportable)
            params.put("exportable", "1");
        // Append params to the url
        String cacheUrl = url;
        // The caller's map gains the version, flavor and exportable entries first, so they become
        // part of the cache key. Each key=value pair is then appended with no separator; for
        // example, channel_id 5 adds channel_id=5 after the URL.
        for (Map.Entry<String, String> entry : params.entrySet())
            cacheUrl += entry.getKey() + "=" + entry.getValue();

        super.addRequest(url, params, tag, shouldCache, cacheUrl, cacheExpirationHours, listener, errorListener);
    }

}
