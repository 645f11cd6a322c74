/*
 * Adds two helpers to VideoView: looping set on the player once it is prepared, and scaling of the
 * drawn view on both axes.
 */
package com.teldatia.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView for the welcome screen's background video: can loop and be scaled up.
 */
public class VideoView_V2 extends VideoView {

    public VideoView_V2(Context context) {
        super(context);
    }

    public VideoView_V2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoopingVideo(final boolean looping) {
        // Replaces any prepared listener set earlier; looping applies only to a video prepared
        // after this call.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
            }
        });
    }

    public void setViewScale(float scaleX, float scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
    }
}
