/*
 * Draws a ten-column chart of priority bars with labels for the maximum and half of it, in one of
 * two modes. setProgress stores the maximum and the bar list, and setProgressType stores the mode;
 * both then redraw through updateUI, so they may be called in either order. updateUI hands each
 * stored bar to one column, filling the columns from last to first. updateNightMode only recolours
 * the text labels and the grid background and does not touch the bar data.
 */
package me.firecracker.common.ui.details.questions.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.task.PrioritiesStore;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.views.VerticalTopicProgressView;

public class PrioritizationProgressView extends LinearLayout {
  /**
   * Selects which counts of each bar are drawn: the overall counts alone, or today's counts with
   * the rest of the overall total drawn as an empty part.
   */
  public enum ProgressType {
    Overal,
    Today,
  }

  private TextView mHalfText, mMaxText;
  /**
   * Holds the ten column views looked up in init; each constructor creates the array before init
   * fills it.
   */
  private VerticalTopicProgressView[] mProgress;
  private int mMaxValue;
  /**
   * Kept so a later mode change can redraw without the caller passing the data again; it stays
   * null until setProgress is called.
   */
  private ArrayList<PrioritiesStore.Bar> mBars;

  /**
   * Today is the starting mode, so the first draw uses today's counts.
   */
  private ProgressType mProgressType = ProgressType.Today;

  public PrioritizationProgressView(Context context) {
    super(context);
    mProgress = new VerticalTopicProgressView[10];
    init();
  }

  public PrioritizationProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mProgress = new VerticalTopicProgressView[10];
    init();
  }

  public PrioritizationProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    mProgress = new VerticalTopicProgressView[10];
    init();
  }

  /**
   * Inflates the layout into this view and caches the label and column views that later calls
   * reuse, so it must run before any update method.
   */
  private void init() {
    inflate(getContext(), R.layout.view_prioritization_progress, this);
    mHalfText = (TextView) findViewById(R.id.half_text);
    mMaxText = (TextView) findViewById(R.id.max_text);
    mProgress[0] = (VerticalTopicProgressView) findViewById(R.id.progress0);
    mProgress[1] = (VerticalTopicProgressView) findViewById(R.id.progress1);
    mProgress[2] = (VerticalTopicProgressView) findViewById(R.id.progress2);
    mProgress[3] = (VerticalTopicProgressView) findViewById(R.id.progress3);
    mProgress[4] = (VerticalTopicProgressView) findViewById(R.id.progress4);
    mProgress[5] = (VerticalTopicProgressView) findViewById(R.id.progress5);
    mProgress[6] = (VerticalTopicProgressView) findViewById(R.id.progress6);
    mProgress[7] = (VerticalTopicProgressView) findViewById(R.id.progress7);
    mProgress[8] = (VerticalTopicProgressView) findViewById(R.id.progress8);
    mProgress[9] = (VerticalTopicProgressView) findViewById(R.id.progress9);
  }

  public void setProgress(int maxValue, ArrayList<PrioritiesStore.Bar> data) {
    mMaxValue = maxValue;
    mBars = data;
    updateUI();
  }

  /**
   * The half label uses integer division, so a maximum of 7 shows "3". Columns are written only
   * when a bar list is present, and only the first size() columns change; the others keep what
   * they last showed.
   */
  private void updateUI() {
    mMaxText.setText("" + mMaxValue);
    mHalfText.setText("" + (mMaxValue / 2));
    if (mBars != null) {
      for (int i = 0; i < mBars.size(); i++) {
        PrioritiesStore.Bar bar = mBars.get(i);
        if (mProgressType == ProgressType.Overal) {
          // Bars are written in reverse: with three bars, bar 0 goes to column 2 and bar 2 goes to
          // column 0.
          mProgress[mBars.size() - i - 1]
              .setProgress(mMaxValue, 0, bar.overal.past, bar.overal.current, bar.overal.urgent);
        } else {
          // The empty part is the overall total minus today's total. For example, overall counts
          // of 5, 3 and 2 sum to 10, today's counts of 1, 1 and 0 sum to 2, and the empty part is
          // 8.
          int empty = (bar.overal.past + bar.overal.current + bar.overal.urgent) -
              (bar.today.past + bar.today.current + bar.today.urgent);
          mProgress[mBars.size() - i - 1]
              .setProgress(mMaxValue, empty, bar.today.past, bar.today.current, bar.today.urgent);
        }
      }
    }
  }

  /**
   * Redraws at once with the stored maximum and bars; before setProgress has been called, only the
   * labels are set, both showing 0.
   */
  public void setProgressType(ProgressType type) {
    mProgressType = type;
    updateUI();
  }

  /**
   * Applies one of two text colours to every label in the layout, including the ten value labels,
   * which are looked up by id on each call.
   */
  public void updateNightMode(boolean isNight) {
    mHalfText.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    mMaxText.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));

    ((TextView) findViewById(R.id.min_text)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.vertical_text)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.high_risk)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.low_risk)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));

    ((TextView) findViewById(R.id.progress_value0)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value1)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value2)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value3)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value4)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value5)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value6)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value7)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value8)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));
    ((TextView) findViewById(R.id.progress_value9)).setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_darkgray));

    // The grid background is set here only when isNight is true.
    if (isNight) {
      findViewById(R.id.grid_layout).setBackgroundResource(R.drawable.prioritization_progress_bg_night);
    }
  }
}
