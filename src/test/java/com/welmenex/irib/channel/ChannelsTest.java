/*
 * Exercises the channel screens end to end against the ApiServer: the main tabs and grid, channel
 * lists by type, refresh after failures, widget selection, and the channel page with its programme
 * guide. Each test builds an activity, waits with settle until its asynchronous views appear, then
 * clicks or refreshes and checks the started intents, visible views or fragment state. The guide
 * test fixes the server's clock so the live programme is predictable.
 */
package com.welmenex.irib.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welmenex.irib.AuthPrefs;
import com.welmenex.irib.MainActivity;
import com.welmenex.irib.R;
import com.welmenex.irib.ServerTestBase;
import com.welmenex.irib.network.BaseApiClient;
import com.welmenex.irib.player.PlayerActivity;
import com.welmenex.irib.profile.ProfileActivity;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.irib.web.WebActivity;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ChannelsTest extends ServerTestBase {

    /** The grid of the first channel list of activity, once it shows channels */
    private static RecyclerView grid(Activity activity) throws InterruptedException {
        settle(() -> {
            RecyclerView list = activity.findViewById(R.id.base_list);
            return list != null && list.getChildCount() > 0;
        });
        return activity.findViewById(R.id.base_list);
    }

    private static String name(RecyclerView grid, int position) {
        // position is an index among laid-out children, not an adapter position.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.channel_name)).getText().toString();
    }

    private static ChannelListFragment firstList(FragmentActivity activity) {
        // The activity's first fragment is taken to be the pager host, and the tag is the one
        // FragmentPagerAdapter gives the page at position 0 of the R.id.pager view.
        Fragment pager = activity.getSupportFragmentManager().getFragments().get(0);
        return (ChannelListFragment) pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    @Test
    public void mainShowsTvTabsChannelsSlidesAndBanner() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = grid(activity);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Three TV tabs, the third titled International; in the first list Nova One and Nova Sport
        // sit at positions 0 and 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("International", pager.getAdapter().getPageTitle(2));
        assertEquals("Nova One", name(grid, 0));
        assertEquals("Nova Sport", name(grid, 2));

        View slide = activity.findViewById(R.id.slide_image);
        View banner = activity.findViewById(R.id.ad);
        // The slide and banner appear asynchronously, so both must be visible before they are
        // clicked; each then starts an intent carrying its link as url.
        settle(() -> slide.getVisibility() == View.VISIBLE && banner.getVisibility() == View.VISIBLE);
        slide.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://portal.example/news", web.getStringExtra("url"));
        banner.performClick();
        assertEquals("https://portal.example/offer", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void refreshAfterConnectionLossShowsRetryThatReloads() throws Exception {
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent().putExtra("chType", 1)).setup().get();
        assertEquals("Voice Radio", name(grid(activity), 0));

        // Nothing is expected to listen on local port 1, so the refresh fails to connect and the
        // retry view appears with its Wi-Fi settings button shown.
        BaseApiClient.apiAddress = "http://127.0.0.1:1";
        firstList(activity).onRefresh();
        settle(() -> activity.findViewById(R.id.connection_error_retry_btn) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_error_wifi_settings_btn).getVisibility());

        // Pointing back at the server before retrying lets the reload succeed, so the retry button
        // leaves the tree and the radio channels return.
        BaseApiClient.apiAddress = server.address();
        activity.findViewById(R.id.connection_error_retry_btn).performClick();
        settle(() -> activity.findViewById(R.id.connection_error_retry_btn) == null);
        assertEquals("Culture Radio", name(grid(activity), 1));
    }

    @Test
    public void refusedListShowsEmptyNoticeAndUnreadableOneOffersRetry() throws Exception {
        // A status false answer should show the empty notice; an answer that is not JSON should
        // give the retry view without the Wi-Fi button, unlike a lost connection.
        answerWith("{\"status\":false}");
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent().putExtra("chType", 2)).setup().get();
        // For chType 2 the tab strip is expected to be GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.pager_tabs).getVisibility());
        settle(() -> activity.findViewById(R.id.list_empty_info).getVisibility() == View.VISIBLE);

        answerWith("<html>");
        firstList(activity).onRefresh();
        settle(() -> activity.findViewById(R.id.connection_error_retry_btn) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.connection_error_wifi_settings_btn).getVisibility());
    }

    @Test
    public void widgetModeReturnsThePickedChannel() throws Exception {
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class,
                new Intent().putExtra("chType", 0).putExtra("calledFromWidget", true)).setup().get();
        // Clicking the second card returns channel 2 and its large logo url, and the activity
        // finishes with RESULT_OK instead of opening the channel.
        grid(activity).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra("chID", 0));
        assertEquals("http://dl.portal.example/app/logos/tv/large/nova-news.png", result.getStringExtra("chIcon"));
    }

    @Test
    public void cardOpensChannelPageWithInfoDatesAndPlayOptions() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid(main).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), intent.getComponent().getClassName());

        // The intent the card started is reused to build ChannelActivity, so the page opens with
        // the same extras.
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        settle(() -> pager.getAdapter() != null);
        assertEquals("Nova One", activity.getTitle());
        // Five pages, the fourth, index 3, titled Today; the about text comes from the channel's
        // info.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Today", pager.getAdapter().getPageTitle(3));
        assertEquals("The general channel.", ((TextView) activity.findViewById(R.id.channel_info_about)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_play);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets a stream link under the server's address, and the floating player gets
        // the channel name as caption.
        assertEquals(server.address() + "/files/streams/nova-one.m3u8", player.getStringExtra("streamLink"));
        shadowOf(activity).clickMenuItem(R.id.menu_play_floating);
        assertEquals("Nova One", shadowOf(activity).getNextStartedActivity().getStringExtra("caption"));
    }

    @Test
    public void guideHighlightsLiveProgrammeAndArchiveAsksForLogin() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        // Fixing the server clock at 12:30 today in the local zone makes the live programme known;
        // finally puts the system clock back.
        server.setClock(Clock.fixed(LocalDate.now(zone).atTime(12, 30).atZone(zone).toInstant(), zone));
        try {
            ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class,
                    new Intent().putExtra("chID", 1)).setup().get();
            ViewPager pager = activity.findViewById(R.id.pager);
            settle(() -> pager.getAdapter() != null);
            // Page 3 is today's guide, found by the FragmentPagerAdapter tag for position 3.
            pager.setCurrentItem(3);
            ChannelEpgFragment guide = (ChannelEpgFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":3");
            RecyclerView list = guide.getView().findViewById(R.id.base_list);
            // Position 4 has a view holder only once it is laid out, so the wait covers both the
            // adapter and that row.
            settle(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(4) != null);

            assertTrue(guide.today);
            assertEquals("Midday News", guide.programs.get(4).name);
            View live = list.findViewHolderForAdapterPosition(4).itemView;
            // The programme at position 4, Midday News, is live at 12:30 and is the one painted
            // with this colour.
            assertEquals(0xff673ab7, ((ColorDrawable) live.getBackground()).getColor());

            // While logged out, clicking programme 0 opens ProfileActivity on the login page with
            // request code 100 instead of playing.
            guide.onProgramClick(0);
            ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ProfileActivity.class.getName(), login.intent.getComponent().getClassName());
            assertEquals(ProfileHelper.ProfilePage.PAGE_LOGIN, login.intent.getSerializableExtra("initialProfilePage"));
            assertEquals(100, login.requestCode);

            AuthPrefs.setLoggedIn(true);
            // Once logged in, the same click starts the player with that programme's url, which
            // must not be null.
            guide.onProgramClick(0);
            Intent player = shadowOf(activity).getNextStartedActivity();
            assertEquals(guide.programs.get(0).url, player.getStringExtra("streamLink"));
            assertNotNull(player.getStringExtra("streamLink"));

            // An answer asking for passed programmes keeps them beside the upcoming ones
            guide.programs.clear();
            // One programme ends before 12:30 and the other starts after it, and both are kept,
            // giving 2.
            guide.onMarketNetworkRequestSuccess(25, new JSONObject("{today:true,passed:true,time:'12:30:00',list:["
                    + "{time_start:'08:00:00',time_end:'09:00:00',length:'01:00:00'},"
                    + "{time_start:'20:00:00',time_end:'21:00:00',length:'01:00:00'}]}"));
            assertEquals(2, guide.programs.size());
        } finally {
            server.setClock(Clock.systemDefaultZone());
        }
    }
}
