/*
 * Vertical topic progress column that stacks three coloured values on top of a grey empty segment
 * at the bottom. setProgress turns the empty count into a percentage of the total, lets the parent
 * store the three values, then shifts each of them by that percentage. onDraw paints the coloured
 * segments from the bottom and the grey segment last, so it covers their lower part. Size and
 * horizontal bounds are fixed as in the plain vertical view, and no background track is drawn.
 */
package me.firecracker.common.ui.details.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.ui.TopicQuadrupleProgressBar;
import me.firecracker.common.utils.DrawUtils;

public class VerticalTopicProgressView extends TopicQuadrupleProgressBar {
    private Paint mEmptyPaint;
    /**
     * Empty share as a percentage of maxValue, from 0 to 100, also added to each of the three
     * values.
     */
    protected float mValueEmpty;

    public VerticalTopicProgressView(Context context) {
        super(context);
    }

    public VerticalTopicProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTopicProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs the parent's initialisation first, then adds the light grey paint for the empty
     * segment.
     */
    @Override
    protected void init(AttributeSet attrs) {
        super.init(attrs);
        mEmptyPaint = new Paint();
        mEmptyPaint.setColor(Color.rgb(200, 200, 200));
        mEmptyPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                (int) getContext().getResources().getDimension(R.dimen.border_margin_1_5),
                (int) getContext().getResources().getDimension(R.dimen.vertical_big_progress_height)
        );
    }

    @Override
    protected int getProgressBottom() {
        return getWidth() / 2 + PROGRESS_BOTTOM / 2;
    }

    @Override
    protected int getProgressTop() {
        return getWidth() / 2 - PROGRESS_BOTTOM / 2;
    }

    /**
     * Set the progress values
     *
     * @param maxValue total amount
     * @param empty empty amount
     * @param value1
     * @param value2
     * @param value3
     */
    public void setProgress(int maxValue, int empty, int value1, int value2, int value3) {
        // Example: maxValue 10 and empty 2 give 20; if the parent stores value1 as 30, it becomes
        // 50, so once the grey 20 % is drawn over it, the first colour shows between 20 % and 50 %
        // of the height.
        mValueEmpty = empty * 100f / maxValue;
        // The parent overload must run before the shift, because the shift adds to whatever it
        // stores in mValue1 to mValue3.
        setProgress(maxValue, value1, value2, value3);
        // stack the values on top of the empty part
        mValue1 += mValueEmpty;
        mValue2 += mValueEmpty;
        mValue3 += mValueEmpty;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        if (mValue3 != 0) {
            DrawUtils.drawVertRoundRect(canvas, getProgressTop(), h - (int) (mValue3 * h / 100f), getProgressBottom(), h, mV3Paint);
        }
        if (mValue2 != 0) {
            DrawUtils.drawVertRoundRect(canvas, getProgressTop(), h - (int) (mValue2 * h / 100f), getProgressBottom(), h, mV2Paint);
        }
        if (mValue1 != 0) {
            DrawUtils.drawVertRoundRect(canvas, getProgressTop(), h - (int) (mValue1 * h / 100f), getProgressBottom(), h, mV1Paint);
        }
        // Drawn last so the grey bottom part covers the lower ends of the coloured segments.
        if (mValueEmpty != 0) {
            DrawUtils.drawVertRoundRect(canvas, getProgressTop(), h - (int) (mValueEmpty * h / 100f), getProgressBottom(), h, mEmptyPaint);
        }
    }
}
