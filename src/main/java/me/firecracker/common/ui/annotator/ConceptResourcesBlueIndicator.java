/*
 * Square badge that draws its text in white over a small background centred in the view. The
 * background is built once per process and shared by every instance through a static field; on API
 * 21 and later it is wrapped in a ripple. onMeasure sizes the view from the display width and
 * stores the geometry onDraw needs, so drawing relies on a measure pass having already run.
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

public class ConceptResourcesBlueIndicator extends AppCompatTextView {
    /**
     * Static, so the first instance created builds it and every later instance reuses it.
     */
    private static Drawable mBg = null;
    public ConceptResourcesBlueIndicator(Context context) {
        super(context);
        init();
    }

    public ConceptResourcesBlueIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (mBg == null) {
            if (TheApp.isAPI21OrLater()) {
                // The ripple's content is the blue background and it has no mask, so the ripple is
                // confined to the content's shape.
                mBg = new RippleDrawable(ImageUtils.getPressedColorSelector(Color.RED, Color.BLUE),
                        TheApp.getDrawableResId(R.drawable.note_resources_blue_bg), null);
            }
            else {
                mBg = TheApp.getDrawableResId(R.drawable.note_resources_blue_bg);
            }
        }
    }

    int border;
    int iconWidth_2;
    int iconWidth;
    int centerX;
    int centerY;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: a 1080 px wide display gives width 108, or 54 on a tablet. With 108, border is
        // 27, iconWidth 54, iconWidth_2 27 and centerX 54, so the background spans 27 to 81 on
        // each axis.
        int width = (int)(TheApp.getCurrentDisplayWidth() * 0.1f);
        if (TheApp.isTabletScreen(TheApp.getSavedContext())){
            width /= 2;
        }
        border = (int) (width * 0.25f);
        iconWidth = (width - border * 2);
        iconWidth_2 = iconWidth / 2;
        centerX = (width) / 2;
        centerY = centerX;
        // Overrides whatever size super measured, so the badge is always square regardless of its
        // text or the parent's spec.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While mBg exists, the text is drawn in white, centred on the drawable.
        if (mBg != null) {
            final TextPaint textPaint = getPaint();
            textPaint.setColor(TheApp.getColorResId(R.color.textColor_white));
            // Text is 30% of the width, e.g. about 32 px for a 108 px badge.
            textPaint.setTextSize(getWidth() * 0.3f);
            textPaint.drawableState = getDrawableState();

            if (mBg != null) {
                mBg.setBounds(centerX - iconWidth_2, centerY - iconWidth_2,
                        centerX + iconWidth_2, centerY + iconWidth_2);
                mBg.draw(canvas);
                ImageUtils.drawTextCentred(canvas, getText().toString(), centerX, centerY, textPaint);
            }
        }
        else {
            // The plain TextView drawing is used only if the shared background was never created.
            super.onDraw(canvas);
        }
    }
}
