package com.welmenex.irib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.b.b.p;
import com.bumptech.glide.f.f;
import com.google.android.exoplayer2.ae;
import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.g.i;
import com.google.android.exoplayer2.g.k;
import com.google.android.exoplayer2.h.z;
import com.google.android.exoplayer2.j;
import com.google.android.exoplayer2.source.hls.a.e;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.x;
import com.welmenex.irib.App;

public final class VideoPlayer implements x.b {
    /**
     * Static, so every instance shares one bandwidth meter. It feeds both track selection and the
     * data source factory.
     */
    private static final i bandwidthMeter = new i();
    public ae exoPlayer;
    private Context context;
    private long resumePosition;
    PlayerView playerView;

    /**
     * Builds a fresh player on every call. PlayerActivity releases the previous one in onPause
     * before the next onResume calls this.
     */
    public final void prepare(Context context, PlayerView playerView, String streamUrl, String streamImage, boolean seekTo, boolean playWhenReady, long startTime){
        this.context = context;
        this.playerView = playerView;

        com.google.android.exoplayer2.trackselection.a_2.a_3 trackSelectionFactory = new com.google.android.exoplayer2.trackselection.a_2.a_3(bandwidthMeter);
        exoPlayer = j.a(context, new DefaultTrackSelector(trackSelectionFactory));
        exoPlayer.a(this);
        // Without a view, the player just built is released at once, leaving exoPlayer null and
        // context cleared.
        if(playerView == null){
            releasePlayer();
            return;
        }
        playerView.setPlayer(exoPlayer);
        playerView.setShowBuffering(true);

        k dataSourceFactory = new k(z.a(context, App.getAppLabel(context)), bandwidthMeter);
        com.google.android.exoplayer2.source.a_2 mediaSource;
        // Only URLs ending exactly in ".m3u8" take the HLS path; "a.m3u8?t=1" or "A.M3U8" go to
        // the other source.
        if(streamUrl.endsWith(".m3u8")){
            // HLS source built directly from the factory's settings
            com.google.android.exoplayer2.source.hls.j.a_2 hlsFactory = new com.google.android.exoplayer2.source.hls.j.a_2(dataSourceFactory);
            com.google.android.exoplayer2.h.a_2.b(!hlsFactory.h);
            hlsFactory.g = true;
            Uri uri = Uri.parse(streamUrl);
            hlsFactory.h = true;
            if (hlsFactory.d == null) {
                hlsFactory.d = new com.google.android.exoplayer2.source.hls.a.a_2(hlsFactory.a, hlsFactory.f_3,
                        hlsFactory.c != null ? hlsFactory.c : new e());
            }
            mediaSource = new com.google.android.exoplayer2.source.hls.j(uri, hlsFactory.a, hlsFactory.b, hlsFactory.e, hlsFactory.f_3,
                    hlsFactory.d, hlsFactory.g, hlsFactory.i, (byte) 0);
        }else{
            com.google.android.exoplayer2.source.i.a_2 extractorFactory = new com.google.android.exoplayer2.source.i.a_2(dataSourceFactory);
            Uri uri = Uri.parse(streamUrl);
            extractorFactory.g = true;
            if (extractorFactory.b == null) {
                extractorFactory.b = new c_2();
            }
            mediaSource = new com.google.android.exoplayer2.source.i(uri, extractorFactory.a, extractorFactory.b, extractorFactory.e,
                    extractorFactory.c, extractorFactory.f, extractorFactory.d, (byte) 0);
        }
        exoPlayer.a(mediaSource, true, true);
        if(seekTo){
            // A position kept by releasePlayerKeepPosition beats startTime; startTime applies only
            // when it is 0. E.g. resumePosition 0 and startTime 90000 seeks to 90000, while
            // resumePosition 12000 seeks to 12000 whatever startTime is.
            exoPlayer.a(resumePosition > 0 ? resumePosition : startTime);
        }

        new StringBuilder("init current position: ").append(resumePosition);

        exoPlayer.a(playWhenReady);

        // Keeps the shown frame or artwork when the player is reset.
        playerView.setKeepContentOnPlayerReset(true);
        // Artwork is fetched only for a non-null streamImage.
        if(exoPlayer.g == null && streamImage != null) {
            com.bumptech.glide.i request = com.bumptech.glide.c_2.b(this.context).d().a(streamImage);
            request.c = new f() {
                @Override
                public final boolean a(p e) {
                    return false;
                }

                @Override
                public final boolean a(Object resource) {
                    // Reads playerView when the callback fires, so the bitmap lands on whatever
                    // view the latest prepare set.
                    VideoPlayer.this.playerView.setDefaultArtwork((Bitmap) resource);
                    return true;
                }
            };
            request.a();
        }
    }
    public final void setPlayWhenReady(boolean playWhenReady) {
        if(exoPlayer != null) {
            exoPlayer.a(playWhenReady);
        }
    }

    /**
     * Stores the position before releasing so the next prepare can seek back. When the player is
     * already released this does nothing, and the earlier position stays.
     */
    public final void releasePlayerKeepPosition() {
        if (exoPlayer != null) {
            resumePosition = exoPlayer.s();
            new StringBuilder("reset current position: ").append(resumePosition);
            exoPlayer.i();
            exoPlayer = null;
        }
    }
    public final boolean isReleased(){
        return exoPlayer == null;
    }
    /**
     * Unlike releasePlayerKeepPosition, this leaves resumePosition untouched and also drops the
     * context.
     */
    public final void releasePlayer(){
        context = null;
        if (exoPlayer != null) {
            exoPlayer.i();
            exoPlayer = null;
        }
    }

    /**
     * Player events are ignored; these bodies only satisfy the listener interface.
     */
    @Override
    public final void a(af timeline) {

    }

    @Override
    public final void b() {

    }

    @Override
    public final void c() {

    }

    @Override
    public final void d() {

    }

    @Override
    public final void e() {

    }

    @Override
    public final void f() {

    }

    @Override
    public final void g() {

    }

    @Override
    public final void a() {

    }

    @Override
    public final void h() {

    }

    @Override
    public final void i() {

    }
}
