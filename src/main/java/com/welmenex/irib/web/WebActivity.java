/*
 * Shows a page in a full-screen WebView, taking the address and an optional title from the
 * starting intent.
 */
package com.welmenex.irib.web;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.yrajabi.BetterActivity;

/**
 * Opens the url extra in a WebView, titled by the caption extra.
 */
public class WebActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient, following a link would hand it to another app; with one it
        // loads in this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String caption = getIntent().getStringExtra("caption");
        // A missing caption keeps the activity's default title.
        if (caption != null)
            setTitle(caption);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
