/*
 * Lists the web resources found for one concept tag in three collapsible sections and plays a
 * picked YouTube video in an overlay panel. The tag id comes in as an intent extra set by show.
 * Without that extra, onCreate finishes at once. With it, onCreate starts an asynchronous load,
 * showing a progress bar instead of the scroll view until the load's callback fills the sections.
 * YouTube entries call back into playVideo, which drives the one player that
 * onInitializationSuccess hands over. The player is released and nulled in onDestroy, finish and
 * the second back press, so later calls check it for null.
 */
package me.firecracker.common.ui.annotator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import me.firecracker.common.Model.concept.ConceptResource;
import me.firecracker.common.Model.concept.ConceptResourceHolder;
import me.firecracker.common.Model.concept.ConceptResourcesHelper;
import me.firecracker.common.Model.concept.YoutubeConceptResource;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class ConceptResourceActivity extends YouTubeFailureRecoveryActivity implements Spoiler.OnSpoilerListener, YoutubeConceptResource.YoutubeCallback, YouTubePlayer.OnFullscreenListener {
    private ScrollView mScroll;
    private Spoiler mPubMedArticles;
    private Spoiler mYoutubeVideo;
    private Spoiler mWikipediaPages;
    private ProgressBar mProgress;
    /**
     * Extra key under which show stores the int tag id and onCreate reads it back.
     */
    private static final String CONCEPT_TAG_ID_KEY = "CONCEPT_TAG_ID";
    //==============================================================================================
    // Youtube player
    //==============================================================================================
    private View mYoutubePlayerPanel;
    private YouTubePlayerView mYoutubePlayerView;
    private YouTubePlayer mPlayer;
    /**
     * Last video id asked for, kept so a player that initializes after the request can still cue
     * it.
     */
    private String mVideoId;
    /**
     * Set only by the player's fullscreen callback; onBackPressed reads it to decide whether back
     * just leaves fullscreen.
     */
    private boolean mIsFullscreen = false;
    private int conceptTagId;
    /**
     * Starts this screen for a tag id; without the extra, onCreate finishes immediately.
     */
    public static void show(Activity context, int conceptTagId) {
        Intent intent = new Intent(context, ConceptResourceActivity.class);
        intent.putExtra(CONCEPT_TAG_ID_KEY, conceptTagId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concept_resource);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPubMedArticles = (Spoiler) findViewById(R.id.pubMedArticles);
        mYoutubeVideo = (Spoiler) findViewById(R.id.youtubeVideo);
        mWikipediaPages = (Spoiler) findViewById(R.id.wikipediaPages);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mScroll = (ScrollView) findViewById(R.id.scroll);
        mPubMedArticles.setTitle(R.string.pubMedArticles);
        mPubMedArticles.setIcon(R.drawable.concept_resources_link);
        mYoutubeVideo.setTitle(R.string.youtubeVideo);
        mYoutubeVideo.setIcon(R.drawable.concept_resources_play);
        mWikipediaPages.setTitle(R.string.wikipediaPages);
        mWikipediaPages.setIcon(R.drawable.concept_resources_link);
        mYoutubeVideo.setOnSpoilerListener(this);
        mWikipediaPages.setOnSpoilerListener(this);
        Intent intent = getIntent();
        if (intent.hasExtra(CONCEPT_TAG_ID_KEY)) {
            // The -1 default cannot be returned here because hasExtra was checked first.
            conceptTagId = intent.getIntExtra(CONCEPT_TAG_ID_KEY, -1);

            // Hides the scroll view until onFinish runs, which turns the progress off even when
            // the result is null.
            showProgress(true);
            new ConceptResourcesHelper().loadResourcesFor(conceptTagId, new ConceptResourcesHelper.OnFinishListener() {
                @Override
                public void onFinish(ConceptResourceHolder result) {
                    showProgress(false);
                    // null: the concept has no terms (or they could not be read); nothing to list.
                    if (result == null) return;
                    if (result.pubMedArticles != null) {
                        // A section is rebuilt only when its list is non-null; a null list leaves
                        // the section as it was.
                        mPubMedArticles.resetBody();
                        for (ConceptResource cr : result.pubMedArticles) {
                            mPubMedArticles.addBody(cr.getView(mPubMedArticles.getContext()));
                        }
                    }
                    if (result.youtubeVideo != null) {
                        mYoutubeVideo.resetBody();
                        for (ConceptResource cr : result.youtubeVideo) {
                            mYoutubeVideo.addBody(cr.getView(mYoutubeVideo.getContext()));
                            ((YoutubeConceptResource)cr).setYoutubeCallback(ConceptResourceActivity.this);
                        }
                    }
                    if (result.wikipediaPages != null) {
                        mWikipediaPages.resetBody();
                        for (ConceptResource cr : result.wikipediaPages) {
                            mWikipediaPages.addBody(cr.getView(mWikipediaPages.getContext()));
                        }
                    }
                }
            });

            mYoutubePlayerPanel = findViewById(R.id.youtube_panel);
            mYoutubePlayerPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the panel only hides it and pauses, so the same player stays ready
                    // for the next video.
                    mYoutubePlayerPanel.setVisibility(View.GONE);
                    stop();
                }
            });

            mYoutubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
            // Initialization is asynchronous; the player arrives later in onInitializationSuccess,
            // and until then mPlayer stays null.
            mYoutubePlayerView.initialize(TheApp.getInstance().getGoogleDeveloperKey(), this);
        }
        else {
            finish();
        }
    }

    /**
     * Pauses rather than releases, keeping the cued video and the player for reuse.
     */
    private void stop() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void playVideo(String videoId) {
        // A null id is ignored and leaves the previously stored id in place.
        if (videoId == null) {
            return;
        }
        mVideoId = videoId;
        // Before the player exists only the id is stored; onInitializationSuccess will cue it
        // later but neither plays it nor shows the panel.
        if (mPlayer != null) {
            mYoutubePlayerPanel.setVisibility(View.VISIBLE);
            mPlayer.cueVideo(videoId);
            mPlayer.play();
            // play is issued again one second later; the runnable rechecks mPlayer because the
            // activity may release it in between.
            TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // the player may have been released in the meantime
                    if (mPlayer != null) {
                        mPlayer.play();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        // A back press while fullscreen or while the panel is shown only leaves fullscreen, hides
        // the panel and pauses; the next back press releases the player and leaves.
        if (mIsFullscreen || mYoutubePlayerPanel.getVisibility() != View.GONE) {
            mPlayer.setFullscreen(false);
            mIsFullscreen = false;
            mYoutubePlayerPanel.setVisibility(View.GONE);
            stop();
        }
        else {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Releasing here too covers the back button and the missing-extra path, both of which end
        // through finish.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.finish();
    }

    private void showProgress(boolean show) {
        // The scroll view and the progress bar are shown one at a time, never together.
        mScroll.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onOpenStart() {
        // Opening the YouTube or Wikipedia section scrolls down 100 px so its new body comes into
        // view; the PubMed section has no listener, so it never scrolls.
        mScroll.smoothScrollBy(0, 100);
    }

    @Override
    public void onOpenEnd() {}

    @Override
    public void onCloseStart() {}

    @Override
    public void onCloseEnd() {}

    @Override
    public void onFullscreen(boolean isFullscreen) {
        mIsFullscreen = isFullscreen;
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        // Returns the same view that onCreate initializes with the developer key.
        return (YouTubePlayer.Provider) findViewById(R.id.youtube_view);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        Log.e("YouTubePlayerView", "YouTubePlayerView onInitializationSuccess wasRestored=" + wasRestored);
        mPlayer = player;
        mPlayer.setOnFullscreenListener(this);
        // A restored player already holds its video; otherwise a pending id is cued but not
        // played.
        if (!wasRestored && mVideoId != null) {
            mPlayer.cueVideo(mVideoId);
        }
    }
}
