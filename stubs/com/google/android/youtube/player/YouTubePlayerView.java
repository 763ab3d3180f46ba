// Local stand-in for the outside library class com.google.android.youtube.player.YouTubePlayerView.
// No video is streamed: the player records the cued video id and shows it as text
// ("Video: <id>") inside the view.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private TextView mLabel;
    private String mCuedVideoId;
    private boolean mPlaying = false;
    private boolean mFullscreen = false;

    public YouTubePlayerView(Context context) {
        super(context);
        init(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.BLACK);
        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Ignores the key and reports success synchronously; the library connects to YouTube's
        // service first.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    /** The id of the last cued video, or null. */
    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    private class Player implements YouTubePlayer {
        private OnFullscreenListener mFullscreenListener;

        @Override
        public void cueVideo(String videoId) {
            mCuedVideoId = videoId;
            mPlaying = false;
            mLabel.setText("Video: " + videoId);
        }

        @Override
        public void play() {
            // Only sets a flag, false if nothing was cued; the library starts real playback.
            mPlaying = mCuedVideoId != null;
        }

        @Override
        public void pause() {
            mPlaying = false;
        }

        @Override
        public void release() {
            mPlaying = false;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            if (mFullscreen != fullscreen) {
                mFullscreen = fullscreen;
                if (mFullscreenListener != null) {
                    mFullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }
    }
}
