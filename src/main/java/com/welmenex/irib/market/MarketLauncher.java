package com.welmenex.irib.market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.welmenex.irib.MobileTvUtils;

/**
 * Stand-in for the store's billing, which is not rebuilt here. It opens the app's page in the
 * store for the purchase of a page (0 subscription, 1 credit) and asks for a result; nothing is
 * paid through it, so unless the store answers otherwise the caller gets RESULT_CANCELED.
 */
public final class MarketLauncher {

    public static void launch(Activity activity, int page, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MobileTvUtils.getStoreUrl(activity)));
        intent.putExtra("page", page);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
