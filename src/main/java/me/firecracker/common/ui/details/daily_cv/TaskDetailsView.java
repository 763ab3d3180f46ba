/*
 * Task tab that shows streak counters and a single action button, which either starts the task or
 * opens its results and reports the click through OnEventListener. Streak values are read from the
 * app's Firebase storage object. updateUI shows them at once and reads them again when the server
 * streak request answers. init registers the count views with the app instance together with a
 * runnable that refreshes the month progress view.
 */
package me.firecracker.common.ui.details.daily_cv;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.ITab;
import me.firecracker.common.ui.details.daily_cv.views.MonthProgressView;

public class TaskDetailsView extends LinearLayout implements ITab  {
    private TextView mDoQuestions;
    private TextView mToResults;
    private TextView mStreakCount;
    private TextView mPeersCount;
    private ImageView mStreakIcon;
    private ImageView mPeersIcon;
    private MonthProgressView mMonthProgressView;

    /**
     * May stay null; both button clicks check it and do nothing without it.
     */
    private OnEventListener mOnEventListener = null;
    public interface OnEventListener {
        public void openTaskActivity();
        public void toResults();
    }

    //------------------------------------------------------------------------------------

    public TaskDetailsView(Context context) {
        super(context);
        init();
    }

    public TaskDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TaskDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.fragment_daily_cv_task_details, this);

        mDoQuestions = (TextView) findViewById(R.id.do_questions);
        mToResults = (TextView) findViewById(R.id.to_results_button);
        mStreakCount = (TextView) findViewById(R.id.streak_count);
        mPeersCount = (TextView) findViewById(R.id.peers_count);
        mStreakIcon = (ImageView) findViewById(R.id.streak_icon);
        mPeersIcon = (ImageView) findViewById(R.id.peers_icon);
        mMonthProgressView = (MonthProgressView) findViewById(R.id.month_progress);
        // Passes the two count views and a month-progress refresh to the app instance; when the
        // runnable runs is decided there.
        TheApp.getInstance().setStreakCountView(mStreakCount, mPeersCount, new Runnable() {
            @Override
            public void run() {
                mMonthProgressView.setProgress(TheApp.getInstance().getFirebaseStorage().cvStreakDays());
            }
        });

    }

    //------------------------------------------------------------------------------------


    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    //------------------------------------------------------------------------------------

    private void updateStreak(final Assignment assignment) {
        mMonthProgressView.setProgress(TheApp.getInstance().getFirebaseStorage().cvStreakDays());
        mStreakCount.setText("" + TheApp.getInstance().getFirebaseStorage().cvStreakCount());
        mPeersCount.setText("" + TheApp.getInstance().getFirebaseStorage().cvPeersStreak());
    }

    @Override
    public void updateUI(final Activity activity, final Assignment assignment) {

        // Shows stored values first. The response callback calls updateStreak whatever is_ok is,
        // so storage is read again even when the request fails.
        updateStreak(assignment);

        ServerAPI.getInstance().getRecallsStreak(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean is_ok, Object someobj) {
                updateStreak(assignment);
            }
        });

        // Decides which single button is shown: results for an answered task, otherwise the
        // solve-a-case button.
        boolean is_current_task_answered = isQuestionsAnswered(assignment);

        if (is_current_task_answered) {
            mToResults.setVisibility(View.VISIBLE);
            mToResults.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnEventListener != null) mOnEventListener.toResults();
                }
            });
            mDoQuestions.setVisibility(View.GONE);
        } else {
            mToResults.setVisibility(View.GONE);
            mDoQuestions.setVisibility(View.VISIBLE);
            mDoQuestions.setText(R.string.solve_a_case);
            mDoQuestions.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnEventListener != null) mOnEventListener.openTaskActivity();
                }
            });
        }
    }

    /**
     * A null task counts as unanswered. For the two CV kinds, any status other than unanswered
     * counts as answered. Other kinds need a non-zero total with ready at least total: total 5
     * with ready 5 is true, ready 4 is false, and total 0 is false.
     */
    private boolean isQuestionsAnswered(Assignment task) {
        if (task == null) return false;

        if (task.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
            return task.getCVQuestionStatus() != RecallStatus.unanswered;
        } else {
            AssignmentProgressValue progress = task.progress();
            if (progress.total > progress.ready || progress.total == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void updateNightMode(boolean isNight, boolean isFakeNight) {
        // Icons and count colours follow isFakeNight only; isNight is not read in this tab.
        mStreakIcon.setImageResource(isFakeNight ? R.drawable.streak_night : R.drawable.streak);
        mPeersIcon.setImageResource(isFakeNight ? R.drawable.streak_night : R.drawable.streak);

        mStreakCount.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
        mPeersCount.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
        ((TextView) findViewById(R.id.day_streak_35)).setTextColor(
                TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimaryDark));
    }
}
