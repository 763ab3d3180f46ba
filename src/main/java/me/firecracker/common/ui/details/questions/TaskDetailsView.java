/*
 * Custom LinearLayout used as the task-details tab panel: it inflates its own layout and shows the
 * assignment's topic name or remaining-question count, a four-part score bar, a week chart, streak
 * numbers and two action buttons. updateUI is the entry point; it fills the streak section at once
 * from the current User, asks the server for the streak and refills when the reply comes, and may
 * request topic details to fill a missing name. Which buttons show, and what they open, depends on
 * whether every daily_review and get_ahead assignment of the current user is answered and on
 * whether this one is. updateNightMode swaps text colors and icons keyed on isFakeNight.
 */
package me.firecracker.common.ui.details.questions;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.GetAheadActivity;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.ui.details.ITab;
import me.firecracker.common.ui.details.questions.views.WeekProgressView;
import me.firecracker.common.ui.questions.QuestionsActivity;

public class TaskDetailsView extends LinearLayout implements ITab{
    private TextView mQuestionsCount;
    /**
     * Four-part bar, set from the total and the counts for scores 1–2, 3 and 4–5.
     */
    private QuadrupleProgressBar mQuadrupleProgressBar;

    private TextView mDoQuestions;
    private TextView mReviewQuestions;

    private WeekProgressView mWeekProgressView;

    private TextView mStreakCount;
    private TextView mPeersCount;

    private ImageView mStreakIcon;
    private ImageView mPeersIcon;


    /**
     * All three constructors call init, so the child views exist whichever constructor is used.
     */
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

    private void init(){
        // Inflates into this view, so the findViewById calls below search only this panel's
        // children.
        inflate(getContext(), R.layout.fragment_review_task_details, this);

        mQuestionsCount = (TextView) findViewById(R.id.questions_more_count);
        mDoQuestions = (TextView) findViewById(R.id.do_questions);
        mReviewQuestions = (TextView) findViewById(R.id.review_questions_button);
        mStreakCount = (TextView) findViewById(R.id.streak_count);
        mPeersCount = (TextView) findViewById(R.id.peers_count);

        mStreakIcon = (ImageView) findViewById(R.id.streak_icon);
        mPeersIcon = (ImageView) findViewById(R.id.peers_icon);

        mQuadrupleProgressBar = (QuadrupleProgressBar)findViewById(R.id.control_progress);
        mWeekProgressView = (WeekProgressView)findViewById(R.id.week_progress);
    }

    /**
     * Fills the score bar, week chart and streak counts from the current User; with no user it
     * only zeroes the bar and leaves the streak texts and week chart as they were.
     */
    private void updateStreak(Assignment assignment) {
        User user = User.getCurrentUser();

        if(user != null) {
            AssignmentProgressValue progress = assignment.progress();
            int total = assignment.progress().total;
            mQuadrupleProgressBar.setProgress(total, progress.score1_2, progress.score3, progress.score4_5);
            mWeekProgressView.setProgress(user.getProgressValuesForLastWeek());
            mStreakCount.setText(user.getStreakCount()+"");
            // The peers count text shows the user's getStreakMax value.
            mPeersCount.setText(user.getStreakMax()+"");
        }else{
            mQuadrupleProgressBar.setProgress(0, 0, 0, 0);
        }
    }

    @Override
    public void updateUI(final Activity activity, final Assignment assignment) {
        // Drawn once with current data, then again when getRecallsStreak replies; the reply
        // handler ignores isOk, so it redraws from whatever User holds at that point, whatever the
        // outcome.
        updateStreak(assignment);
        // check for refresh
        ServerAPI.getInstance().getRecallsStreak(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                updateStreak(assignment);
            }
        });

        AssignmentProgressValue progress = assignment.progress();
        {
            mQuestionsCount.setVisibility(View.VISIBLE);
            // A single-topic refresh shows the bare topic name; any other kind shows total minus
            // ready, e.g. total 12 and ready 12 gives 0.
            if (assignment.isSingleTopicRefresh()) {
                final Topic topic = assignment.getSingleTopic();
                if(topic != null && topic.getName() != null) {
                    mQuestionsCount.setText(topic.getName());
                }else {
                    // Left blank until getTopicDetails replies; the handler then sets the name
                    // without checking isOk.
                    mQuestionsCount.setText("");
                    if (topic != null)
                    ServerAPI.getInstance().getTopicDetails(topic, new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object someobj) {
                            mQuestionsCount.setText(topic.getName());
                        }
                    });
                }
            }else {
                mQuestionsCount.setText(getContext().getString(R.string.more_questions, progress.total - progress.ready));
            }

            mQuadrupleProgressBar.setVisibility(View.VISIBLE);
            mQuadrupleProgressBar.setProgress(progress.total, progress.score1_2, progress.score3, progress.score4_5);

            // When all review assignments are answered, both buttons show: one opens
            // QuestionsActivity to review and the other opens GetAheadActivity with get_ahead;
            // otherwise only the do-questions button shows, labeled from this assignment's own
            // state, and it opens QuestionsActivity.
            final boolean isCurrentTaskAnswered = isQuestionsAnswered(assignment);
            if(isAllReviewQuestionsAnswered()) {
                mReviewQuestions.setVisibility(View.VISIBLE);
                mReviewQuestions.setText(R.string.review_answers);
                mReviewQuestions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuestionsActivity.show(activity, assignment.getId());
                    }
                });
                mDoQuestions.setText(R.string.post_ahead);
                mDoQuestions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetAheadActivity.show(activity, assignment.getId(), IQuestionSet.Kind.get_ahead);
                    }
                });
            }else{
                mReviewQuestions.setVisibility(View.GONE);
                if(isCurrentTaskAnswered) {
                    mDoQuestions.setText(R.string.review_answers);
                }else{
                    mDoQuestions.setText(R.string.do_questions);
                }
                mDoQuestions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuestionsActivity.show(activity, assignment.getId());
                    }
                });
            }
        }
    }

    /**
     * Rules: null gives false; daily_cv and get_ahead_cv kinds need a CV status other than
     * unanswered; other kinds need ready at least total with total nonzero, so total 0 and ready 0
     * is false while total 5 and ready 5 is true.
     */
    private boolean isQuestionsAnswered(Assignment task) {
        boolean isCurrentTaskAnswered;
        if(task == null) {
            isCurrentTaskAnswered = false;
        }else if(task.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
            isCurrentTaskAnswered = task.getCVQuestionStatus() != RecallStatus.unanswered;
        }else{
            AssignmentProgressValue progress = task.progress();
            isCurrentTaskAnswered = progress.total<=progress.ready && progress.total != 0;
        }
        return isCurrentTaskAnswered;
    }

    /**
     * Returns false at the first daily_review or get_ahead assignment not answered; if the user
     * has none of those kinds, or no assignments, it returns true.
     */
    private boolean isAllReviewQuestionsAnswered() {
        ArrayList<Assignment> assignments = ServerAPI.getInstance().getCurrentUser().getAssignments();
        for (Assignment a:assignments) {
            if(a.isKind(IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead)){
                boolean isQuestionsAnswered = isQuestionsAnswered(a);
                if(!isQuestionsAnswered)
                    return false;
            }
        }
        return true;
    }

    /**
     * Only isFakeNight is read here; this panel does not use isNight.
     */
    @Override
    public void updateNightMode(boolean isNight, boolean isFakeNight) {
        ((TextView)findViewById(R.id.title_7days)).setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.textcolor_title));
        mQuestionsCount.setTextColor(TheApp.getColorResId(isFakeNight?R.color.textColor_white:R.color.textColor_dark));
        mStreakIcon.setImageResource(isFakeNight?R.drawable.streak_night:R.drawable.streak);
        mPeersIcon.setImageResource(isFakeNight?R.drawable.streak_night:R.drawable.streak);
        mStreakCount.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
        mPeersCount.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
        mQuadrupleProgressBar.updateNightMode(isFakeNight);
    }
}
