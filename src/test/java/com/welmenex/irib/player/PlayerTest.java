/*
 * Drives the video screens under Robolectric: PlayerActivity with its kept playback position and
 * its title and action-bar taps, VideoPlayer's choice of media source by link, and the floating
 * player that runs through FloatingPlayerActivity and the PlayerWindow service. Links point at the
 * server from ServerTestBase, so HLS playlists and PNG images are fetched from a real local
 * address. Timed UI changes are pushed on by idling the main looper for a set time, and media
 * loading is awaited with settle. The floating tests set ShadowSettings.setCanDrawOverlays before
 * the activity is created, because that flag decides between starting the window service and
 * asking for permission.
 */
package com.welmenex.irib.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.ServerTestBase;
import com.welmenex.irib.floating.FloatingPlayerActivity;
import com.welmenex.irib.floating.PlayerWindow;
import com.welmenex.irib.floating.standout.ui.Window;
import com.welmenex.irib.ui.widgets.ResizeableVideoView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the link for product "tv" from startTime, pauses and returns the position kept */
    private long playAndPause(String link, long startTime) {
        // productID chooses the preference key the position is kept under, which is why the result
        // is read back with getPrefLong under "tv"; productStartTime is the requested start
        // position.
        Intent intent = new Intent(app, PlayerActivity.class).putExtra("streamLink", link)
                .putExtra("productID", "tv").putExtra("productStartTime", startTime);
        // setup runs create, start and resume, and the test relies on pause to store the current
        // position under the product id.
        Robolectric.buildActivity(PlayerActivity.class, intent).setup().pause();
        return MobileTvUtils.getPrefLong(app, "tv");
    }

    @Test
    public void positionIsKeptPerProduct() {
        String link = server.address() + "/files/streams/intro-tv.m3u8";
        assertEquals(90000, playAndPause(link, 90000));
        // A start time of 0 leaves the 90000 kept by the previous run, so a zero start means
        // resume; the next line shows that a new nonzero start, 5000, replaces the kept value.
        assertEquals(90000, playAndPause(link, 0));
        assertEquals(5000, playAndPause(link, 5000));
    }

    @Test
    public void titleTapHidesTitleAndScreenTapTogglesActionBar() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MobileTvUtils.openProductPlayer(caller, "Mobile TV", server.address() + "/files/streams/intro-tv.m3u8", null);
        // openProductPlayer only starts PlayerActivity from the caller, so its intent is taken
        // from the caller's shadow and the activity is built by hand with it.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals("Mobile TV", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        View title = activity.findViewById(R.id.player_title_layout);
        title.performClick();
        assertEquals(View.GONE, title.getVisibility());

        // The 400 ms idle lets any delayed action-bar change run before each check; the bar starts
        // hidden, and each tap on the player view flips it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.player_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.player_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void hlsAndProgressiveLinksBuildTheirSources() throws Exception {
        VideoPlayer hls = new VideoPlayer();
        hls.prepare(app, new PlayerView(app), server.address() + "/files/streams/nova-one.m3u8", null, false, true, 0);
        // An m3u8 link must be loaded as HLS, which shows as an HlsManifest once the playlist has
        // been fetched.
        settle(() -> hls.exoPlayer.getCurrentManifest() instanceof HlsManifest);
        hls.releasePlayer();

        VideoPlayer progressive = new VideoPlayer();
        // The PNG link is not a playlist and must be played as progressive media; a PNG can't be
        // parsed as a media container, so the expected error code shows which kind of source was
        // built.
        progressive.prepare(app, new PlayerView(app), server.address() + "/files/images/nova-one.png", null, false, true, 0);
        settle(() -> progressive.exoPlayer.getPlayerError() != null);
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, progressive.exoPlayer.getPlayerError().errorCode);
        progressive.releasePlayer();
    }

    /** Opens the floating player from a channel and returns the activity it starts */
    private FloatingPlayerActivity openFloatingPlayer(String link) {
        MobileTvUtils.openFloatingPlayer(app, 7, "Nova One", link);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Only create is run, because with the overlay permission granted the activity starts the
        // service and finishes within it.
        return Robolectric.buildActivity(FloatingPlayerActivity.class, intent).create().get();
    }

    @Test
    public void floatingWindowPlaysTheLinkUnderItsCaption() {
        ShadowSettings.setCanDrawOverlays(true);
        String link = server.address() + "/files/streams/nova-one.m3u8";
        assertTrue(openFloatingPlayer(link).isFinishing());
        PlayerWindow service = Robolectric.buildService(PlayerWindow.class).create().get();
        // The activity started two service intents, and both are passed on in the order started,
        // with start ids 1 and 2, before the window is looked up.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // 7 is the channel id given to openFloatingPlayer, and it is used here as the window id.
        Window window = service.getWindow(7);
        assertTrue(window.isAttachedToWindow());
        assertEquals("Nova One", ((TextView) window.findViewById(R.id.title)).getText().toString());
        ResizeableVideoView video = window.findViewById(R.id.floating_video_view);
        assertEquals(link, shadowOf(video).getVideoPath());
        View wheel = window.findViewById(R.id.floating_video_loading);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        // Calling the prepared listener by hand, with a null player, must hide the loading wheel.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, wheel.getVisibility());

        window.layout(0, 0, 300, 200);
        // measure(0, 0) passes an unspecified spec with size 0, so the width of 300 must come from
        // the window laid out above and not from the spec.
        video.measure(0, 0);
        assertEquals(300, video.getMeasuredWidth());
    }

    @Test
    public void floatingPlayerWithoutOverlayPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        openFloatingPlayer(server.address() + "/files/streams/nova-one.m3u8");
        // Without the permission the app must open the system overlay-permission screen and show a
        // toast, and it must start no service.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.toast_floating_window_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
