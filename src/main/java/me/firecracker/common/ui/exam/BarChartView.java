/*
 * Bar chart of 40 bars with an animated percent marker. The frame stacks two children: a
 * horizontal, bottom-aligned LinearLayout of ImageView bars, and a DrawingLayer added after it
 * that paints the chart background and the marker. update rebuilds the bars from a
 * bar-index-to-value map, scales them to the largest value and staggers a bounce grow animation.
 * setCorrectAnswersPercent stores a fraction and animates the marker from zero up to it. Both the
 * frame and the overlay take their height from the background drawable's aspect ratio.
 */
package me.firecracker.common.ui.exam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class BarChartView extends FrameLayout {
    private LinearLayout mBarLayer; // for showing the bars
    private DrawingLayer mDrawingLayer; // for custom drawing and animations
    private Drawable mBg;

    /**
     * Fixed bar count, also used for the bar margins, the marker width and the animation stagger.
     */
    public static int getN() {
        return 40; // number of bars in the chart
    }

    public BarChartView(Context context) {
        super(context);
        init();
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Paint mPercentPaint;

    /**
     * The bar layer is added first and the drawing layer second, so the drawing layer is painted
     * above the bars.
     */
    private void init() {
        // create bars layout
        mBarLayer = new LinearLayout(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mBarLayer);
        mBarLayer.setLayoutParams(lp);
        mBarLayer.setOrientation(LinearLayout.HORIZONTAL);
        mBarLayer.setGravity(Gravity.BOTTOM);
        //create drawing layer
        mDrawingLayer = new DrawingLayer(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mDrawingLayer);
        mDrawingLayer.setLayoutParams(lp);
        mBg = TheApp.getDrawableResId(R.drawable.bar_chart_bg);

        // init paint for percents of correct answers
        mPercentPaint = new Paint();
        mPercentPaint.setTextSize(getResources().getDimension(R.dimen.big_textsize));
        mPercentPaint.setTextAlign(Paint.Align.RIGHT);
        mPercentPaint.setAntiAlias(true);
        // The marker colour follows night mode as read once here; a later change of the setting
        // does not recolour a chart that already exists.
        if (new Prefs().isNightMode()) {
            mPercentPaint.setColor(TheApp.getColorResId(R.color.textColor_gray));
        } else {
            mPercentPaint.setColor(TheApp.getColorResId(R.color.colorPrimary));
        }
    }

    /**
     * Keeps the measured width and sets the height to width times the background's intrinsic
     * height over its intrinsic width; for example, an 800 px width and a 400 by 200 drawable give
     * 400 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // calculate width and height according to content
        int width = getMeasuredWidth();
        int height = width * mBg.getIntrinsicHeight() / mBg.getIntrinsicWidth();
        // set the height
        setMeasuredDimension(width, height);
    }

    /**
     * Private class for drawing and other custom animations
     */
    private class DrawingLayer extends View {

        public DrawingLayer(Context context) {
            super(context);
        }

        public DrawingLayer(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DrawingLayer(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }


        /**
         * True from the construction of a PercentAnimation until its end callback; while true,
         * onDraw scales the percent by mInterpolatedTime.
         */
        private boolean mIsAnimatedNow = false;
        private float mInterpolatedTime;

        private class PercentAnimation extends Animation {

            /**
             * Sets the flag and resets the time in the constructor, before startAnimation, so a
             * draw that comes before the first frame shows 0 % instead of briefly showing the
             * final value.
             */
            public PercentAnimation() {
                mIsAnimatedNow = true;
                mInterpolatedTime = 0;
                setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mIsAnimatedNow = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mIsAnimatedNow = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            /**
             * A duration of 1.5 s with deceleration; fill-after keeps the final state once the
             * animation ends.
             */
            @Override
            public void initialize(int width, int height, int parentWidth, int parentHeight) {
                super.initialize(width, height, parentWidth, parentHeight);
                // initialize all the values that does not change during the animation
                setDuration(1500);
                setFillAfter(true);
                setInterpolator(new DecelerateInterpolator());
            }

            /**
             * Leaves the Transformation untouched, so the layer itself does not move; it only
             * records the progress and invalidates, so onDraw repaints the marker on each frame.
             */
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mInterpolatedTime = interpolatedTime;
                invalidate();
            }
        }


        /**
         * Same aspect-ratio sizing as the outer frame, so the overlay matches the chart's height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // calculate width and height according to content
            int width = getMeasuredWidth();
            int height = width * mBg.getIntrinsicHeight() / mBg.getIntrinsicWidth();
            // set the height
            setMeasuredDimension(width, height);
        }

        protected void animatePercent() {
            PercentAnimation anim = new PercentAnimation();
            startAnimation(anim);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A value of -1 means no percent has been set, and then neither the background nor the
            // marker is drawn. Otherwise the percent is a fraction from 0 to 1.
            float percent = mCorrectAnswersPercent;
            if (percent != -1f) {
                if (mIsAnimatedNow) {
                    percent = mInterpolatedTime * mCorrectAnswersPercent;
                }
                // draw the percent marker over the background
                int x = (int) (getWidth() * percent);
                int y = getHeight() / 4;
                int w_2 = getWidth() / getN() / 6;
                mBg.setBounds(0, 0, getWidth(), getHeight());
                mBg.draw(canvas);
                canvas.drawText(Math.round(percent * 100) + "%", x - w_2 * 5 , y + w_2 * 5, mPercentPaint);
                canvas.drawRect(x - w_2, y, x + w_2, getHeight() * 0.98f, mPercentPaint);
                canvas.drawCircle(x, y, w_2 * 5, mPercentPaint);
            }
        }

    }

    /**
     * Fraction of correct answers shown by the marker; -1 until it is set.
     */
    private float mCorrectAnswersPercent = -1;

    /**
     * Set the percent of correct answers
     *
     * @param percent - correct answers percent
     */
    public void setCorrectAnswersPercent(float percent) {
        // Every call restarts the marker animation from zero, even when the value is unchanged.
        mCorrectAnswersPercent = percent;
        if (mDrawingLayer != null) {
            mDrawingLayer.animatePercent();
        }
    }

    /**
     * @param data - data that should be displayed in the chart, bar index to value
     */
    public void update(final SparseArray<Integer> data, final boolean animatePercent) {
        // Bars may fill at most 65 % of the view height.
        final int height = (int) (getHeight() * 0.65f);
        // Before layout the height is 0, so the same call is scheduled again 500 ms later, and
        // this repeats until the view has a height.
        if (height == 0) {
            // the view has no height yet, retry later
            TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    update(data, animatePercent);
                }
            }, 500);
            return;
        }
        final int n = getN();
        // Per-side margin of a sixth of a bar slot, for example 800 / 40 / 6 = 3 px.
        final int border = getWidth() / n / 6;
        // first find out the max value
        int maxV = 0;
        // Only keys 0 to n - 1 are read; other keys in the map are ignored and missing keys count
        // as 0.
        for (int i = 0; i < n; i++) {
            Integer v = data.get(i);
            if (v != null && maxV < v) {
                maxV = v;
            }
        }

        // Old bars are removed so a repeated update replaces the chart instead of appending
        // another 40 bars.
        mBarLayer.removeAllViews();
        // create bars scaled according to this value
        for (int i = 0; i < n; i++) {
            ImageView bar = new ImageView(getContext());
            // Colour by position: bars 0 to 19 are red, 20 to 27 yellow and 28 to 39 green.
            if (i < n * 0.5f) {
                bar.setImageResource(R.drawable.bar_red);
            } else if (i < n * 0.7f) {
                bar.setImageResource(R.drawable.bar_yellow);
            } else {
                bar.setImageResource(R.drawable.bar_green);
            }
            bar.setScaleType(ImageView.ScaleType.FIT_XY);
            Integer v = data.get(i);
            int bar_h = 0;
            if (v == null) {
                v = 0;
            }
            // If every value is missing or 0, maxV stays 0 and all bars get height 0 without any
            // division. Otherwise, for example, v 3, maxV 6 and a 260 px limit give 130 px, and
            // the largest value reaches the full limit.
            if (maxV > 0) {
                bar_h = v * height / maxV;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, bar_h);
            // Zero width with weight 1 shares the row equally among the 40 bars.
            lp.weight = 1f;
            lp.leftMargin = border;
            lp.rightMargin = border;
            lp.bottomMargin = height / 50;
            bar.setLayoutParams(lp);
            mBarLayer.addView(bar);
            // Scales only vertically from 0 to full, with the pivot at y bar_h, the bar's bottom
            // edge, so each bar grows upward. Offsets of 1000 / 40 = 25 ms per index stagger the
            // bars, and the last one starts at 975 ms.
            ScaleAnimation anim = new ScaleAnimation(1f, 1f, 0, 1f, 0, bar_h);
            anim.setInterpolator(new BounceInterpolator());
            anim.setDuration(1000);
            anim.setStartOffset(1000 / n * i);
            bar.startAnimation(anim);
        }

        if (animatePercent && mDrawingLayer != null) {
            mDrawingLayer.animatePercent();
        }

    }


}
