/*
 * Shows the TV channel pager in the container, rotates slide images above it and routes the
 * options menu to the radio and web lists, the profile, the FAQ, a feedback mail and sharing.
 * Slides arrive from outside through showSlides, which stores the array and interval on the
 * activity and starts showSlide at index 0. Each showSlide posts nextSlideRunnable to load the
 * following index after slideTime ms, wrapping around at the end. Clicking the slide opens the
 * link of the one showing, and the pending callback is removed on destroy.
 */
package com.welmenex.irib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.channel.ChannelPagerFragment;
import com.welmenex.irib.channel.ChannelsActivity;
import com.welmenex.irib.profile.ProfileActivity;

import ir.yrajabi.BetterActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: TV channels by category under the rotating slides, and the main menu.
 */
public class MainActivity extends BetterActivity implements View.OnClickListener {

    /**
     * Runs the slide timer on the main thread; there is at most one pending nextSlideRunnable at a
     * time.
     */
    private final Handler slideHandler = new Handler();
    private final Runnable nextSlideRunnable = new Runnable() {
        @Override
        public void run() {
            showSlide(slideIndex + 1);
        }
    };
    private ImageView slideView;
    private JSONArray slides;
    private int slideIndex;
    private int slideTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        slideView = findViewById(R.id.slide_image);
        slideView.setOnClickListener(this);

        // Only on a fresh start: after recreation the fragment manager restores the pager itself,
        // and adding it again would stack a second one.
        if (savedInstanceState == null) {
            // TV channels
            Fragment fragment = new ChannelPagerFragment();
            Bundle args = new Bundle();
            // Type 0 is the TV entry of AppConstants.CHANNEL_TYPES.
            args.putInt("chType", 0);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this the pending slide callback would keep firing and loading images after the
        // activity is gone.
        slideHandler.removeCallbacks(nextSlideRunnable);
        super.onDestroy();
    }

    /**
     * Rotates the slides on the activity every slideTime ms, when it is the MainActivity.
     */
    public static void showSlides(Activity activity, JSONArray slides, int slideTime) {
        // Other activities, a null array or an empty one are ignored; the empty check also keeps
        // showSlide's modulo from dividing by zero.
        if (!(activity instanceof MainActivity) || slides == null || slides.length() == 0)
            return;
        MainActivity mainActivity = (MainActivity) activity;
        mainActivity.slides = slides;
        mainActivity.slideTime = slideTime;
        mainActivity.showSlide(0);
    }

    private void showSlide(int index) {
        // Cancelling first keeps a single timer chain when showSlides restarts the rotation.
        slideHandler.removeCallbacks(nextSlideRunnable);
        // Wraps the index: with 3 slides, index 3 becomes 0.
        slideIndex = index % slides.length();
        Glide.with(this).load(slides.optJSONObject(slideIndex).optString("image"))
                .apply(MobileTvUtils.placeholderOptions).into(slideView);
        slideView.setVisibility(View.VISIBLE);
        slideHandler.postDelayed(nextSlideRunnable, slideTime);
    }

    @Override
    public void onClick(View view) {
        // Opens the link of the slide now shown, with its title.
        JSONObject slide = slides.optJSONObject(slideIndex);
        MobileTvUtils.openLink(this, slide.optString("link"), slide.optString("title"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_radio:
                startActivity(new Intent(this, ChannelsActivity.class).putExtra("chType", 1));
                return true;
            case R.id.menu_web:
                startActivity(new Intent(this, ChannelsActivity.class).putExtra("chType", 2));
                return true;
            case R.id.menu_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                return true;
            case R.id.menu_faq:
                MobileTvUtils.openLink(this, MobileTvUtils.buildFaqUrl(this), getString(R.string.menu_faq));
                return true;
            case R.id.menu_feedback:
                // An ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject
                // and body go in as extras.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_feedback));
                email.putExtra(Intent.EXTRA_TEXT, MobileTvUtils.buildFeedbackEmailBody(this));
                startActivity(Intent.createChooser(email, getString(R.string.menu_feedback)));
                return true;
            case R.id.menu_share:
                MobileTvUtils.shareApk(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
