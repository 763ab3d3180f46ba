/*
 * Round progress chart for three case counts: it keeps the base drawing and only changes the slice
 * colours, for the unanswered, incorrect and correct counts that ProductHeaderFragment passes to
 * the three-value setProgress.
 */
package me.firecracker.common.ui.product;

import android.content.Context;
import android.util.AttributeSet;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class ProductCVRoundProgressBar extends ProductRoundProgressBar {
  public ProductCVRoundProgressBar(final Context context) {
    super(context);
  }

  public ProductCVRoundProgressBar (final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public ProductCVRoundProgressBar (final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Runs from the base constructors, and super.init must come first because it creates the paints.
   * Entry 3 keeps its base colour, and the three-value path never draws it.
   */
  protected void init() {
    super.init();
    mVPaint[0].setColor(TheApp.getColorResId(R.color.mark_0));
    mVPaint[1].setColor(TheApp.getColorResId(R.color.rateRed));
    mVPaint[2].setColor(TheApp.getColorResId(R.color.rateGreen));
  }
}
