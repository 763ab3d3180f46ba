/*
 * A full-screen image viewer. show() passes a file path with an optional caption and citation.
 * onCreate decodes the file into a bitmap, shows it in a zoomable PhotoView, and builds one HTML
 * text from the two strings for a QuestionWebView panel at the bottom. The show and hide views
 * slide that panel between a third of the display height and a short fixed height, and switch its
 * scrolling on or off. If the file is missing or cannot be decoded, the activity finishes. The
 * bitmap belongs to this activity and is recycled in onDestroy.
 */
package me.firecracker.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.html.QuestionWebView;

public class ImageViewActivity extends FCActivity {

    private static final String LOG_TAG = ImageViewActivity.class.getSimpleName();
    private static final String FILE_ID = "file";
    private static final String CAPTION_ID = "caption";
    private static final String CITATION_ID = "citation";

    private PhotoView mImageView;
    private File       mFile;
    /**
     * This is the only reference kept to the decoded image, so onDestroy can recycle it.
     */
    private Bitmap     mBitmap;

    private View mShowCaption;
    private View mHideCaption;
    private View mTextLayout;
    private QuestionWebView mCaption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mImageView = (PhotoView) findViewById(R.id.imageview);
        mImageView.setBackgroundColor(Color.WHITE);
        mTextLayout = findViewById(R.id.text_layout);
        mCaption = (QuestionWebView) findViewById(R.id.caption);
        // The panel starts collapsed, so the caption does not scroll until it is expanded.
        mCaption.enableScroll(false);
        mCaption.setTextParams(TheApp.getColorResId(R.color.textColor_dark), false);
        mCaption.setFont("Merriweather-Light");
        mShowCaption = findViewById(R.id.show_caption);
        mHideCaption = findViewById(R.id.hide_caption);
        mShowCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel grows to full size before the animation starts. On a 1920 px tall
                // display it becomes 640 px.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TheApp.getDisplayHeight() / 3);
                lp.gravity = Gravity.BOTTOM;
                mTextLayout.setLayoutParams(lp);

                // The panel slides up from 80% of its own height below its final place to 0. With
                // 640 px it starts 512 px lower.
                Animation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.8f, Animation.RELATIVE_TO_SELF, 0.f);

                animation.setDuration(300);

                // The toggles switch at once and scrolling is enabled as soon as the panel starts
                // opening.
                mShowCaption.setVisibility(View.GONE);
                mHideCaption.setVisibility(View.VISIBLE);
                mCaption.enableScroll(true);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mTextLayout.startAnimation(animation);
            }
        });
        mHideCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The panel slides down by 80% of its own height while still full size.
                Animation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.8f);
                animation.setDuration(300);

                // The show toggle is hidden too, so neither toggle appears during the 300 ms
                // slide.
                mHideCaption.setVisibility(View.GONE);
                mCaption.enableScroll(false);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                                    // The panel shrinks to border_margin_triple only after the
                                    // slide ends. Shrinking earlier would cut the panel before it
                                    // moved.
                                    mShowCaption.setVisibility(View.VISIBLE);
                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.border_margin_triple));
                                    lp.gravity = Gravity.BOTTOM;
                                    mTextLayout.setLayoutParams(lp);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mTextLayout.startAnimation(animation);
            }
        });

        // The path extra must be present, because File(String) rejects null. show() always
        // supplies it.
        mFile = new File(getIntent().getStringExtra(FILE_ID));

        if (mFile.exists()) {

            // decodeFile returns null for data it cannot decode, and that case also finishes the
            // activity.
            mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());

            if (mBitmap != null) {

                mImageView.setImageBitmap(mBitmap);

                String caption = getIntent().getStringExtra(CAPTION_ID);
                String citation = getIntent().getStringExtra(CITATION_ID);


                String description = null;
                // A null value, an empty one and the literal text "null" all count as absent.
                if (caption != null && caption.length() != 0 && !caption.equals("null")) {
                    description = caption;
                }
                if (citation != null && citation.length() != 0 && !citation.equals("null")) {
                    // Both parts are joined with an HTML line break, so "A" and "B" become
                    // "A<br/>B".
                    if (description != null) {
                        description += "<br/>";
                        description += citation;
                    } else {
                        description = citation;
                    }
                }
                // With neither caption nor citation, the whole text panel is hidden.
                if (description == null) {
                    mTextLayout.setVisibility(View.GONE);
                } else {

                    mCaption.setHtml(description);
                    mCaption.updateView();
                }

            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is set to null after recycling, so the bitmap is recycled at most once.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                onOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onOptionsItemSelected;
    }

    @Override
    public void onBackPressed() {
        // super is FCActivity's version, which swallows IllegalStateException. The slide-down exit
        // animation then follows.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.hide_translate_down);
    }


    /**
     * Nothing happens when context is null or the file does not exist. file itself must be
     * non-null, while caption and citation may be null.
     */
    public static void show(Activity context, File file, String caption, String citation) {
        if (context != null && file.exists()) {
            Intent intent = new Intent(context, ImageViewActivity.class);
            intent.putExtra(FILE_ID, file.getAbsolutePath());
            intent.putExtra(CAPTION_ID, caption);
            intent.putExtra(CITATION_ID, citation);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.show_translate_up, 0);
        }
    }
}
