/*
 * Draws a pie of three slices (red, yellow and green) sized by the shares of three counts, with
 * the total or an optional drawable in the middle. setProgress stores the raw counts, converts
 * each to whole degrees of a circle and invalidates. onDraw lays the slices clockwise from the top
 * over the background circle drawn with AbstractRoundProgressBar's mBGPaint. It then covers the
 * centre with that paint to leave a ring.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.DrawUtils;

public class RoundProgressBar extends AbstractRoundProgressBar {

    private static final String LOG_TAG = "RoundProgressBar";

    /**
     * Slice sizes in whole degrees; truncation can make them sum to slightly less than 360.
     */
    protected int mValue1;
    protected int mValue2;
    protected int mValue3;

    protected Paint mV1Paint;
    protected Paint mV2Paint;
    protected Paint mV3Paint;
    /**
     * Raw counts, kept so onDraw can print their sum.
     */
    protected int mRealValue1;
    protected int mRealValue2;
    protected int mRealValue3;
    protected Drawable mCenterImage;

    public RoundProgressBar(Context context) {
        super(context);
        init();
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        mV1Paint = new Paint();
        mV1Paint.setColor(TheApp.getColorResId(R.color.rateRed));
        mV1Paint.setAntiAlias(true);

        mV2Paint = new Paint();
        mV2Paint.setColor(TheApp.getColorResId(R.color.rateYellow));
        mV2Paint.setAntiAlias(true);

        mV3Paint = new Paint();
        mV3Paint.setColor(TheApp.getColorResId(R.color.rateGreen));
        mV3Paint.setAntiAlias(true);
    }

    public void setProgress(int value1, int value2, int value3) {
        mRealValue1 = value1;
        mRealValue2 = value2;
        mRealValue3 = value3;
        // With counts 1, 2 and 4 the total is 7 and the slices are 51, 102 and 205 degrees, 358 in
        // all. If all three counts are 0, each division gives NaN, which the int cast turns into
        // 0. onDraw then skips the slices and prints 0.
        int maxValue = value1 + value2 + value3;
        mValue1 = (int) (360.0f * value1/maxValue);
        mValue2 = (int) (360.0f * value2/maxValue);
        mValue3 = (int) (360.0f * value3/maxValue);
        invalidate();
    }

    public void setCenterDrawable(Drawable drawable) {
        // No redraw is requested here; the image appears on the next draw.
        mCenterImage = drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int border = getBorderWidth();
        int w = getWidth() - border *2;
        int h = getHeight() - border *2;
        int cx = w / 2 + border;
        int cy = h / 2 + border;
        int r = getCenterCircleRadius();

        canvas.drawCircle(cx, cy, w/2, mBGPaint);

        if(mValue1!=0 || mValue2!=0 || mValue3!=0) {
            // Drawn before the slices, so this red wedge from -120 to -60 degrees shows only where
            // they leave a gap, such as the degrees lost to truncation just before the top.
            canvas.drawArc(new RectF(border, border, w + border, h + border), -120, 60, true, mV1Paint);
            // Angle -90 is twelve o'clock, and each later slice starts where the previous one
            // ended.
            if (mValue1 != 0)
                canvas.drawArc(new RectF(border, border, w + border, h + border), -90, mValue1, true, mV1Paint);
            if (mValue2 != 0)
                canvas.drawArc(new RectF(border, border, w + border, h + border), mValue1 - 90, mValue2, true, mV2Paint);
            if (mValue3 != 0)
                canvas.drawArc(new RectF(border, border, w + border, h + border), mValue1 + mValue2 - 90, mValue3, true, mV3Paint);
            canvas.drawCircle(cx, cy, r, mBGPaint);
        }

        if(mCenterImage!=null) {
            mCenterImage.setBounds(cx-r, cy-r, cx+r, cy+r);
            mCenterImage.draw(canvas);
        } else {
            DrawUtils.drawTextCentredY(canvas, "" + (mRealValue1 +mRealValue2+mRealValue3), cx, cy, mTextPaint);
        }
    }
}
