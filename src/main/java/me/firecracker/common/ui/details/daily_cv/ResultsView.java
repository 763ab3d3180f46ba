/*
 * Builds the results tab for one assignment: the layout is inflated once at construction, and
 * updateUI then resets panel visibility, result text, click listeners and the topic rows each time
 * it is called. Get-ahead assignments show a prompt panel while unanswered and a summary with a
 * round progress bar once answered; other kinds show the normal panel. Per-question statuses are
 * folded into per-topic statuses to build one row per topic, and rows can be filtered to incorrect
 * topics only. Each row is also indexed weakly by topic id, so showProgress can later swap that
 * row's button for a spinner.
 */
package me.firecracker.common.ui.details.daily_cv;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.GetAheadActivity;
import me.firecracker.common.ui.details.ITab;
import me.firecracker.common.ui.details.lecture.OnTopicAddToDoListener;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.product.ProductCVRoundProgressBar;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;

public class ResultsView extends LinearLayout implements ITab {

    private ImageView mTaskIcon;
    private TextView mTaskResult;
    private TextView mCorrectAnswerText;
    private TextView mReviewQuestionButton;

    private TextView mDoRefresh;
    private TextView mGetAhead;

    private LinearLayout mTopicPanel;

    private TextView mTextPanelButton;
    private View mTextPanel;
    private View mNormalPanel;
    private View mButtonsLayout;
    private View mAheadButtonsLayout;

    //------------------------------------------------------------------------------------

    private View mOnlyIncorrectPanel;
    private CheckBox mOnlyIncorrectCheckBox;
    private TextView mOnlyIncorrectText;
    /**
     * Filter read by updateUI when it builds topic rows. Only the only-incorrect checkbox listener
     * changes it. Its value lasts across updateUI calls, and while it is true the checkbox panel
     * stays visible so the filter can be switched off.
     */
    private boolean mShowOnlyIncorrectTopics = false;

    private OnTopicAddToDoListener mOnTopicAddToDoListener;


    /**
     * Maps a topic id to the row built for it in the last topic rebuild. It is cleared before each
     * rebuild. Rows are held weakly, so a row dropped from the panel may be collected, and
     * showProgress then finds null.
     */
    private SparseArray<WeakReference<View>> mRows = new SparseArray<>();

    //------------------------------------------------------------------------------------

    public ResultsView(Context context) {
        super(context);
        init();
    }

    public ResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Every constructor calls this, so all cached child views are set before updateUI or
     * updateNightMode run; the findViewById casts assume the view types in
     * fragment_daily_cv_results.
     */
    private void init() {
        inflate(getContext(), R.layout.fragment_daily_cv_results, this);

        mTaskIcon = (ImageView) findViewById(R.id.task_icon);
        mTaskResult = (TextView) findViewById(R.id.task_result);
        mCorrectAnswerText = (TextView) findViewById(R.id.correct_answer_text);
        mReviewQuestionButton = (TextView) findViewById(R.id.review_question_button);

        mTopicPanel = (LinearLayout) findViewById(R.id.topic_panel);

        mDoRefresh = (TextView) findViewById(R.id.do_refresh);
        mGetAhead = (TextView) findViewById(R.id.post_ahead);

        mTextPanelButton = (TextView) findViewById(R.id.text_panel_button);
        mTextPanel = findViewById(R.id.text_panel);
        mNormalPanel = findViewById(R.id.normal_panel);
        mButtonsLayout = findViewById(R.id.buttons_layout);
        mAheadButtonsLayout = findViewById(R.id.ahead_buttons_layout);

        mOnlyIncorrectPanel = findViewById(R.id.only_incorrect_panel);
        mOnlyIncorrectCheckBox = (CheckBox) findViewById(R.id.only_incorrect_checkbox);
        mOnlyIncorrectText = (TextView) findViewById(R.id.only_incorrect_text);
    }


    //------------------------------------------------------------------------------------

    @Override
    public void updateUI(final Activity activity, final Assignment assignment) {
        // This one status picks the get-ahead panel below and also the result icon and text
        // further down.
        RecallStatus cv_status = assignment.getCVQuestionStatus();

        if (assignment.isKind(IQuestionSet.Kind.get_ahead_cv)) {
            // An unanswered get-ahead assignment shows only the text panel, whose button opens the
            // questions. The early return skips the result text, the answer, the topic rows and
            // the other listeners.
            if (cv_status == RecallStatus.unanswered) {
                mTextPanel.setVisibility(View.VISIBLE);
                mNormalPanel.setVisibility(View.GONE);
                mButtonsLayout.setVisibility(View.VISIBLE);
                mAheadButtonsLayout.setVisibility(View.GONE);

                mTextPanelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuestionsActivity.show(activity, assignment.getId());
                    }
                });
                return;
            } else {
                mTextPanel.setVisibility(View.GONE);
                mNormalPanel.setVisibility(View.VISIBLE);
                mButtonsLayout.setVisibility(View.GONE);
                mAheadButtonsLayout.setVisibility(View.VISIBLE);

                mAheadButtonsLayout.findViewById(R.id.review_answers).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuestionsActivity.show((Activity) getContext(), assignment.getId());
                    }
                });

                mAheadButtonsLayout.findViewById(R.id.to_doctor_dialog).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.ShowDoctorDialog((FCActivity) getContext(), assignment);
                    }
                });

                // For an answered get-ahead assignment the heading is relabelled and the
                // single-result layout is swapped for the multi-result one with per-score counts.
                TextView tv = (TextView) findViewById(R.id.refresh_your_knowledge);
                tv.setText(R.string.topic_performance);

                findViewById(R.id.single_result_layout).setVisibility(GONE);
                findViewById(R.id.multi_result_layout).setVisibility(VISIBLE);

                ProductCVRoundProgressBar round_progress = (ProductCVRoundProgressBar) findViewById(R.id.round_progress);
                round_progress.setShowCountForCorrectOnly();
                AssignmentProgressValue progress = assignment.progress();
                // Only the two outer score bands are counted; every other question falls into
                // unanswered. For example, total 10 with score4_5 = 6 and score1_2 = 3 gives
                // correct 6, incorrect 3, unanswered 1.
                int correct = progress.score4_5;
                int incorrect = progress.score1_2;
                int unanswered = progress.total - correct - incorrect;

                // Arguments go in the order unanswered, incorrect, correct, which is not the order
                // of the counters below.
                round_progress.setProgress(unanswered, incorrect, correct);
                ((TextView) findViewById(R.id.q_count_correct)).setText("" + correct);
                ((TextView) findViewById(R.id.q_count_incorrect)).setText("" + incorrect);
                ((TextView) findViewById(R.id.q_count_unanswered)).setText("" + unanswered);
            }
        } else {
            // Kinds other than get_ahead_cv always get the normal panel and the standard buttons,
            // whatever their status.
            mTextPanel.setVisibility(View.GONE);
            mNormalPanel.setVisibility(View.VISIBLE);
            mButtonsLayout.setVisibility(View.VISIBLE);
            mAheadButtonsLayout.setVisibility(View.GONE);
        }

        if (cv_status == RecallStatus.correct) {
            mTaskResult.setText(getContext().getString(R.string.you_answered_correctly));
            mTaskIcon.setImageResource(R.drawable.task_correct);
        } else if (cv_status == RecallStatus.incorrect) {
            mTaskResult.setText(getContext().getString(R.string.you_answered_incorrectly));
            mTaskIcon.setImageResource(R.drawable.task_incorrect);
        } else {
            // Any status other than correct or incorrect only changes the icon; mTaskResult keeps
            // whatever text it already had. An unanswered get-ahead assignment never gets here,
            // because it returned earlier.
            mTaskIcon.setImageResource(R.drawable.task_cv_selected);
        }

        // Only the first question's right answer is shown. With no questions the text is left
        // unchanged.
        if (assignment.getQuestionsCount() > 0) {
            mCorrectAnswerText.setText(assignment.getQuestions()[0].getRightAnswer().getBody());
        }

        mReviewQuestionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionsActivity.show((Activity) getContext(), assignment.getId());
            }
        });


        // Indexed by topic index i, not by row position, so entries for skipped or filtered topics
        // stay null.
        final CheckBox[] topicChecks = new CheckBox[assignment.getTopicCount()];

        mDoRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.ShowDoctorDialog((FCActivity) getContext(), assignment);
            }
        });
        mGetAhead.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GetAheadActivity.show((Activity) getContext(), assignment.getId(), IQuestionSet.Kind.get_ahead_cv);
            }
        });

        // The panel and mRows are both emptied before rows are added, so calling updateUI again
        // (for example from the filter checkbox) replaces the rows rather than adding more.
        if (assignment.getTopicCount() > 0) {
            mTopicPanel.setVisibility(View.VISIBLE);
            mTopicPanel.removeAllViews();

            // Only resets the refresh button label. It runs once after the rows are built and
            // again on any topic checkbox change, although those checkboxes are hidden below.
            final Runnable updateTopicChecks = new Runnable() {
                @Override
                public void run() {
                    mDoRefresh.setText(getContext().getString(R.string.do_refresh_task));
                }
            };
            mRows.clear();

            // a topic counts as incorrect if any of its questions was answered incorrectly
            SparseArray<RecallStatus> statusByQuestion = assignment.getHashAllCVQuestionStatus();
            // Traced per topic in question order: the first question's status is taken as is;
            // after that, incorrect sticks once seen, and otherwise the latest question's status
            // wins. Correct then unanswered gives unanswered; correct then incorrect, or incorrect
            // then correct, gives incorrect. A question with no recorded status yields null.
            SparseArray<RecallStatus> statusByTopic = new SparseArray<>();
            for (int i = 0; i < assignment.getQuestionsCount(); i++) {
                IQuestion q = assignment.getQuestionByIndex(i);
                Topic topic = q.getTopic();
                RecallStatus status = statusByQuestion.get(q.getId());
                RecallStatus s = statusByTopic.get(topic.getId());
                if (s != null && (s == RecallStatus.incorrect || status == RecallStatus.incorrect)) {
                    status = RecallStatus.incorrect;
                }
                statusByTopic.put(topic.getId(), status);
            }
            // Counting happens before the filter is applied, so the totals cover all non-null
            // topics even while only incorrect ones are shown. Topics whose status is neither
            // correct nor incorrect are counted in neither total.
            int correctCount = 0;
            int incorrectCount = 0;
            int count = assignment.getTopicCount();
            for (int i = 0; i < count; i++) {
                Topic topic = assignment.getTopicByIndex(i);
                // A null topic gets no row, is not counted and leaves its topicChecks slot null.
                if (topic == null)
                    continue;
                RecallStatus status = statusByTopic.get(topic.getId());

                if (status == RecallStatus.correct) correctCount++;
                if (status == RecallStatus.incorrect) incorrectCount++;
                if (mShowOnlyIncorrectTopics && status != RecallStatus.incorrect) continue;

                View row = MainActivity.inflateTopicCVRow(
                        activity, topic, assignment.getRefreshQuestionsCount(i),
                        status == RecallStatus.correct, TopicViewFragment.ReviewType.NORMAL, i == count - 1
                );
                // Recorded so that showProgress can find this row by topic id after the build.
                mRows.put(topic.getId(), new WeakReference<>(row));

                topicChecks[i] = (CheckBox) row.findViewById(R.id.topic_check);
                mTopicPanel.addView(row);

                topicChecks[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateTopicChecks.run();
                    }
                });
                // The per-row check box and question count are hidden on every row, so the check
                // listener above is reachable only through code that changes that visibility.
                topicChecks[i].setVisibility(View.GONE);

                row.findViewById(R.id.topic_qs_count).setVisibility(GONE);

                // check User mark_kind
                if (assignment.isKind(IQuestionSet.Kind.get_ahead_cv)) {
                    // Only get-ahead rows show this button. Its label is fixed here at build time,
                    // so it does not change until updateUI runs again, even if the listener's
                    // answer changes.
                    final TextView add_topic_button = (TextView) row.findViewById(R.id.add_topic_button);
                    add_topic_button.setVisibility(VISIBLE);
                    // Any non-zero mark kind counts as marked. The button then has three states:
                    // unmarked shows the mark label, marked with no to-do yet (canBeAdded) shows
                    // the add label, and marked with a to-do already shows a red remove label.
                    final boolean marked = topic.getMark().kind != 0;
                    if (!marked) {
                        add_topic_button.setTextColor(TheApp.getColorResId(R.color.textColor_link));
                        add_topic_button.setText(R.string.mark_topic);
                    } else if (mOnTopicAddToDoListener != null && mOnTopicAddToDoListener.canBeAdded(topic)) {
                        add_topic_button.setTextColor(TheApp.getColorResId(R.color.textColor_link));
                        add_topic_button.setText(R.string.add_to_do);
                    } else {
                        add_topic_button.setTextColor(TheApp.getColorResId(R.color.rateRed));
                        add_topic_button.setText(R.string.remove);
                    }

                    final View topic_mark_pointer = row.findViewById(R.id.topic_mark_pointer);
                    add_topic_button.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The marked flag is fixed when the row is built, but canBeAdded is
                            // asked again at click time. An unmarked topic passes the click on to
                            // its mark pointer, if the row has one.
                            if (!marked && topic_mark_pointer != null) {
                                topic_mark_pointer.performClick();
                            } else if (mOnTopicAddToDoListener != null && mOnTopicAddToDoListener.canBeAdded(topic)) {
                                if (mOnTopicAddToDoListener != null) {
                                    mOnTopicAddToDoListener.onAddTopic(topic);
                                }
                            } else {
                                if (mOnTopicAddToDoListener != null) {
                                    mOnTopicAddToDoListener.onRemoveTopic(topic);
                                }
                            }
                        }
                    });
                }
            }

            // The panel is shown when there are both correct and incorrect topics, or when
            // filtering is already on. For example, 3 correct and 2 incorrect give text arguments
            // 2 and 5. The checkbox's checked state is not set here, only its listener.
            if ((correctCount != 0 && incorrectCount != 0) || mShowOnlyIncorrectTopics) {
                mOnlyIncorrectPanel.setVisibility(View.VISIBLE);
                mOnlyIncorrectText.setText(
                        getContext().getString(R.string.only_incorrect, incorrectCount, incorrectCount + correctCount));
                mOnlyIncorrectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Storing the flag first matters: updateUI reads it when it rebuilds the
                        // whole tab with the same activity and assignment.
                        mShowOnlyIncorrectTopics = isChecked;
                        updateUI(activity, assignment);
                    }
                });
            } else {
                mOnlyIncorrectPanel.setVisibility(GONE);
            }

            // Run here as well so the refresh label is set even when every row was filtered out.
            updateTopicChecks.run();
        } else {
            // With no topics the panel is only hidden; its old rows and mRows are left as they
            // were.
            mTopicPanel.setVisibility(View.GONE);
        }


    }

    /**
     * Should be set before updateUI, because button labels are chosen when rows are built. With a
     * null listener, marked topics show the red remove label and clicking them does nothing.
     */
    public void setOnTopicAddToDoListener(OnTopicAddToDoListener listener) {
        mOnTopicAddToDoListener = listener;
    }

    @Override
    public void updateNightMode(boolean isNight, boolean isFakeNight) {
        // The two flags act separately: isNight drives the answer background, and isFakeNight
        // drives the answer text colour.
        findViewById(R.id.answer_panel).setBackgroundColor(TheApp.getColorResId(
                isNight ? R.color.night_bg : R.color.colorAccentLight));
        ((TextView) findViewById(R.id.correct_answer_text)).setTextColor(
                TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
    }

    /**
     * Looks up the row built for this topic in the last rebuild and shows the progress view in
     * place of the add button. It returns quietly if no row was recorded, the row was collected,
     * or the row lacks either view.
     */
    public void showProgress(Topic topic, boolean show) {
        WeakReference<View> wrow = mRows.get(topic.getId());
        if (wrow == null) return;

        View row = wrow.get();
        if (row == null) return;

        View add_topic_button = row.findViewById(R.id.add_topic_button);
        View progress = row.findViewById(R.id.progress);
        if (add_topic_button == null || progress == null) return;

        add_topic_button.setVisibility(show ? GONE : VISIBLE);
        progress.setVisibility(show ? VISIBLE : GONE);
    }
}
