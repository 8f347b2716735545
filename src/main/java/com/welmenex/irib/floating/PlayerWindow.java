/*
 * Floating video player window run by the StandOutWindow framework. createAndAttachView inflates
 * the player layout and shows the loading wheel. onReceiveData with request code 1 then takes the
 * caption and stream link, points the video view at the link, sets the window title and installs
 * listeners that hide the wheel once the stream is prepared or fails. getParams gives a new window
 * equal width and height, and onResize fits the video to the window's current size.
 */
package com.welmenex.irib.floating;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.welmenex.irib.R;
import com.welmenex.irib.floating.standout.StandOutWindow;
import com.welmenex.irib.floating.standout.ui.Window;
import com.welmenex.irib.ui.widgets.ResizeableVideoView;

import ir.yrajabi.BetterActivity;

public class PlayerWindow extends MultiWindow {

    ResizeableVideoView videoView;
    ProgressWheel loadingWheel;
    String caption;
    String streamLink;

    public PlayerWindow() {
        caption = "";
        streamLink = "";
    }

    @Override
    public final void onReceiveData(int id, int requestCode, Bundle args) {
        // Only request code 1 is acted on; any other code is ignored.
        switch (requestCode) {
            case 1: {
                caption = args.getString("caption");
                streamLink = args.getString("streamLink");
                // If data arrives before the view has been created, caption and link are stored
                // but no playback is set up.
                if (videoView != null) {
                    videoView.setVideoPath(streamLink);

                    Window window = getWindow(id);
                    if (window != null) {
                        // The instanceof check also covers a null result when the window has no
                        // title view.
                        View title = window.findViewById(R.id.title);
                        if (title instanceof TextView) {
                            ((TextView) title).setText(caption);
                        }
                    }

                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // the completion listener. The loading wheel is hidden and the user told.
                    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            loadingWheel.setVisibility(View.GONE);
                            BetterActivity.showToast(PlayerWindow.this, R.string.toast_play_error, Toast.LENGTH_LONG, BetterActivity.ToastType.ERROR);
                            return true;
                        }
                    });

                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // Only hides the wheel; the stream itself is not touched here.
                            loadingWheel.setVisibility(View.GONE);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public final void createAndAttachView(FrameLayout frame) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.floating_player, frame, true);

        videoView = view.findViewById(R.id.floating_video_view);
        // Places the video surface above the window's other views.
        videoView.setZOrderOnTop(true);
        loadingWheel = view.findViewById(R.id.floating_video_loading);
        // loading indicator
        loadingWheel.setVisibility(View.VISIBLE);
    }

    @Override
    public final StandOutWindow.StandOutLayoutParams getParams(int id) {
        // Width and height both use centered_layout_width, so the window starts square.
        return new StandOutWindow.StandOutLayoutParams(id,
                getResources().getDimensionPixelSize(R.dimen.centered_layout_width),
                getResources().getDimensionPixelSize(R.dimen.centered_layout_width),
                Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public final void onResize(int id) {
        // fit the video to the window size
        try {
            // A null window or video view, as before creation, throws here and is caught and
            // logged.
            videoView.resize(getWindow(id).getWidth(), getWindow(id).getHeight());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final int getThemeStyle() {
        return android.R.style.Theme_Black;
    }
}
