/*
 * Draws a small square ring chart of three counts (unanswered, incorrect, correct) as pie slices
 * on a white disc with a white hole in the middle. setProgress stores the counts, turns them into
 * whole-degree angles and invalidates the view. onDraw reads those angles and lays the slices
 * clockwise from the top, or draws a gray ring crossed by a diagonal stroke when every angle is
 * zero. Until setProgress has been called, only the white disc is drawn. The border and hole sizes
 * are fractions of the current width.
 */
package me.firecracker.common.ui.product;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.AbstractRoundProgressBar;

public class ProductRoundProgressBarSmall extends AbstractRoundProgressBar {


    public ProductRoundProgressBarSmall(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProductRoundProgressBarSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductRoundProgressBarSmall(Context context) {
        super(context);
        init();
    }

    // Paint
    protected Paint[] mVPaint;
    protected Paint mGrayPaint;
    private int[] mValue;
    private int[] mRealValue;

    /**
     * Slice paints are indexed the same way as the setProgress arguments: 0 uses mark_0, 1 uses
     * rateRed and 2 uses rateGreen. The background paint is the one inherited field whose colour
     * is set here, and it is also passed to setLayerType.
     */
    protected void init() {
        mBGPaint = new Paint();
        mBGPaint.setColor(Color.WHITE);
        mBGPaint.setAntiAlias(true);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, mBGPaint);

        mVPaint = new Paint[3];
        mVPaint[0] = new Paint();
        mVPaint[0].setColor(TheApp.getColorResId(R.color.mark_0));
        mVPaint[0].setAntiAlias(true);

        mVPaint[1] = new Paint();
        mVPaint[1].setColor(TheApp.getColorResId(R.color.rateRed));
        mVPaint[1].setAntiAlias(true);

        mVPaint[2] = new Paint();
        mVPaint[2].setColor(TheApp.getColorResId(R.color.rateGreen));
        mVPaint[2].setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always a square whose side is the
        // mark_icon_width dimension.
        int w = (int) getResources().getDimension(R.dimen.mark_icon_width);
        setMeasuredDimension(w, w);
    }

    @Override
    protected int getBorderWidth() {
        // The border is 10% of the width on each side; a width of 40 px gives a 4 px border.
        return (int) (getWidth() * 0.1);
    }

    @Override
    protected int getCenterCircleRadius() {
        // The hole radius is 30% of the width; a width of 40 px gives a 12 px hole.
        return (int) (getWidth() * 0.3);
    }

    /**
     * Sets the three values and converts them to arc angles out of 360 degrees.
     *
     * @param value0 unanswered
     * @param value1 incorrect
     * @param value2 correct
     */
    public void setProgress(int value0, int value1, int value2) {
        // Fresh arrays on each call replace the previous values completely; the raw counts are
        // kept in mRealValue, while onDraw reads only the angles.
        mRealValue = new int[3];
        mValue = new int[3];
        mRealValue[0] = value0;
        mRealValue[1] = value1;
        mRealValue[2] = value2;
        // When the total is 0, each division is 0f/0, which gives NaN, and (int) NaN is 0. All
        // angles then become 0 and onDraw takes the empty-state branch.
        int maxValue = value0 + value1 + value2;
        // The casts truncate, so the angles can sum to a little under 360. For counts 1,2,4 (total
        // 7) the angles are 51, 102 and 205, which sum to 358.
        mValue[0] = (int) ((float) value0 * 360f / maxValue);
        mValue[1] = (int) ((float) value1 * 360f / maxValue);
        mValue[2] = (int) ((float) value2 * 360f / maxValue);
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The slice box is the view inset by the border on every side. For a 40 px width: border
        // 4, bw 32, centre (20, 20).
        int nBorderWidth = getBorderWidth();

        int bw = getWidth() - 2 * nBorderWidth;
        int bh = getHeight() - 2 * nBorderWidth;

        int cx = bw / 2 + nBorderWidth;
        int cy = bh / 2 + nBorderWidth;

        // The paint is created lazily on the first draw because its stroke width depends on the
        // width, which is still 0 in the constructors. A 40 px width gives a 6 px stroke.
        if (mGrayPaint == null) {
            mGrayPaint = new Paint();
            mGrayPaint.setColor(TheApp.getColorResId(R.color.mark_0));
            mGrayPaint.setAntiAlias(true);
            mGrayPaint.setStrokeWidth((int) (getWidth() * 0.15));
        }

        canvas.drawCircle(cx, cy, bw / 2, mBGPaint);

        // mValue stays null until setProgress runs, so before that only the white disc appears.
        if (mValue != null) {
            int sum = 0;
            for (int vl : mValue)
                sum += vl;
            if (sum == 0) {
                // empty state: gray ring crossed by a diagonal line
                int xx1 = (int) (bw * 0.35f);
                // A full mark_0 disc with the white hole painted over it leaves a gray ring.
                canvas.drawCircle(cx, cy, bw / 2, mVPaint[0]);
                canvas.drawCircle(cx, cy, getCenterCircleRadius(), mBGPaint);
                canvas.drawLine(cx - xx1, cy + xx1, cx + xx1, cy - xx1, mGrayPaint);
            } else {
                // Android arc angles start at 3 o'clock and grow clockwise, so -90 is 12 o'clock.
                // This fixed mark_0 wedge from -120 to -60 sits under the slices and covers the
                // few degrees that truncation leaves uncovered just before the top.
                canvas.drawArc(new RectF(nBorderWidth, nBorderWidth, bw + nBorderWidth, bh + nBorderWidth), -120, 60, true, mVPaint[0]);
                // Slices are laid out in the order unanswered, then correct, then incorrect, each
                // starting where the last ended. For angles 51, 102, 205 the slices span -90..-39,
                // -39..63 and 63..268.
                if (mValue[0] != 0)
                    canvas.drawArc(new RectF(nBorderWidth, nBorderWidth, bw + nBorderWidth, bh + nBorderWidth), -90, mValue[0], true, mVPaint[0]);
                if (mValue[2] != 0)
                    canvas.drawArc(new RectF(nBorderWidth, nBorderWidth, bw + nBorderWidth, bh + nBorderWidth), mValue[0] - 90, mValue[2], true, mVPaint[2]);
                if (mValue[1] != 0)
                    canvas.drawArc(new RectF(nBorderWidth, nBorderWidth, bw + nBorderWidth, bh + nBorderWidth), mValue[0] + mValue[2] - 90, mValue[1], true, mVPaint[1]);
                // The white hole is drawn last, so the slices show only as a ring.
                canvas.drawCircle(cx, cy, getCenterCircleRadius(), mBGPaint);
            }
        }
    }
}
