/*
 * Wraps one ExoPlayer for a PlayerView. prepare builds a fresh player and picks an HLS source for
 * URLs ending in .m3u8 or a progressive source otherwise. It then seeks, sets play-when-ready and
 * loads a poster bitmap as artwork. releasePlayerKeepPosition stores the content position before
 * releasing, so the next prepare on the same object resumes there rather than at startTime.
 * releasePlayer drops the player and context but leaves that position. exoPlayer is public and is
 * null whenever the player is released, and callers test it for that.
 */
package com.welmenex.irib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.welmenex.irib.App;

public final class VideoPlayer implements Player.Listener {
    /**
     * Static, so every instance and every rebuilt player shares one bandwidth estimate; it is
     * passed to both the player and the data source factory, so downloads feed the estimate.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(null).build();
    public ExoPlayer exoPlayer;
    private Context context;
    /**
     * Milliseconds; stays 0 until the first releasePlayerKeepPosition, and releasePlayer does not
     * reset it.
     */
    private long resumePosition;
    PlayerView playerView;

    public final void prepare(Context context, PlayerView playerView, String streamUrl, String streamImage, boolean seekTo, boolean playWhenReady, long startTime){
        this.context = context;
        this.playerView = playerView;

        // A new player on every call, so the caller releases the previous one first, as
        // PlayerActivity does in onPause.
        exoPlayer = new ExoPlayer.Builder(context).setTrackSelector(new DefaultTrackSelector(context)).setBandwidthMeter(bandwidthMeter).build();
        exoPlayer.addListener(this);
        // The listener is attached before this check; with no view the player is released straight
        // away and exoPlayer ends up null.
        if(playerView == null){
            releasePlayer();
            return;
        }
        playerView.setPlayer(exoPlayer);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, App.getAppLabel(context)), bandwidthMeter);
        MediaSource mediaSource;
        // A plain case-sensitive suffix test: "x/live.m3u8" goes to HLS, but "x/live.m3u8?t=1" or
        // "x/LIVE.M3U8" goes to the progressive branch.
        if(streamUrl.endsWith(".m3u8")){
            // HLS source built directly from the factory's settings
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
            // Lets HLS prepare from the playlist's declared codec data without first downloading
            // media segments.
            hlsFactory.setAllowChunklessPreparation(true);
            Uri uri = Uri.parse(streamUrl);
            mediaSource = hlsFactory.createMediaSource(MediaItem.fromUri(uri));
        }else{
            ProgressiveMediaSource.Factory extractorFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            Uri uri = Uri.parse(streamUrl);
            mediaSource = extractorFactory.createMediaSource(MediaItem.fromUri(uri));
        }
        // The two true arguments reset position and state, which is why the seek comes after this
        // call and not before.
        exoPlayer.prepare(mediaSource, true, true);
        if(seekTo){
            // Example: resumePosition 42000 and startTime 10000 seeks to 42000; on a first prepare
            // resumePosition is 0, so it seeks to 10000.
            exoPlayer.seekTo(resumePosition > 0 ? resumePosition : startTime);
        }

        new StringBuilder("init current position: ").append(resumePosition);

        exoPlayer.setPlayWhenReady(playWhenReady);

        // Keeps the last frame or artwork visible when the player is reset or released, instead of
        // blanking the view.
        playerView.setKeepContentOnPlayerReset(true);
        // getVideoFormat stays null until a video track's format is known, so the poster is
        // requested whenever none is known yet at this point.
        if(exoPlayer.getVideoFormat() == null && streamImage != null) {
            Glide.with(this.context).asBitmap().load(streamImage)
                    .listener(new RequestListener<Bitmap>() {
                @Override
                public final boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false leaves the failure to Glide's default handling; since
                    // submit() has no view target, nothing is shown.
                    return false;
                }

                @Override
                public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Wraps the bitmap with the view's resources so it scales for screen density;
                    // returning true marks the resource as handled.
                    VideoPlayer.this.playerView.setDefaultArtwork(new BitmapDrawable(VideoPlayer.this.playerView.getResources(), resource));
                    return true;
                }
            }).submit();
        }
    }
    public final void setPlayWhenReady(boolean playWhenReady) {
        if(exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    public final void releasePlayerKeepPosition() {
        if (exoPlayer != null) {
            // The content position leaves out any inserted ads, so resuming lands at the same
            // point in the stream itself.
            resumePosition = exoPlayer.getContentPosition();
            new StringBuilder("reset current position: ").append(resumePosition);
            exoPlayer.release();
            exoPlayer = null;
        }
    }
    public final boolean isReleased(){
        return exoPlayer == null;
    }
    public final void releasePlayer(){
        // The context is dropped here but resumePosition is kept, so the object can still be
        // prepared again with a new context.
        context = null;
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    public final void onTimelineChanged(Timeline timeline, int reason) {

    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {

    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {

    }

    @Override
    public final void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {

    }

    @Override
    public final void onVolumeChanged(float volume) {

    }

    @Override
    public final void onRenderedFirstFrame() {

    }
}
