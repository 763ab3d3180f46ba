/*
 * Draws a round progress ring split into three coloured sweeps, green, red and gray, with either a
 * centre image or two lines of text in the middle. init sets the three value paints to those
 * colours and adds a smaller text paint. onDraw lays out a square inside the border and fills a
 * background disc. It then draws the sweeps and covers the middle with another background disc, so
 * only a ring stays visible.
 */
package me.firecracker.common.ui.exam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.RoundProgressBar;
import me.firecracker.common.utils.DrawUtils;

public class ExamRoundProgressBar extends RoundProgressBar {

    private Paint mTextPaint2;

    public ExamRoundProgressBar(Context context) {
        super(context);
    }

    public ExamRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExamRoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        mV1Paint = new Paint();
        mV1Paint.setColor(TheApp.getColorResId(R.color.rateGreen));
        mV1Paint.setAntiAlias(true); // 消除锯齿

        mV2Paint = new Paint();
        mV2Paint.setColor(TheApp.getColorResId(R.color.rateRed));
        mV2Paint.setAntiAlias(true); // 消除锯齿

        mV3Paint = new Paint();
        mV3Paint.setColor(TheApp.getColorResId(R.color.mark_0));
        mV3Paint.setAntiAlias(true); // 消除锯齿

        mTextPaint2 = new Paint();
        mTextPaint2.setColor(TheApp.getColorResId(R.color.textColor_dark));
        mTextPaint2.setTextAlign(Paint.Align.CENTER);
        mTextPaint2.setAntiAlias(true); /* 消除锯齿 */
        // 12 scaled by display density, so 24 px at density 2.
        mTextPaint2.setTextSize(12 * TheApp.getDisplayDensity());

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 画最外层的大圆环
        int w = getWidth() - getBorderWidth()*2;
        // w and h exclude the border on both sides, and x, y is the centre. For example, a 200 by
        // 200 view with a 10 px border gives w = h = 180 and a centre at 100, 100.
        int h = getHeight() - getBorderWidth()*2;
        int x = w / 2 + getBorderWidth();
        int y = h / 2 + getBorderWidth();
        int r = getCenterCircleRadius();
        canvas.drawCircle(x, y, w/2, mBGPaint);
        // When all three values are zero, only the background disc and the centre content are
        // drawn.
        if (mValue1!=0 || mValue2!=0 || mValue3!=0) {
            canvas.drawArc(new RectF(getBorderWidth(), getBorderWidth(), w + getBorderWidth(),
                    h + getBorderWidth()), -120, 60, true, mV1Paint);
            // mValue1 to mValue3 serve as sweep angles in degrees, laid end to end clockwise from
            // -90, the top of the circle. Each one starts where the previous one ended, so sweeps
            // of 216, 72 and 72 start at -90, 126 and 198.
            if (mValue1 != 0) {
                canvas.drawArc(new RectF(getBorderWidth(), getBorderWidth(),
                                w + getBorderWidth(), h + getBorderWidth()), -90,
                        mValue1, true, mV1Paint);
            }
            if (mValue2 != 0) {
                canvas.drawArc(new RectF(getBorderWidth(), getBorderWidth(),
                        w + getBorderWidth(), h + getBorderWidth()), mValue1-90,
                        mValue2, true, mV2Paint);
            }
            if (mValue3 != 0) {
                canvas.drawArc(new RectF(getBorderWidth(), getBorderWidth(),
                                w + getBorderWidth(), h + getBorderWidth()), mValue1+mValue2-90,
                        mValue3, true, mV3Paint);
            }

            // A background disc of the centre radius painted over the wedges turns them into a
            // ring.
            canvas.drawCircle(x, y, r, mBGPaint);
        }

        if (mCenterImage!=null) {
            mCenterImage.setBounds(x-r, y-r, x+r, y+r);
            mCenterImage.draw(canvas);
        } else {
            // Without a centre image, the first real value is drawn an eighth of the height above
            // the centre, 22 px for h = 180. The total of all three goes the same distance below
            // it through the progress_of string.
            DrawUtils.drawTextCentredY(canvas, ""+ mRealValue1, x, y - h / 8, mTextPaint);
            DrawUtils.drawTextCentredY(canvas, getContext().getString(R.string.progress_of,
                            mRealValue1 + mRealValue2 + mRealValue3),
                    x, y + h / 8, mTextPaint2);
        }
    }
}
