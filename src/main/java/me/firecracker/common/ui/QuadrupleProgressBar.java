/*
 * Draws a horizontal bar of three stacked segments (red, yellow and green) over a rounded
 * background, with the combined count printed below it. setProgress turns the three counts into
 * cumulative percentages and invalidates. onDraw then paints the green, yellow and red lengths in
 * that order, so each shorter segment lies over the longer one. The background paint comes from
 * updateNightMode, which init calls after reading the optional bg_color attribute. The text colour
 * also follows the night-mode preference.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.DrawUtils;

public class QuadrupleProgressBar extends View {

    private static final String LOG_TAG = "QuadrupleProgressBar";

    private static final int PROGRESS_TOP = 0;
    /**
     * Bar bottom in pixels, read once from the application resources when the class loads;
     * subclasses can supply another value through getProgressBottom.
     */
    protected static final int PROGRESS_BOTTOM = (int) (TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.progress_height));
    /**
     * Shared by all instances: it starts at twice the bar height, but every init overwrites it
     * with the minimum_textsize dimension. onDraw also uses it to clamp the label position.
     */
    protected static int TEXT_SIZE = PROGRESS_BOTTOM * 2;

    /**
     * Cumulative percentages of the maximum, not separate shares: mValue2 includes mValue1, and
     * mValue3 includes both.
     */
    protected float mValue1;
    protected float mValue2;
    protected float mValue3;
    protected int mReadyCount;

    private int mBGColor;

    protected Paint mBGPaint;
    protected Paint mV1Paint;
    protected Paint mV2Paint;
    protected Paint mV3Paint;
    protected Paint mTextPaint;

    public QuadrupleProgressBar(Context context) {
        super(context);
        init(null);
    }

    public QuadrupleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public QuadrupleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        // Default background used when no bg_color attribute is given; it must be set before
        // updateNightMode below reads it.
        mBGColor = Color.argb(10, 23, 0, 56);

        if(attrs!=null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.QuadrupleProgressBar);
            if (ta != null) {
                mBGColor = ta.getColor(R.styleable.QuadrupleProgressBar_bg_color, mBGColor);
                ta.recycle();
            }
        }

        boolean isNight = new Prefs().isNightMode();
        updateNightMode(isNight);

        mV1Paint = new Paint();
        mV1Paint.setColor(TheApp.getColorResId(R.color.rateRed));
        mV1Paint.setAntiAlias(true);

        mV2Paint = new Paint();
        mV2Paint.setColor(TheApp.getColorResId(R.color.rateYellow));
        mV2Paint.setAntiAlias(true);

        mV3Paint = new Paint();
        mV3Paint.setColor(TheApp.getColorResId(R.color.rateGreen));
        mV3Paint.setAntiAlias(true);

        TEXT_SIZE = (int) getContext().getResources().getDimension(R.dimen.minimum_textsize);

        mTextPaint = new Paint();
        mTextPaint.setColor(TheApp.getColorResId(isNight ? R.color.textColor_gray : R.color.colorPrimaryDark));
        mTextPaint.setTextSize(TEXT_SIZE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
    }

    public void setTextColor(int color1) {
        boolean isNight = new Prefs().isNightMode();
        // In night mode the passed colour is ignored and the gray text colour is kept.
        mTextPaint.setColor(isNight ? TheApp.getColorResId(R.color.textColor_gray): color1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, while height is always the border_margin dimension
        // whatever the spec says; the count text is drawn on the bottom edge of that height.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int)getContext().getResources().getDimension(R.dimen.border_margin));
    }

    protected int getProgressBottom() {
        return PROGRESS_BOTTOM;
    }

    protected int getProgressTop() {
        return PROGRESS_TOP;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DrawUtils.drawRoundRect(canvas, 0, getProgressTop(), getWidth(), getProgressBottom(), mBGPaint);

        // Longest first: with max 10 and counts 2, 3 and 1 the percentages are 20, 50 and 60. On a
        // 200-pixel view green spans 0-120, yellow 0-100 and red 0-40, leaving 100-120 green and
        // 40-100 yellow visible.
        if(mValue3!=0) DrawUtils.drawRoundRect(canvas, 0, getProgressTop(), (int) (mValue3 * getWidth()/100), getProgressBottom(), mV3Paint);
        if(mValue2!=0) DrawUtils.drawRoundRect(canvas, 0, getProgressTop(), (int) (mValue2 * getWidth()/100), getProgressBottom(), mV2Paint);
        if(mValue1!=0) DrawUtils.drawRoundRect(canvas, 0, getProgressTop(), (int) (mValue1 * getWidth()/100), getProgressBottom(), mV1Paint);
        int x3 = (int) (mValue3 * getWidth() / 100);
        // Keeps the centred label inside the view: at least half a text size from the left edge
        // and at most one text size from the right edge.
        x3 = Math.min(getWidth() - TEXT_SIZE, Math.max(TEXT_SIZE/2, x3));
        canvas.drawText(""+mReadyCount, x3, getHeight(), mTextPaint);
    }

    public void setProgress(int maxValue, int value1, int value2, int value3) {
        mValue1 = value1 * 100.0f / maxValue;
        mValue2 = mValue1 + value2 * 100.0f / maxValue;
        mValue3 = mValue2 + value3 * 100.0f / maxValue;

        // Forces a one-percent sliver when a count is nonzero but its cumulative percentage came
        // out zero, so that count still shows.
        if(mValue1==0) if(value1!=0) mValue1 = 1;
        if(mValue2==0) if(value2!=0) mValue2 = 1;
        if(mValue3==0) if(value3!=0) mValue3 = 1;

        mReadyCount = value1 +value2 +value3;
        invalidate();
    }

    public void updateNightMode(boolean nightmode) {
        // Replaces the background paint rather than recolouring it; night mode uses a fixed light
        // gray, otherwise the configured mBGColor.
        mBGPaint = new Paint();
        mBGPaint.setColor(nightmode ? Color.rgb(200, 200, 200) : mBGColor);
        mBGPaint.setAntiAlias(true);
        invalidate();
    }
}
