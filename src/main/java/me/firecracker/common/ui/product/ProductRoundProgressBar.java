/*
 * Draws a ring chart of three or four counts. setProgress stores the raw counts, converts each one
 * to an arc angle in proportion to its share of the total, and invalidates. onDraw then paints the
 * arcs clockwise from the top over a background disc, covers the middle with a second disc and
 * writes two lines of text there. Colours come from the mVPaint array filled by init; subclasses
 * override init, call super.init and then recolour entries. The length of mValue, set by whichever
 * setProgress overload ran last, chooses the four-value or the three-value drawing path.
 */
package me.firecracker.common.ui.product;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.AbstractRoundProgressBar;
import me.firecracker.common.utils.DrawUtils;

public class ProductRoundProgressBar extends AbstractRoundProgressBar {
    /**
     * Slice colours, indexed like the setProgress arguments; there are always four entries, though
     * the three-value path uses only the first three.
     */
    protected Paint[] mVPaint;
    private Paint mTextPaint2;
    /**
     * Arc sweep in degrees for each count, truncated; it is null until the first setProgress, and
     * until then onDraw paints only the background disc.
     */
    private int mValue[];
    /**
     * The counts as passed, used for the text in the middle of the ring.
     */
    private int mRealValue[];
    /**
     * One-way switch set by setShowCountForCorrectOnly; it changes which count the upper line of
     * text shows.
     */
    private boolean mIsShowCountForCorrectOnly = false;

    public ProductRoundProgressBar(final Context context) {
        super(context);
        // The call dispatches to a subclass override if one exists, which is how the subclasses
        // get their colours.
        init();
    }

    public ProductRoundProgressBar (final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductRoundProgressBar (final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Creates four anti-aliased paints in the mark colours, plus a centred text paint sized 12
     * times the display density.
     */
    protected void init() {
        mVPaint = new Paint[4];

        mVPaint[0] = new Paint();
        mVPaint[0].setColor(TheApp.getColorResId(R.color.mark_0));
        mVPaint[0].setAntiAlias(true);

        mVPaint[1] = new Paint();
        mVPaint[1].setColor(TheApp.getColorResId(R.color.mark_1));
        mVPaint[1].setAntiAlias(true);

        mVPaint[2] = new Paint();
        mVPaint[2].setColor(TheApp.getColorResId(R.color.mark_2));
        mVPaint[2].setAntiAlias(true);

        mVPaint[3] = new Paint();
        mVPaint[3].setColor(TheApp.getColorResId(R.color.mark_3));
        mVPaint[3].setAntiAlias(true);

        mTextPaint2= new Paint();
        mTextPaint2.setColor(TheApp.getColorResId(R.color.textColor_dark));
        mTextPaint2.setTextAlign(Paint.Align.CENTER);
        mTextPaint2.setAntiAlias(true);
        mTextPaint2.setTextSize(12 * TheApp.getDisplayDensity());
    }

    /**
     * Each sweep is count * 360 / total, truncated toward zero. Counts 1, 1, 1, 4 give a total of
     * 7 and sweeps 51, 51, 51, 205, which sum to 358, so the ring can fall a few degrees short.
     * When all counts are 0 the division is 0/0, which gives NaN, and the int cast turns NaN into
     * 0, so no arcs are drawn.
     */
    public void setProgress(int value0, int value1, int value2, int value3) {
        mRealValue = new int[4];
        mValue = new int[4];
        mRealValue[0] = value0;
        mRealValue[1] = value1;
        mRealValue[2] = value2;
        mRealValue[3] = value3;
        int maxValue = value0 + value1 + value2 + value3;
        mValue[0] = (int)(value0 * 360.0F / maxValue);
        mValue[1] = (int)(value1 * 360.0F / maxValue);
        mValue[2] = (int)(value2 * 360.0F / maxValue);
        mValue[3] = (int)(value3 * 360.0F / maxValue);
        invalidate();
    }

    /**
     * Three-count variant with the same scaling; it leaves mValue with length 3, which sends
     * onDraw down its second branch.
     */
    public void setProgress(int value0, int value1, int value2) {
        mRealValue = new int[3];
        mValue = new int[3];
        mRealValue[0] = value0;
        mRealValue[1] = value1;
        mRealValue[2] = value2;
        int maxValue = value0 + value1 + value2;
        mValue[0] = (int)(value0 * 360.0F / maxValue);
        mValue[1] = (int)(value1 * 360.0F / maxValue);
        mValue[2] = (int)(value2 * 360.0F / maxValue);
        invalidate();
    }

    /**
     * Does not invalidate, so the change shows on the next redraw.
     */
    public void setShowCountForCorrectOnly() {
        mIsShowCountForCorrectOnly = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawing area is the view minus the border on each side, and the centre is shifted
        // back by the border.
        final int borderWidth = getBorderWidth();
        final int width = getWidth() - borderWidth * 2;
        final int height = getHeight() - borderWidth * 2;
        final int centerX = width / 2 + borderWidth;
        final int centerY = height / 2 + borderWidth;

        canvas.drawCircle(centerX, centerY, width / 2, mBGPaint);

        if (mValue != null) {
            if (mValue.length == 4) {
                // The arcs and the centre disc are skipped when every sweep is 0, for example when
                // all counts are 0; the text below is still drawn.
                if (mValue[0] != 0 || mValue[1] != 0 || mValue[2] != 0 || mValue[3] != 0) {
                    // A fixed 60° wedge in paint 0 from -120° to -60°, centred on the top, since
                    // Android angles run clockwise from 3 o'clock. The slices paint over the part
                    // after -90°; the part before it stays visible unless the slices together
                    // sweep past 330°.
                    canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height +borderWidth), -120, 60, true, mVPaint[0]);
                    if (mValue[0] != 0) {
                        // Slices run clockwise from -90° in the order 0, 3, 2, 1, each starting
                        // where the previous one ended. Sweeps 90, 0, 180, 90 put slice 0 at
                        // -90..0, slice 3 at 0..90 and slice 2 at 90..270, and skip slice 1.
                        canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height +borderWidth), -90, mValue[0], true, mVPaint[0]);
                    }
                    if (mValue[3] != 0) {
                        canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height +borderWidth), mValue[0] - 90, mValue[3], true, mVPaint[3]);
                    }
                    if (mValue[2] != 0) {
                        canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height + borderWidth), mValue[0] + mValue[3] - 90, mValue[2], true, mVPaint[2]);
                    }
                    if (mValue[1] != 0) {
                        canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height + borderWidth), mValue[0] + mValue[3] + mValue[2] - 90, mValue[1], true, mVPaint[1]);
                    }
                    // The centre disc in the background paint turns the pie into a ring, leaving
                    // room for the text.
                    canvas.drawCircle(centerX, centerY, getCenterCircleRadius(), mBGPaint);
                }
                // The upper line shows count 3 alone or counts 1 + 2 + 3; the lower line formats
                // progress_of with the total of all four counts.
                if (mIsShowCountForCorrectOnly) {
                    DrawUtils.drawTextCentredY(canvas, "" + mRealValue[3], centerX, centerY - height/8, mTextPaint);
                }
                else {
                    DrawUtils.drawTextCentredY(canvas, "" + (mRealValue[1] + mRealValue[2] + mRealValue[3]), centerX, centerY - height/8, mTextPaint);
                }
                DrawUtils.drawTextCentredY(canvas, getContext().getString(R.string.progress_of, mRealValue[0] + mRealValue[1] + mRealValue[2] + mRealValue[3]), centerX, height/8 + centerY, mTextPaint2);
            }
            else {
                // Three-count path: the same steps, with the order 0, 2, 1 clockwise from the top,
                // so the CV chart shows unanswered, then correct, then incorrect.
                if (mValue[0] != 0 || mValue[1] != 0 || mValue[2] != 0) {
                    canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height +borderWidth), -120, 60, true, mVPaint[0]);
                    if (mValue[0] != 0) {
                        canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height +borderWidth), -90, mValue[0], true, mVPaint[0]);
                    }
                    if (mValue[2] != 0) {
                        canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height + borderWidth), mValue[0] - 90, mValue[2], true, mVPaint[2]);
                    }
                    if (mValue[1] != 0) {
                        canvas.drawArc(new RectF(borderWidth, borderWidth, width + borderWidth, height + borderWidth), mValue[0] + mValue[2] - 90, mValue[1], true, mVPaint[1]);
                    }
                    canvas.drawCircle(centerX, centerY, getCenterCircleRadius(), mBGPaint);
                }
                // The upper line shows count 2 alone or counts 1 + 2; the lower line shows the
                // total of all three counts.
                if (mIsShowCountForCorrectOnly) {
                    DrawUtils.drawTextCentredY(canvas, "" + mRealValue[2], centerX, centerY - height/8, mTextPaint);
                }
                else {
                    DrawUtils.drawTextCentredY(canvas, "" + (mRealValue[1] + mRealValue[2]), centerX, centerY - height/8, mTextPaint);
                }
                DrawUtils.drawTextCentredY(canvas, getContext().getString(R.string.progress_of, mRealValue[0] + mRealValue[1] + mRealValue[2]), centerX, height/8 + centerY, mTextPaint2);
            }
        }
    }
}
