/*
 * Hosts a ChannelPagerFragment in the container layout and passes the launching intent's extras to
 * it as fragment arguments, so chType and calledFromWidget come from the caller.
 */
package com.welmenex.irib.channel;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welmenex.irib.R;

import ir.yrajabi.BetterActivity;

public class ChannelsActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set main container
        setContentView(R.layout.activity_container);

        // Create the channel pager fragment
        Fragment fragment = new ChannelPagerFragment();
        fragment.setArguments(getIntent().getExtras());

        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

}
