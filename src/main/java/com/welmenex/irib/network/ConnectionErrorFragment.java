/*
 * Shows a connection error screen with Wi-Fi settings, wireless settings and retry buttons, all
 * routed to one onClick that switches on the view id. The noInternet flag picks the message and
 * whether the settings buttons appear. The retry button calls the RetryListener, which onDestroy
 * clears.
 */
package com.welmenex.irib.network;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;

import ir.yrajabi.BetterFragment;

public final class ConnectionErrorFragment extends BetterFragment implements View.OnClickListener {

    View wifiSettingsButton;
    View dataSettingsButton;
    View retryButton;

    RetryListener retryListener;

    boolean noInternet;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.connection_error_wifi_settings_btn:
                // Failures to start the settings screen, such as no activity handling the intent,
                // are swallowed, so the tap does nothing.
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception ignored) {
                }
                break;
            case R.id.connection_error_data_settings_btn:
                try {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception ignored) {
                }
                break;
            case R.id.connection_error_retry_btn:
                // Without a listener, retry does nothing.
                if (retryListener != null)
                    retryListener.retry();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_connection_error, container, false);

        wifiSettingsButton = view.findViewById(R.id.connection_error_wifi_settings_btn);
        wifiSettingsButton.setOnClickListener(this);
        dataSettingsButton = view.findViewById(R.id.connection_error_data_settings_btn);
        dataSettingsButton.setOnClickListener(this);
        retryButton = view.findViewById(R.id.connection_error_retry_btn);
        retryButton.setOnClickListener(this);
        // When noInternet is false, only retry remains visible and the network_null_response text
        // is shown.
        if (!noInternet) {
            wifiSettingsButton.setVisibility(View.GONE);
            dataSettingsButton.setVisibility(View.GONE);
        }
        MobileTvUtils.setTextViewText(view, R.id.connection_error_desc, getString(noInternet ? R.string.connection_error_no_internet : R.string.network_null_response));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener keeps a destroyed fragment from holding on to its owner.
        retryListener = null;
    }
}
