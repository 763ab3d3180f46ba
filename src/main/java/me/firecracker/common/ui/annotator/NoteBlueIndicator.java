/*
 * Draws a square badge: a shared background drawable centred in the view with a number, set
 * through setQuotesCount, written over it in white. Both constructors run init, which builds the
 * background once for all instances. onMeasure fixes the size from the display width and caches
 * the centre and icon half-size, and onDraw reads those cached values, so it relies on a measure
 * pass having run first.
 */
package me.firecracker.common.ui.annotator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.ImageUtils;

public class NoteBlueIndicator extends AppCompatTextView {
    /**
     * Static, so one drawable, with its bounds and state, is shared by every badge; init creates
     * it only while it is still null.
     */
    private static Drawable mQuoteBg = null;
    int border, iconWidth, iconWidth_2, centerX, centerY;

    public NoteBlueIndicator(Context context) {
        super(context);
        init();
    }

    public NoteBlueIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setQuotesCount(int count) {
        setText(count + "");
    }

    private void init() {
        if (mQuoteBg == null) {
            if (TheApp.isAPI21OrLater())
                mQuoteBg = new RippleDrawable(ImageUtils.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.note_quote_blue_bg), null);
            else
                mQuoteBg = TheApp.getDrawableResId(R.drawable.note_quote_blue_bg);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The side is a tenth of the display width, halved on tablets, and the measure specs from
        // super are ignored; e.g. 1080 px gives width 108, border 27, icon 54, half 27 and centre
        // 54, so the height equals the width.
        int width = (int) (((float) TheApp.getCurrentDisplayWidth()) * 0.1f);
        if (TheApp.isTabletScreen(TheApp.getSavedContext()))
            width /= 2;
        border = (int) (width * 0.25f);
        iconWidth = width - 2 * border;
        iconWidth_2 = iconWidth / 2;
        int height = width + 0 * border;
        centerX = width / 2;
        centerY = centerX;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mQuoteBg != null) {
            TextPaint textPaint = getPaint();
            textPaint.setColor(TheApp.getColorResId(R.color.textColor_white));
            textPaint.setTextSize(((float) getWidth()) * 0.30f);
            textPaint.drawableState = getDrawableState();

            if (mQuoteBg != null) {
                mQuoteBg.setBounds(centerX - iconWidth_2, centerY - iconWidth_2, centerX + iconWidth_2, centerY + iconWidth_2);
                mQuoteBg.draw(canvas);
                ImageUtils.drawTextCentred(canvas, getText().toString(), centerX, centerY, textPaint);
            }
        } else
            super.onDraw(canvas);
    }
}
