/*
 * Plays the stream described by the launching intent's extras in a full-screen player view whose
 * bars are shown or hidden by taps. onCreate reads the extras and works out the resume key and
 * start position. For product streams it also sends a market request. onResume builds a
 * VideoPlayer from those values. onPause saves the playback position under the same key before
 * releasing the player, and onDestroy releases it fully. All show and hide steps go through one
 * Handler, so each path can cancel the other's pending runnable before posting its own.
 */
package com.welmenex.irib.player;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;
import com.welmenex.irib.network.MarketRequest;
import com.welmenex.irib.profile.ProfileHelper;

import ir.yrajabi.BetterActivity;
import ir.yrajabi.Config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayerActivity extends BetterActivity implements View.OnClickListener, MarketRequest.MarketRequestListener {
    /**
     * Set true only when a non-empty productID extra arrives; it is passed to VideoPlayer.prepare
     * as its seekTo flag, so only product streams start at a saved or given position.
     */
    private boolean hasProduct;
    /**
     * Preference key shared by the lookup in onCreate and the write in onPause: the product id
     * when Config.keyByProductId is set, otherwise the stream link itself.
     */
    private String playKey;
    private String productId;
    /**
     * Start position in milliseconds: the productStartTime extra if positive, else the value
     * onPause last stored under playKey.
     */
    private long startTime;
    private String streamLink;
    private String streamImage;
    private String streamSubtitle;
    private boolean showAds;

    /**
     * Points at the PlayerView itself, which both takes the tap listener and carries the system UI
     * flags.
     */
    private View controlsView;
    private boolean controlsVisible;
    /**
     * One handler for every delayed UI step, so removeCallbacks on it can cancel a runnable posted
     * by the opposite show or hide path.
     */
    private final Handler uiHandler = new Handler();
    private final Runnable hideSystemUiRunnable = new Runnable(){
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Sticky immersive with hidden navigation and status bar keeps the bars away until the
            // user swipes, and the LAYOUT flags keep the content laid out as if the bars were
            // gone, so it does not jump.
            controlsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    private final Runnable showActionBarRunnable = new Runnable(){
        @Override
        public void run() {
            // The action bar can be null when the theme has none, so every use is guarded.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private final View.OnTouchListener contentTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Each touch pushes auto-hide 3 seconds further out; returning false leaves the event
            // unconsumed so clicks still reach the view.
            scheduleHideControls(3000);
            return false;
        }
    };
    private void scheduleHideControls(int delayMillis) {
        // Removing first keeps at most one pending hide, so repeated calls restart the timer
        // instead of stacking hides.
        uiHandler.removeCallbacks(hideControlsRunnable);
        uiHandler.postDelayed(hideControlsRunnable, delayMillis);
    }
    /**
     * Clears controlsVisible and cancels a pending showActionBarRunnable, so a tap just before
     * cannot undo this; the system UI flags follow 300 ms later.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsVisible = false;
        uiHandler.removeCallbacks(showActionBarRunnable);
        uiHandler.postDelayed(hideSystemUiRunnable, 300);
    }

    private PlayerView playerView;
    private VideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.player_view);
        player = new VideoPlayer();
        
        // Starts true so the first tap takes the hideControls path.
        controlsVisible = true;
        controlsView = playerView;

        LinearLayout playerTitleLayout = findViewById(R.id.player_title_layout);
        applyViewMode(playerTitleLayout, 0);
        playerTitleLayout.setOnClickListener(this);

        hasProduct = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            streamLink = bundle.getString("streamLink");
            streamImage = bundle.getString("streamImage");
            streamSubtitle = bundle.getString("streamSubtitle");
            showAds = bundle.getBoolean("streamShowAds");

            String streamTitle = bundle.getString("caption");
            if (streamTitle != null) {
                MobileTvUtils.setTextOrHide(findViewById(R.id.player_title), streamTitle);
                setTitle(streamTitle);
            }

            startTime = bundle.getLong("productStartTime", 0);
            productId = bundle.getString("productID", "");
            // Example: with keyByProductId set and productID "p7", the position is stored under
            // "p7"; without it, it is stored under the stream URL.
            playKey = Config.keyByProductId ? productId : streamLink;

            // getString with a "" default means a missing productID gives an empty string rather
            // than null, so length() is safe here.
            if (productId.length() > 0) {
                hasProduct = true;
                if (startTime <= 0) {
                    startTime = MobileTvUtils.getPrefLong(this, playKey);
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("product", productId);
                // Request code 6, tagged with requestTag; the listener methods below take no
                // action on its outcome.
                new MarketRequest(this, ProfileHelper.withAuthParams(this, params), 6, this, false).requestEndpoint(BetterActivity.requestTag, false, 0);
            }
        }
        showAds = false;

        controlsView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(controlsVisible) {
                    hideControls();
                }else {
                    // Showing keeps only the layout flags, so the bars come back while the content
                    // keeps its full-screen layout.
                    controlsView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    controlsVisible = true;
                    // Cancels a system-UI hide still pending from a tap just before, which would
                    // otherwise re-hide the bars after they reappear.
                    uiHandler.removeCallbacks(hideSystemUiRunnable);
                    uiHandler.postDelayed(showActionBarRunnable, 300);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the controls 100 ms after creation, so playback opens full screen.
        scheduleHideControls(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new ExoPlayer is built on every resume because onPause releases it; VideoPlayer's
        // remembered position then wins over startTime.
        player.prepare(this, playerView, streamLink, streamImage, hasProduct, true, startTime);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remember where playback stopped for this stream
        if (player.exoPlayer != null) {
            // exoPlayer is null if prepare released it for lack of a view, so the position is only
            // stored while a player exists.
            MobileTvUtils.putPrefLong(this, playKey, player.exoPlayer.getCurrentPosition());
        }
        // Releases but keeps the position inside VideoPlayer, so the next onResume on this
        // activity seeks back to it.
        player.releasePlayerKeepPosition();
    }

    @Override
    public void onDestroy() {
        // Also clears the stored context; the saved position is left as it is.
        player.releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onMarketNetworkRequestSuccess(int requestCode, JSONObject response) {
    }

    @Override
    public boolean onMarketNetworkRequestFail(int requestCode, boolean authFailure) {
        return false;
    }

    @Override
    public boolean onMarketNetworkRequestConnectionError(int requestCode) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the title layout is registered with this listener in onCreate.
        switch (v.getId()) {
            case R.id.player_title_layout:
                applyViewMode(v, 2);
                break;
        }
    }
}
