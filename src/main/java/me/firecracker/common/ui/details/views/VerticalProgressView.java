/*
 * Vertical form of the quadruple progress bar: a fixed-size, centred column with a rounded
 * background track, filled from the bottom by up to three coloured segments whose heights are
 * percentages of the view height. It reuses the parent's value fields and paints and replaces only
 * measuring, the column edges and drawing.
 */
package me.firecracker.common.ui.details.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.utils.DrawUtils;

public class VerticalProgressView extends QuadrupleProgressBar {

    public VerticalProgressView(Context context) {
        super(context);
    }

    public VerticalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ignores the parent's measure specs and always takes the two dimension resources as width and
     * height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                (int) getContext().getResources().getDimension(R.dimen.border_margin_1_5),
                (int) getContext().getResources().getDimension(R.dimen.vertical_progress_height)
        );
    }

    /**
     * In this vertical layout the parent's top and bottom edges act as the column's left and right
     * x bounds, centring a bar about PROGRESS_BOTTOM wide on the view's middle.
     */
    @Override
    protected int getProgressBottom() {
        return getWidth() / 2 + PROGRESS_BOTTOM / 2;
    }

    @Override
    protected int getProgressTop() {
        return getWidth() / 2 - PROGRESS_BOTTOM / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw the background
        DrawUtils.drawVertRoundRect(canvas, getProgressTop(), 0, getProgressBottom(), getHeight(), mBGPaint);
        // Segments grow from the bottom, third value first and first value last, so a smaller
        // later value stays visible over a larger earlier one; for example, h = 200 and mValue3 =
        // 75 give a segment from y 50 to 200. Zero values are skipped.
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
    }
}
