// Local stand-in for the outside library interface com.google.android.youtube.player.YouTubePlayer.
package com.google.android.youtube.player;

/**
 * Only a few of the library player's methods are declared here.
 */
public interface YouTubePlayer {

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    void cueVideo(String videoId);

    void play();

    void pause();

    void release();

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);
}
