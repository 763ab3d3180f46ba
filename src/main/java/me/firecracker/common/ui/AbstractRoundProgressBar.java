/*
 * A base round progress view that builds its two paints and fixes its own size, and draws nothing
 * itself. Every constructor calls init, so subclasses can rely on mBGPaint, a white anti-aliased
 * fill with a soft shadow, and mTextPaint, bold centered text, being ready before any drawing. All
 * sizes are fixed values multiplied by TheApp.getDisplayDensity(), and onMeasure combines them
 * into one square.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class AbstractRoundProgressBar extends View {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = AbstractRoundProgressBar.class.getSimpleName();

    protected Paint mBGPaint;
    protected Paint mTextPaint;

    public AbstractRoundProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AbstractRoundProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractRoundProgressBar(final Context context) {
        super(context);
        init();
    }
    private void init() {

        mBGPaint = new Paint();
        mBGPaint.setColor(Color.WHITE);
        mBGPaint.setAntiAlias(true);

        float density = TheApp.getDisplayDensity();

        // Blur radius 4 and downward offset 2 are scaled by density. The shadow colour is black at
        // alpha 64 of 255, about 25% opacity.
        mBGPaint.setShadowLayer(4 * density, 0, 2 * density, Color.argb(64, 0, 0, 0));

        // Shadow layers need software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, mBGPaint);

        mTextPaint = new Paint();

        mTextPaint.setColor(getContext().getResources().getColor(R.color.textColor_dark));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(21 * density);
        mTextPaint.setFakeBoldText(true);
    }

    /**
     * Truncated to int, so at density 2.0 this is 12 px and at density 1.5 it is 9 px.
     */
    protected int getBorderWidth() {
        return (int)(6 * TheApp.getDisplayDensity());
    }

    protected int getCenterCircleRadius() {
        // A 108-unit diameter halved, so at density 1.5 this is 54 * 1.5 = 81 px.
        return (int)(108 * TheApp.getDisplayDensity() / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored and the view is always square: 120 scaled plus a border
        // on each side. At density 2.0 that is 240 + 2 * 12 = 264 px.
        int w = (int)(120 * TheApp.getDisplayDensity()) + getBorderWidth() * 2;
        setMeasuredDimension(w, w);
    }
}
