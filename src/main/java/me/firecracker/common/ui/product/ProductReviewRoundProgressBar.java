/*
 * Round progress chart for four review counts: it reuses the base drawing and replaces only the
 * slice colours with mark_0 followed by rateRed, rateYellow and rateGreen.
 */
package me.firecracker.common.ui.product;

import android.content.Context;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class ProductReviewRoundProgressBar extends ProductRoundProgressBar {

    public ProductReviewRoundProgressBar(final Context context) {
        super(context);
    }

    public ProductReviewRoundProgressBar (final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductReviewRoundProgressBar (final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called from the base constructors; super.init creates the four paints recoloured here, whose
     * indices match the setProgress arguments.
     */
    protected void init() {
        super.init();
        mVPaint[0].setColor(TheApp.getColorResId(R.color.mark_0));
        mVPaint[1].setColor(TheApp.getColorResId(R.color.rateRed));
        mVPaint[2].setColor(TheApp.getColorResId(R.color.rateYellow));
        mVPaint[3].setColor(TheApp.getColorResId(R.color.rateGreen));
    }
}
