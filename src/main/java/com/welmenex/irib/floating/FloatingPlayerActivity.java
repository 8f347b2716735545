/*
 * Launches the floating player and finishes at once. It reads the window id, caption and stream
 * link from the intent extras, and quits straight away when the link is empty. On Android M and
 * later without the overlay permission it opens the system permission screen and shows a toast;
 * otherwise it shows PlayerWindow under that id and sends it the caption and link.
 */
package com.welmenex.irib.floating;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.welmenex.irib.R;
import com.welmenex.irib.floating.standout.StandOutWindow;

import ir.yrajabi.BetterActivity;

public class FloatingPlayerActivity extends Activity {

    int windowId;
    String caption;
    String streamLink;

    public FloatingPlayerActivity() {
        windowId = 0;
        caption = "";
        streamLink = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        windowId = 0;
        caption = "";
        streamLink = "";

        Bundle args = getIntent().getExtras();
        if (args != null) {
            windowId = args.getInt("floatingWindowId", windowId);
            // caption may be null when the extra is absent; it is passed on to the window as is.
            caption = args.getString("caption");
            streamLink = args.getString("streamLink", "");
        }

        // The default in getString keeps streamLink non-null here, so an absent link ends up in
        // this branch.
        if (streamLink.length() <= 0) {
            // not a valid stream link
            finish();
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            // draw over apps permission is not granted, redirect to permission screen.
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            BetterActivity.showToast(this, R.string.toast_floating_window_permission, Toast.LENGTH_LONG, BetterActivity.ToastType.INFO);
        }
        else {
            // The window is shown before the data is sent, since PlayerWindow applies the link
            // only once its video view exists.
            StandOutWindow.show(this, PlayerWindow.class, windowId);

            Bundle windowArgs = new Bundle();
            windowArgs.putString("caption", caption);
            windowArgs.putString("streamLink", streamLink);

            StandOutWindow.sendData(this, PlayerWindow.class, windowId, windowArgs);
        }

        // Reached on both branches, so after granting the permission the user has to launch the
        // player again.
        finish();
    }
}
