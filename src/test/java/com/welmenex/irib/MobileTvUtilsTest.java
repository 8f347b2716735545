/*
 * Checks MobileTvUtils and the main menu under Robolectric, using one plain Activity per test
 * instance. Most tests call a helper, then read what it started from the shadow's queue of started
 * intents, the toasts shown, or the state of views and system services, and assert the values this
 * build produces.
 */
package com.welmenex.irib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welmenex.irib.web.WebActivity;
import com.welmenex.utils.StoreLinks;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobileTvUtilsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and an empty
     * queue of started intents.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes the next started intent off the queue, or null when none is left, so successive calls
     * check the starts in order.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainMenuOpensFaqFeedbackAndSharing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_faq);
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), faq.getComponent().getClassName());
        // The FAQ entry opens WebActivity with this url, and the activity built from that intent
        // takes its title from the caption extra.
        assertEquals("http://portal.example/faq.php?provider=Mobile TV&lang=", faq.getStringExtra("url"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, faq).setup().get();
        assertEquals("FAQ", web.getTitle());

        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        // The real intent sits in the EXTRA_INTENT of the intent that was started, as with a
        // chooser.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // With no profile saved getUid gives "0", so the mail body carries uid 0.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("\nuid: 0\n"));

        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri apk = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.welmenex.irib.provider/apk/mobiletv.apk", apk.toString());
    }

    @Test
    public void openLinkSendsEachKindOfLinkWhereItBelongs() {
        // Web addresses go to WebActivity with the caption, the app's own scheme stays in this
        // package with no caption, and anything else becomes a plain ACTION_VIEW for any app.
        MobileTvUtils.openLink(activity, "https://portal.example/news", "News");
        Intent web = next();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("News", web.getStringExtra("caption"));

        MobileTvUtils.openLink(activity, "mobile-tv://profile", "");
        Intent internal = next();
        assertEquals(activity.getPackageName(), internal.getPackage());
        assertNull(internal.getStringExtra("caption"));

        MobileTvUtils.openLink(activity, "tel:123", null);
        Intent other = next();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertNull(other.getPackage());
    }

    @Test
    public void playersOnlyShowAToastWhenOffline() {
        // A null active network sets up the offline state; both player helpers must then start
        // nothing and show the no-internet toast, two toasts in all.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MobileTvUtils.startPlayer(activity, "7", "Nova", "http://streams.example/7.m3u8", null, 0, null, false);
        MobileTvUtils.openFloatingPlayer(activity, 7, "Nova", "http://streams.example/7.m3u8");
        assertNull(next());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Under fa-rIR the range is in Iranian years: 1294 and 1374 are the default 1915 and 1995
     * below, each less 621.
     */
    @Test
    @Config(qualifiers = "fa-rIR")
    public void yearPickerCountsIranianYearsInIran() {
        NumberPicker years = new NumberPicker(activity);
        MobileTvUtils.setYearPickerRange(activity, years);
        assertEquals(1294, years.getMinValue());
        assertEquals(1374, years.getValue());
    }

    @Test
    public void pinnedShortcutIsRequestedOnlyWhenComplete() {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Intent intent = new Intent(activity, MainActivity.class).setAction(Intent.ACTION_VIEW);
        // A null icon or an empty label throws IllegalArgumentException before anything is pinned.
        assertThrows(IllegalArgumentException.class, () -> MobileTvUtils.addPinnedShortcut(activity, 5, "Nova", null, intent));
        assertThrows(IllegalArgumentException.class, () -> MobileTvUtils.addPinnedShortcut(activity, 5, "", icon, intent));

        MobileTvUtils.addPinnedShortcut(activity, 5, "Nova", icon, intent);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The number passed becomes the id as text, 5 giving "5", and the label becomes the short
        // label.
        assertEquals("5", pinned.get(0).getId());
        assertEquals("Nova", pinned.get(0).getShortLabel());
    }

    @Test
    public void textHelpersHideEmptyValuesAndLocaliseDigits() {
        LinearLayout parent = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setId(R.id.channel_info_about);
        parent.addView(text);
        // The text "null" counts as empty and hides the parent, not just the TextView;
        // setTextOrHide returns the view, GONE for "" and VISIBLE for text.
        MobileTvUtils.setOptionalText(parent, R.id.channel_info_about, "null");
        assertEquals(View.GONE, parent.getVisibility());
        assertEquals(View.GONE, MobileTvUtils.setTextOrHide(text, "").getVisibility());
        assertEquals(View.VISIBLE, MobileTvUtils.setTextOrHide(text, "On air").getVisibility());
        // Each digit is replaced by its local form while the colon and apostrophe stay.
        assertEquals("\u06f1\u06f2:\u06f0\u06f5'", MobileTvUtils.toLocalDigits("12:05'"));
    }

    @Test
    public void storeCurrencyYearsAndFontOfThisBuild() {
        // This build uses the Play url for the app's package, the "coins" label and years from
        // 1915 with 1995 preselected.
        assertEquals(StoreLinks.Store.GOOGLEPLAY, MobileTvUtils.getStore());
        assertEquals("https://play.google.com/store/apps/details?id=com.welmenex.irib", MobileTvUtils.getStoreUrl(activity));
        assertEquals("coins", MobileTvUtils.getCurrencyLabel(activity));
        NumberPicker years = new NumberPicker(activity);
        MobileTvUtils.setYearPickerRange(activity, years);
        assertEquals(1915, years.getMinValue());
        assertEquals(1995, years.getValue());
        assertNotNull(MobileTvUtils.loadAppFont(activity));
    }
}
