/*
 * Lays out a horizontal row with an average label, seven vertical bars and a second average label,
 * all built in code rather than inflated. setProgress finds the largest total and the integer
 * average of the given entries. It then draws each entry on one bar, scaled against that largest
 * total, placing the first entry on the rightmost bar.
 */
package me.firecracker.common.ui.details.questions.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontTextView;
import me.firecracker.common.ui.details.views.VerticalProgressView;

public class WeekProgressView extends LinearLayout {
  private VerticalProgressView[] mProgress;
  private TextView mAvgLeft, mAvgRight;

  public WeekProgressView(Context context) {
    super(context);
    mProgress = new VerticalProgressView[7];
    init();
  }

  public WeekProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mProgress = new VerticalProgressView[7];
    init();
  }

  public WeekProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mProgress = new VerticalProgressView[7];
    init();
  }

  /**
   * The views are added in order: left label, bars 0 to 6, right label. Bar index i therefore
   * matches child position i + 1.
   */
  private void init() {
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    mAvgLeft = new FontTextView(getContext());
    mAvgLeft.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
    addView(mAvgLeft);
    for (int i = 0; i < mProgress.length; i++) {
      mProgress[i] = new VerticalProgressView(getContext());
      addView(mProgress[i]);
    }
    mAvgRight = new FontTextView(getContext());
    mAvgRight.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
    // INVISIBLE keeps the right label's space in the layout while hiding it, so the bars sit
    // between two labels of equal width.
    mAvgRight.setVisibility(INVISIBLE);
    addView(mAvgRight);
  }

  /**
   * Uses integer arithmetic: totals of 4, 5 and 6 give an average of 5, and a largest total of 6
   * sets the scale for every bar.
   */
  public void setProgress(AssignmentProgressValue[] data) {
    int max_total = 0;
    int avg = 0;
    for (int i = 0; i < data.length; i++) {
      if (data[i].total > max_total) {
        max_total = data[i].total;
      }
      avg += data[i].total;
    }
    avg /= data.length;
    mAvgLeft.setText(getContext().getString(R.string.avg, avg));
    mAvgRight.setText(getContext().getString(R.string.avg, avg));
    for (int i = 0; i < data.length; i++) {
      // The first entry maps to bar 6 and the seventh to bar 0. The bounds check skips any entry
      // past the seventh, because it would map to a negative index.
      int pr_inx = mProgress.length - i - 1;
      if (pr_inx >= 0 && pr_inx < mProgress.length && mProgress[pr_inx] != null) {
        mProgress[pr_inx].setProgress(max_total, data[i].score1_2, data[i].score3, data[i].score4_5);
      }
    }
  }
}
