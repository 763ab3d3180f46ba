/*
 * Builds the header panel of a product screen: a coloured screen header, plus round charts and
 * count labels for marks, reviews and cases, and buttons whose click handlers the host supplies.
 * The host passes handlers through setListeners and data through updateProgress. onCreateView
 * finds every view and keeps it in a field, and both onCreateView and setListeners attach the
 * handlers, so the two can be called in either order. updateProgress and updateNightMode do
 * nothing until onCreateView has set rootView. updateUI schedules a one-off centring of the
 * horizontal chart strip once layout has given it real widths.
 */
package me.firecracker.common.ui.product;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.views.ScreenHeader;

public class ProductHeaderFragment extends Fragment implements INightContainer {
    /**
     * Handlers are kept from setListeners so that onCreateView can attach them if the views are
     * created later; mOnUpdate goes to all three round charts.
     */
    private View.OnClickListener mOnShowSSSCreateManageMarksDialogListener;
    private View.OnClickListener mOnShowSSSCreateReviewDialogListener;
    private View.OnClickListener mOnShowSSSCreateSolveCasesDialogListener;
    private View.OnClickListener mOnShowSSSReviewAnsweredCasesListener;
    private View.OnClickListener mOnUpdate;
    /**
     * Inflated layout, null until onCreateView runs; the public update methods check it to know
     * whether the views exist.
     */
    private View rootView;
    private View mBtnManageMarks;
    private View mBtnDoReview;
    private View mBtnSolveCases;
    private View mBtnReviewAnsweredCases;
    /**
     * Chart views are found by ID in onCreateView; the CV chart may be absent from the layout, so
     * it is null-checked wherever it is used.
     */
    private ProductRoundProgressBar mMarkProgress;
    private ProductReviewRoundProgressBar mReviewProgress;
    private ProductCVRoundProgressBar mCVProgress;
    private ScreenHeader mScreenHeader;
    private TextView mTotalUrgentCount;
    private TextView mTotalCurrentCount;
    private TextView mTotalPastCount;
    private TextView mTotalUnmarkCount;
    private TextView mTotalReview0Count;
    private TextView mTotalReview12Count;
    private TextView mTotalReview3Count;
    private TextView mTotalReview45Count;
    private TextView mTotalCV0Count;
    private TextView mTotalCV1Count;
    private TextView mTotalCV2Count;
    private View mTotalMarkLayout;
    private View mTotalReviewLayout;
    private View mTotalCVLayout;
    private HorizontalScrollView mProgressScroll;

    public ProductHeaderFragment() {
    }

    // Centres the progress scroll once its content has been laid out, retrying until widths are known.
    private Runnable mScrollingRunnable = new Runnable() {
        @Override
        public void run() {
            // Widths are read at run time; both are 0 until the views have been measured and laid
            // out.
            int childWidth = mProgressScroll.getChildAt(0).getWidth();
            int rootWidth = rootView.getWidth();
            if (childWidth != 0 && rootWidth != 0) {
                // This offset puts the middle of the content under the middle of the root: content
                // 1200 px wide in a root 800 px wide gives 600 - 400 = 200.
                int x = childWidth / 2 - rootWidth / 2;
                mProgressScroll.smoothScrollTo(x, 0);
                // Cleared after success so that updateUI stops scheduling further scrolls; the
                // repost below still sees this object, since the field changes only here.
                mScrollingRunnable = null;
            }
            else {
                // Not laid out yet, so the runnable tries again one second later through the app's
                // delayed UI-thread post.
                TheApp.getInstance().runOnUiThreadDelayed(mScrollingRunnable, 1000L);
            }
        }
    };

    /**
     * Stores the handlers and attaches them at once if the views already exist; otherwise
     * onCreateView attaches them when it runs. All three charts share onUpdate.
     */
    public void setListeners(View.OnClickListener onCreateManageMarksDialogListener,
                             View.OnClickListener onCreateReviewDialogListener,
                             View.OnClickListener onCreateSolveCasesDialogListener,
                             View.OnClickListener onShowSSSReviewAnsweredCasesListener,
                             View.OnClickListener onUpdate) {
        mOnShowSSSCreateManageMarksDialogListener = onCreateManageMarksDialogListener;
        mOnShowSSSCreateReviewDialogListener = onCreateReviewDialogListener;
        mOnShowSSSCreateSolveCasesDialogListener = onCreateSolveCasesDialogListener;
        mOnShowSSSReviewAnsweredCasesListener = onShowSSSReviewAnsweredCasesListener;
        mOnUpdate = onUpdate;
        if (mBtnManageMarks != null) {
            mBtnManageMarks.setOnClickListener(mOnShowSSSCreateManageMarksDialogListener);
        }
        if (mBtnDoReview != null) {
            mBtnDoReview.setOnClickListener(mOnShowSSSCreateReviewDialogListener);
        }
        if (mBtnSolveCases != null) {
            mBtnSolveCases.setOnClickListener(mOnShowSSSCreateSolveCasesDialogListener);
        }
        if (mBtnReviewAnsweredCases != null) {
            mBtnReviewAnsweredCases.setOnClickListener(mOnShowSSSReviewAnsweredCasesListener);
        }
        if (mMarkProgress != null) {
            mMarkProgress.setOnClickListener(mOnUpdate);
        }
        if (mReviewProgress != null) {
            mReviewProgress.setOnClickListener(mOnUpdate);
        }
        if (mCVProgress != null) {
            mCVProgress.setOnClickListener(mOnUpdate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_products_header, container, false);

        // Hands the three network progress bars in this layout to the app object.
        TheApp.getInstance().setNetProgress(
            (ProgressBar)rootView.findViewById(R.id.net_progress1),
            (ProgressBar)rootView.findViewById(R.id.net_progress2),
            (ProgressBar)rootView.findViewById(R.id.net_progress3));

        mMarkProgress = (ProductRoundProgressBar)rootView.findViewById(R.id.round_progress_topics_marks);
        // A handler is attached here only if setListeners ran before the view existed.
        if (mOnUpdate != null) {
            mMarkProgress.setOnClickListener(mOnUpdate);
        }
        mReviewProgress = (ProductReviewRoundProgressBar)rootView.findViewById(R.id.round_progress_topics_review);
        if (mOnUpdate != null) {
            mReviewProgress.setOnClickListener(mOnUpdate);
        }
        mCVProgress = (ProductCVRoundProgressBar)rootView.findViewById(R.id.round_progress_topics_cv);
        if (mCVProgress != null) {
            mCVProgress.setOnClickListener(mOnUpdate);
        }
        mScreenHeader = (ScreenHeader)rootView.findViewById(R.id.screen_header);
        // The header gets the same three mark colours that ProductRoundProgressBar uses for mark
        // slices 1 to 3.
        mScreenHeader.setColors(TheApp.getColorResId(R.color.mark_1),TheApp.getColorResId(R.color.mark_2),TheApp.getColorResId(R.color.mark_3));

        mTotalMarkLayout = rootView.findViewById(R.id.total_mark_layout);
        mTotalReviewLayout = rootView.findViewById(R.id.total_review_layout);
        mTotalCVLayout = rootView.findViewById(R.id.total_cv_layout);
        mTotalUrgentCount = (TextView)rootView.findViewById(R.id.total_mark_urgent_count);
        mTotalCurrentCount = (TextView)rootView.findViewById(R.id.total_mark_current_count);
        mTotalPastCount = (TextView)rootView.findViewById(R.id.total_mark_past_count);
        mTotalUnmarkCount = (TextView)rootView.findViewById(R.id.total_mark_unmark_count);
        // Only the last four arguments are given: the legend icons beside the mark totals. The
        // first four are null here.
        TopicsMarksStore.initMenu(
            null,
            null,
            null,
            null,
            (ImageView)rootView.findViewById(R.id.total_mark_urgent),
            (ImageView)rootView.findViewById(R.id.total_mark_current),
            (ImageView)rootView.findViewById(R.id.total_mark_past),
            (ImageView)rootView.findViewById(R.id.total_mark_unmark));
        mTotalReview0Count = (TextView)rootView.findViewById(R.id.total_review0_count);
        mTotalReview12Count = (TextView)rootView.findViewById(R.id.total_review12_count);
        mTotalReview3Count = (TextView)rootView.findViewById(R.id.total_review3_count);
        mTotalReview45Count = (TextView)rootView.findViewById(R.id.total_review45_count);
        mTotalCV0Count = (TextView)rootView.findViewById(R.id.total_cv0_count);
        mTotalCV1Count = (TextView)rootView.findViewById(R.id.total_cv1_count);
        mTotalCV2Count = (TextView)rootView.findViewById(R.id.total_cv2_count);

        mBtnManageMarks = rootView.findViewById(R.id.btn_manage_marks);
        mBtnDoReview = rootView.findViewById(R.id.btn_do_review);
        mBtnSolveCases = rootView.findViewById(R.id.btn_solve_cases);
        mBtnReviewAnsweredCases = rootView.findViewById(R.id.btn_review_answered_cases);

        if (mOnShowSSSCreateManageMarksDialogListener != null) {
            mBtnManageMarks.setOnClickListener(mOnShowSSSCreateManageMarksDialogListener);
        }
        if (mOnShowSSSCreateReviewDialogListener != null) {
            mBtnDoReview.setOnClickListener(mOnShowSSSCreateReviewDialogListener);
        }
        if (mOnShowSSSCreateSolveCasesDialogListener != null) {
            mBtnSolveCases.setOnClickListener(mOnShowSSSCreateSolveCasesDialogListener);
        }
        if (mOnShowSSSReviewAnsweredCasesListener != null) {
            mBtnReviewAnsweredCases.setOnClickListener(mOnShowSSSReviewAnsweredCasesListener);
        }

        // The separators are switched on only in tablet landscape; otherwise they keep the
        // visibility set in the layout.
        if (TheApp.isTabletLandscape(getActivity())) {
            rootView.findViewById(R.id.separator_left).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.separator_top).setVisibility(View.VISIBLE);
        }

        // This must be set before the scroll runnable runs, because the runnable reads its child
        // and width through this field.
        mProgressScroll = (HorizontalScrollView)rootView.findViewById(R.id.progress_scroll);
        return rootView;
    }

    /**
     * Schedules the centring scroll one second ahead, unless it has already succeeded and cleared
     * the field.
     */
    public void updateUI() {
        if (mScrollingRunnable != null) {
            TheApp.getInstance().runOnUiThreadDelayed(mScrollingRunnable, 1000L);
        }
    }

    /**
     * Colour for the system bars and the top separator; it falls back to mark_3 before
     * onCreateView has found the header.
     */
    protected int getProductColor() {
        return mScreenHeader != null ? mScreenHeader.getFirstColor() : TheApp.getColorResId(R.color.mark_3);
    }

    /**
     * Pushes fresh counts into the header, the charts and the labels. marks and reviews need at
     * least four entries, and cv must be non-null whenever the CV chart exists. marks[0] fills the
     * unmarked label, [1] urgent, [2] current and [3] past; reviews[0..3] fill the Review0, 12, 3
     * and 45 labels in that order. Nothing happens before onCreateView.
     */
    protected void updateProgress(int[] marks, int[] reviews, CasesProgressValue cv, boolean isTopLevel) {
        if (rootView != null) {
            if (mScreenHeader != null) {
                // The header takes only marks 1 to 3; the unmarked count marks[0] is not passed.
                mScreenHeader.setProgress(marks[1], marks[2], marks[3]);

                // Status and navigation bar colours can be set only from API 21 onward, and both
                // need an attached activity that has a window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    final Activity activity = getActivity();
                    if (activity != null) {
                        final Window window = activity.getWindow();

                        if (window != null) {
                            window.setNavigationBarColor(getProductColor());
                            window.setStatusBarColor(getProductColor());
                        }
                    }
                }
            }

            // The marks totals row is shown even without the marks chart, while the review and CV
            // rows appear only with their charts.
            mTotalMarkLayout.setVisibility(View.VISIBLE);
            if (mMarkProgress != null) {
                mMarkProgress.setProgress(marks[0],marks[1],marks[2],marks[3]);
                mTotalUrgentCount.setText("" + marks[1]);
                mTotalCurrentCount.setText("" + marks[2]);
                mTotalPastCount.setText("" + marks[3]);
                mTotalUnmarkCount.setText("" + marks[0]);
            }

            if (mReviewProgress != null) {
                mReviewProgress.setProgress(reviews[0],reviews[1],reviews[2],reviews[3]);
                mTotalReviewLayout.setVisibility(View.VISIBLE);
                mTotalReview0Count.setText("" + reviews[0]);
                mTotalReview12Count.setText("" + reviews[1]);
                mTotalReview3Count.setText("" + reviews[2]);
                mTotalReview45Count.setText("" + reviews[3]);
            }

            if (mCVProgress != null) {
                // Three-value call: the CV chart draws unanswered, incorrect and correct in the
                // colours set by ProductCVRoundProgressBar.init.
                mCVProgress.setProgress(cv.unanswered, cv.incorrect, cv.correct);
                mTotalCVLayout.setVisibility(View.VISIBLE);
                mTotalCV0Count.setText("" + cv.unanswered);
                mTotalCV1Count.setText("" + cv.incorrect);
                mTotalCV2Count.setText("" + cv.correct);
            }

            // The buttons become visible only once data has arrived. At top level the
            // answered-cases button is hidden with INVISIBLE, which keeps its space in the layout.
            mBtnManageMarks.setVisibility(View.VISIBLE);
            mBtnDoReview.setVisibility(View.VISIBLE);
            mBtnSolveCases.setVisibility(View.VISIBLE);
            mBtnReviewAnsweredCases.setVisibility(isTopLevel ? View.INVISIBLE : View.VISIBLE);

            // Looked up by ID on each call, so that the separator matches the current product
            // colour.
            rootView.findViewById(R.id.separator_top).setBackgroundColor(getProductColor());
        }
    }

    /**
     * Re-reads the night-mode preference on each call. It switches the background between night_bg
     * and white, and sets the three section titles and the eight mark and review count labels to
     * white or normal text colour to match. Nothing happens before onCreateView.
     */
    @Override
    public void updateNightMode() {
        if (rootView != null) {
            Prefs prefs = new Prefs();
            if (prefs.isNightMode()) {
                rootView.setBackgroundResource(R.color.night_bg);
                ((TextView)rootView.findViewById(R.id.topics_marked)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                ((TextView)rootView.findViewById(R.id.topics_review)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                ((TextView)rootView.findViewById(R.id.topics_cv)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalUrgentCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalCurrentCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalPastCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalUnmarkCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalReview0Count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalReview12Count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalReview3Count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                mTotalReview45Count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
            else {
                rootView.setBackgroundResource(android.R.color.white);
                ((TextView)rootView.findViewById(R.id.topics_marked)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                ((TextView)rootView.findViewById(R.id.topics_review)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                ((TextView)rootView.findViewById(R.id.topics_cv)).setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalUrgentCount.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalCurrentCount.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalPastCount.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalUnmarkCount.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalReview0Count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalReview12Count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalReview3Count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
                mTotalReview45Count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            }
        }
    }
}
