/*
 * Static helpers used across the app: they choose store and URL values from BuildFlavor flags,
 * start the player, floating player, web and share activities through intents, fill or hide
 * TextViews, convert digits and read or write default shared preferences. The two player launchers
 * check isNetworkConnected first and show a toast instead of starting anything when offline.
 * loadBanner asks MarketRequest for a banner, and a tap on it goes through openLink, which sends
 * web links to WebActivity and other links to ACTION_VIEW. The Glide RequestOptions fields are
 * public statics, so one instance is shared by every caller.
 */
package com.welmenex.irib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.IconCompat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welmenex.irib.floating.FloatingPlayerActivity;
import com.welmenex.irib.network.MarketRequest;
import com.welmenex.irib.player.PlayerActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.web.WebActivity;
import com.welmenex.utils.DeviceIdentity;
import com.welmenex.utils.StoreLinks;

import ir.yrajabi.BetterActivity;
import ir.yrajabi.BuildFlavor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * General-purpose Utilities
 */

public final class MobileTvUtils {

    /** Path segments of the logo categories */
    public static final String[] logoCategories = {"tv/", "rd/", "web/", "provider/"};

    /**
     * Shows the placeholder drawable while an image loads; the rounded variant below shows it only
     * when loading fails.
     */
    public static RequestOptions placeholderOptions = new RequestOptions().placeholder(R.drawable.image_placeholder);
    public static RequestOptions roundedPlaceholderOptions = new RequestOptions().error(R.drawable.image_placeholder);

    /**
     * Profile pictures are downsampled to fit inside the target, cropped to a circle, and show the
     * profile drawable while loading.
     */
    public static RequestOptions profileOptions = new RequestOptions().placeholder(R.drawable.profile).downsample(DownsampleStrategy.CENTER_INSIDE)
            .transform(new CircleCrop());

    private static final String[] digitLanguages = {"fa", "ar"};

    /**
     * Indexed by digit value, so entry 0 replaces '0' and entry 9 replaces '9'; toLocalDigits
     * relies on exactly ten entries in that order.
     */
    private static final char[] persianDigits = {'\u06f0', '\u06f1', '\u06f2', '\u06f3', '\u06f4', '\u06f5', '\u06f6',
            '\u06f7', '\u06f8', '\u06f9'};
    private static final char[] arabicDigits = {'\u0660', '\u0661', '\u0662', '\u0663', '\u0664', '\u0665', '\u0666',
            '\u0667', '\u0668', '\u0669'};

    public static void noOp() {}

    /**
     * Time slot of application, which is currently three minutes
     *
     * @return current time slot as an integer
     */
    public static long currentTimeSlot() {
        // Integer division by 180000 ms, so the value goes up by one every three minutes; for
        // example a clock of 360000 ms gives slot 2 and 539999 ms still gives slot 2.
        return System.currentTimeMillis() / (1000 * 60 * 3);
    }

    /**
     * Store of the current build flavor, or null if there is none
     */
    public static StoreLinks.Store getStore() {
        // Flags are checked in this order and the first true one wins; a build with none of them
        // set gets null, so callers must handle that.
        if (BuildFlavor.BAZAAR)
            return StoreLinks.Store.BAZAAR;
        else if (BuildFlavor.MYKET)
            return StoreLinks.Store.MYKET;
        else if (BuildFlavor.GOOGLE_PLAY)
            return StoreLinks.Store.GOOGLEPLAY;
        else if (BuildFlavor.IRANAPPS)
            return StoreLinks.Store.IRANAPPS;
        else if (BuildFlavor.JHUB)
            return StoreLinks.Store.JHUB;
        return null;
    }

    public static void forceLtrLayout(View v) {
        // Layout direction exists only from API 17, so on older versions the view is left
        // unchanged.
        if (Build.VERSION.SDK_INT >= 17)
            v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    }

    public static boolean isValidEmail(CharSequence target) {
        // A null target gives false; otherwise the whole text must match the platform email
        // pattern, not just a part of it.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void addPinnedShortcut(Context context, int id, String shortLabel,
                                         Bitmap buttonBitmap, Intent intent) {
        // The shortcut id is the decimal form of id, for example 7 becomes "7".
        ShortcutInfoCompat.Builder shortcutBuilder =
                new ShortcutInfoCompat.Builder(context, String.valueOf(id));
        // The builder already exists at this point, but nothing is pinned when the bitmap is null
        // because the exception leaves the method.
        if (buttonBitmap == null) {
            throw new IllegalArgumentException("Bitmap must not be null.");
        }
        IconCompat buttonIcon = IconCompat.createWithBitmap(buttonBitmap);
        shortcutBuilder.setIcon(buttonIcon);
        shortcutBuilder.setShortLabel(shortLabel);
        Intent[] intents = {intent};
        shortcutBuilder.setIntents(intents);
        // The empty-label check runs after the label is set on the builder, yet still before
        // build, so an empty label never reaches the launcher.
        if (TextUtils.isEmpty(shortLabel)) {
            throw new IllegalArgumentException("Shortcut much have a non-empty label");
        }
        if (intents == null || intents.length == 0) {
            throw new IllegalArgumentException("Shortcut much have an intent");
        }
        ShortcutInfoCompat shortcutInfo = shortcutBuilder.build();
        // From API 26 the pin request goes through ShortcutManager. Older versions fall back to
        // the launcher broadcast, which is sent only when the launcher supports it.
        ShortcutManagerCompat.requestPinShortcut(context, shortcutInfo, null);
    }

    /**
     * Shows the app's banner, asked from the getadbanner endpoint, in adView; a tap opens its
     * link. The view stays as it is when there is no banner.
     */
    public static void loadBanner(final View adView, final Context context) {
        MarketRequest.MarketRequestListener listener = new MarketRequest.MarketRequestListener() {
            @Override
            public void onMarketNetworkRequestSuccess(int mode, JSONObject response) {
                // A response without a "banner" object leaves adView as it was, hidden or not.
                final JSONObject banner = response.optJSONObject("banner");
                if (banner == null)
                    return;
                // adView must be an ImageView, or this cast throws; image and link are read with
                // optString, so missing keys give empty strings.
                Glide.with(context).load(banner.optString("image")).apply(placeholderOptions).into((ImageView) adView);
                adView.setVisibility(View.VISIBLE);
                adView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLink(context, banner.optString("link"), null);
                    }
                });
            }

            @Override
            public boolean onMarketNetworkRequestFail(int mode, boolean networkConnected) {
                // Both failure callbacks return true and leave adView untouched.
                return true;
            }

            @Override
            public boolean onMarketNetworkRequestConnectionError(int mode) {
                return true;
            }
        };
        new MarketRequest(context, new HashMap<String, String>(), 40, listener, false)
                .requestEndpoint(BetterActivity.getRequestTag(), true, 1);
    }

    public static void shareText(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // The chooser lets the user pick a target app each time instead of a remembered default.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.intent_chooser_share)));
    }

    public static void shareApk(Context context) {
        try {
            ApplicationInfo apk = context.getApplicationInfo();
            // sourceDir is the installed APK itself, which is copied so it can be shared through
            // the FileProvider.
            File src = new File(apk.sourceDir);

            // Returns silently when the cache folder is neither present nor creatable.
            File tempDir = new File(context.getCacheDir() + "/ExtractedApk");
            if (!tempDir.isDirectory())
                if (!tempDir.mkdirs())
                    return;

            // The name comes out as "mobiletv.apk" after removing spaces and lowercasing; an
            // earlier copy with that name is overwritten, because FileOutputStream truncates it.
            File dst = new File(
                    tempDir.getPath() + "/" + "MobileTV".replace(" ", "").toLowerCase() + ".apk");

            // Try to create the file.
            if (!dst.exists())
                if (!dst.createNewFile())
                    return;

            // Make the copy; both streams are closed even when it fails
            try (InputStream source = new FileInputStream(src);
                 OutputStream target = new FileOutputStream(dst)) {

                int len;
                byte buf[] = new byte[1024];
                // Copies 1024 bytes at a time until read returns -1 at end of file.
                while ((len = source.read(buf)) > 0) {
                    target.write(buf, 0, len);
                }
            }

            // The authority must match the FileProvider declared in the manifest with this package
            // name plus ".provider", or getUriForFile throws and the catch below only prints it.
            Uri u = FileProvider.getUriForFile(context,
                    apk.packageName + ".provider", dst);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            intent.putExtra(Intent.EXTRA_STREAM, u);
            // Without this flag the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.intent_chooser_share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getCurrencyLabel(Context context) {
        // Carrier builds show the standard currency label; all other builds show coins.
        return context.getString(BuildFlavor.MOBILE_CARRIER ?
                R.string.currency_standard : R.string.currency_coins);
    }

    public static void openFloatingPlayer(Context context, int id, String caption, String streamLink) {
        if (!isNetworkConnected(context)) {
            BetterActivity.showToast(context, R.string.toast_no_internet, 0, BetterActivity.ToastType.ERROR);
            return;
        }
        Intent newActivity = new Intent(context, FloatingPlayerActivity.class);
        newActivity.putExtra("floatingWindowId", id);
        newActivity.putExtra("caption", caption);
        newActivity.putExtra("streamLink", streamLink);
        // NEW_TASK lets this start from a non-Activity context such as a service or the
        // application context.
        newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newActivity);
    }

    public static void openProductPlayer(Context context, String caption, String streamLink, String streamImage) {
        // Product playback has no id, starts at 0, has no subtitle and shows no ads.
        startPlayer(context, null, caption, streamLink, streamImage, 0, null, false);
    }

    public static void startPlayer(Context context, String id, String caption, String streamLink, String streamImage, long startTime, String subtitle, boolean hasIva) {
        if (!isNetworkConnected(context)) {
            BetterActivity.showToast(context, R.string.toast_no_internet, 0, BetterActivity.ToastType.ERROR);
            return;
        }
        Intent newActivity = new Intent(context, PlayerActivity.class);
        newActivity.putExtra("caption", caption);
        newActivity.putExtra("streamLink", streamLink);
        newActivity.putExtra("streamImage", streamImage);
        newActivity.putExtra("streamSubtitle", subtitle);
        newActivity.putExtra("productID", id);
        newActivity.putExtra("productStartTime", startTime);
        newActivity.putExtra("streamShowAds", hasIva);
        // No NEW_TASK flag is set here, so context must be able to start an activity in its own
        // task, as an Activity can.
        context.startActivity(newActivity);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network gives null and so false; a network that exists but is still connecting
        // also gives false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The method is synchronized on the class, so concurrent callers reach DeviceIdentity one at a
     * time.
     */
    public static synchronized String getUserIdentifier(Context context) {
        return DeviceIdentity.getIdentifier(context);
    }

    public static void openLink(Context context, String link, String caption) {
        Intent intent = new Intent();
        // Web links open inside the app's WebActivity; everything else becomes an ACTION_VIEW
        // intent.
        if(AppConstants.isWebLink(link)) {
            intent.setClass(context, WebActivity.class);
            intent.putExtra("url", link);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            // Internal links are bound to this package so no other app can take them.
            if(AppConstants.isInternalLink(link))
                intent.setPackage(context.getPackageName());
            intent.setData(Uri.parse(link));
        }

        // A null or empty caption adds no extra at all.
        if (caption != null && caption.length() > 0)
            intent.putExtra("caption", caption);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String buildFeedbackEmailBody(Context context) {
        // Builds a footer followed by one "key: value" line each for uid, app version, SDK level,
        // manufacturer-brand and model, for example "OS: 28".
        String body = context.getString(R.string.feedback_email_footer)
                + "\nuid: " + ProfileHelper.getUid(context)
                + "\nAppVer: 8.1.2.g"
                + "\nOS: " + Build.VERSION.SDK_INT
                + "\nBrand: " + Build.MANUFACTURER + "-" + Build.BRAND
                + "\nModel: " + Build.MODEL;
        return body;
    }

    public static TextView setTextViewText(View root, int viewId, CharSequence value) {
        // The view found under viewId must be a TextView, since the generic findViewById result is
        // passed as one.
        return setTextOrHide(root.findViewById(viewId), value);
    }

    public static TextView setTextOrHide(TextView textView, CharSequence value) {
        int visibility = View.GONE;

        // On null or empty value the old text is kept but the view is hidden, so showing it again
        // later without new text would display stale content.
        if (value != null && value.length() > 0) {
            textView.setText(value);
            visibility = View.VISIBLE;
        }

        textView.setVisibility(visibility);
        return textView;
    }

    public static TextView setOldPriceText(View root, CharSequence value) {
        TextView textView = root.findViewById(R.id.product_price_old);
        // Visibility is left as it is, unlike the other setters here.
        textView.setText(value);
        return textView;
    }

    public static TextView setOptionalText(View root, int textViewId, String value) {
        TextView textView = root.findViewById(textViewId);
        // The literal string "null" counts as absent, like null and empty.
        if (value == null || value.length() <= 0 || value.equals("null")) {
            textView.setVisibility(View.GONE);

            // The parent is hidden too, so a label next to the text disappears with it; only the
            // TextView itself is made visible in the other branch.
            View container = (View) textView.getParent();
            container.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
        }

        return textView;
    }

    public static String toLocalDigits(String value) {
        char[] digits;
        // Only ASCII '0' to '9' are replaced; subtracting 0x30 turns '0' into index 0 and '7' into
        // index 7, and all other characters are copied as they are.
        if (digitLanguages[0].equals("fa"))
            digits = persianDigits;
        else if (digitLanguages[1].equals("fa"))
            digits = arabicDigits;
        else
            return value;

        StringBuilder localizedDigits = new StringBuilder();
        for (int i = 0; i < value.length(); i++)
            localizedDigits.append(
                    ((value.charAt(i) >= '0' && value.charAt(i) <= '9') ? digits[value.charAt(i)-0x30] : value.charAt(i))
            );
        return localizedDigits.toString();
    }

    public static String buildFaqUrl(Context context) {
        // The app label fills the provider parameter.
        return String.format("http://portal.example/faq.php?provider=%1s&lang=",
                App.getAppLabel(context));
    }

    public static Typeface loadAppFont(Context context) {
        return TypefaceUtils.load(context.getAssets(), "fonts/irsans.ttf");
    }

    public static int currentDayOfYear() {
        // Uses the device's default time zone and locale, returning 1 to 366; 1 February gives 32.
        Calendar calendar = GregorianCalendar.getInstance();
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * channelType indexes logoCategories and must be 0 to 3, or the lookup throws; slug "abc" with
     * type 1 gives ".../logos/rd/large/abc.png".
     */
    public static String buildLogoUrl(String slug, int channelType) {
        return "http://dl.portal.example/app/logos/" +
                logoCategories[channelType] +
                "large/" +
                slug +
                ".png";
    }

    public static void setYearPickerRange(Context context, NumberPicker yearPicker) {
        // Only the country of the current configuration locale matters, not the language.
        String country = context.getResources().getConfiguration().locale.getCountry();
        if (country.equals("IR")) {
            // Minimum and maximum are set before the value, so the value falls inside the range
            // when it is applied; both ranges span 100 years and preselect the year 20 below the
            // maximum.
            yearPicker.setMinValue(1294);
            yearPicker.setMaxValue(1394);
            yearPicker.setValue(1374);
        } else {
            yearPicker.setMinValue(1915);
            yearPicker.setMaxValue(2015);
            yearPicker.setValue(1995);
        }
    }

    public static void putPrefLong(Context context, String key, long value) {
        // apply updates memory at once and writes to disk in the background, so a following
        // getPrefLong already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getPrefLong(Context context, String key) {
        // Missing keys return 0, so a stored 0 cannot be told apart from an unset key.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }

    public static String getStoreUrl(Context context) {
        // Direct-download and carrier builds get a fixed URL and never reach the store lookup.
        if (BuildFlavor.DIRECT_DOWNLOAD)
            return "http://dl.portal.example";
        if (BuildFlavor.MOBILE_CARRIER)
            return "http://operators.example/mobile";
        if (BuildFlavor.TELECOM_CARRIER)
            return "http://operators.example/telecom";

        int storeIndex;
        // The enum ordinal indexes StoreLinks.urlFormats, so that array must follow the enum's
        // declaration order; builds with no store flag use index 0.
        if (BuildFlavor.BAZAAR) storeIndex = StoreLinks.Store.BAZAAR.ordinal();
        else if (BuildFlavor.MYKET) storeIndex = StoreLinks.Store.MYKET.ordinal();
        else if (BuildFlavor.JHUB) storeIndex = StoreLinks.Store.JHUB.ordinal();
        else if (BuildFlavor.GOOGLE_PLAY) storeIndex = StoreLinks.Store.GOOGLEPLAY.ordinal();
        else if (BuildFlavor.IRANAPPS) storeIndex = StoreLinks.Store.IRANAPPS.ordinal();
        else storeIndex = 0;

        final String packageName = context.getPackageName();
        // The package name fills the format's placeholder to form the listing URL.
        return String.format(StoreLinks.urlFormats[storeIndex], packageName);
    }
}
