/*
 * A LinearLayout that inflates the control panel layout and, each time updateUI is called, chooses
 * which buttons, texts, icons, progress bar and streak row to show for the current assignment. It
 * also wires click listeners that open question, topic, exam or results screens. The child views
 * are looked up once in init and reused by every later call. The topic row views come from outside
 * through setTopicLayout and must be set before updateUI, updateNightMode or isTopicLayoutVisibile
 * run. Weekly diagnostic and daily subject tasks open through tryShowQuestionsForAssignment, which
 * shows a loading state on the tapped button, waits for an asynchronous load, opens a screen and
 * then restores the button.
 */
package me.firecracker.common.ui.main;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.GetAheadActivity;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.ui.details.OpenAssignmentActivity;
import me.firecracker.common.ui.exam.ExamDetailsActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;

/**
 * The panel is rebuilt in place: every updateUI call resets visibility, texts and click listeners
 * on the same cached views, replacing the listeners set by the previous call rather than adding to
 * them.
 */
public class ControlPanel extends LinearLayout {
    private TextView mTaskTitle;
    private ImageView mCVStatusIcon;
    private TextView mQuestionsCount;
    private View mStreakLayout;
    private TextView mStreakCount;
    private TextView mPeersCount;
    private TextView mDoQuestions;
    private TextView mReviewQuestions;
    private ImageView mStreakIcon;
    private ImageView mPeersIcon;
    private View mButtonsLayout;
    private QuadrupleProgressBar mQuadrupleProgressBar;
    private boolean mIsBigMode = false;
    /**
     * Shown when there is no current task or the task is not downloaded yet. hideAll does not
     * touch this view, so updateUI hides it itself for a downloaded task.
     */
    private View mZeroPanel;
    /**
     * Not part of the inflated layout. Stays null until setTopicLayout is called, and showTopic,
     * updateNightMode and isTopicLayoutVisibile use it without a null check.
     */
    private View mTopicLayout;
    private TextView mTopicTitle;

    /**
     * Both constructors call init, so a panel created in code and one inflated from XML get the
     * same children.
     */
    public ControlPanel(Context context) {
        super(context);
        init();
    }

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Stores the flag and shows each spacer in big mode, hiding it otherwise. Spacers missing from
     * the inflated layout are skipped.
     */
    public void setBigMode(boolean isBigMode) {
        mIsBigMode = isBigMode;
        View spaceView;

        spaceView = findViewById(R.id.empty_space0);
        if (spaceView != null)
            spaceView.setVisibility(isBigMode ? VISIBLE : GONE);

        spaceView = findViewById(R.id.empty_space1);
        if (spaceView != null)
            spaceView.setVisibility(isBigMode ? VISIBLE : GONE);

        spaceView = findViewById(R.id.empty_space2);
        if (spaceView != null)
            spaceView.setVisibility(isBigMode ? VISIBLE : GONE);

        spaceView = findViewById(R.id.empty_space3);
        if (spaceView != null)
            spaceView.setVisibility(isBigMode ? VISIBLE : GONE);
    }

    /**
     * Inflates control_panel with this view as the parent, so the found children belong to this
     * panel and the lookups below can run on it directly.
     */
    private void init() {
        inflate(getContext(), R.layout.control_panel, this);
        mTaskTitle = (TextView) findViewById(R.id.task_title);
        // LinkMovementMethod lets links inside the title text respond to taps.
        mTaskTitle.setMovementMethod(LinkMovementMethod.getInstance());
        mCVStatusIcon = (ImageView) findViewById(R.id.status_icon);
        mQuestionsCount = (TextView) findViewById(R.id.questions_count);
        mStreakLayout = findViewById(R.id.streak_layout);
        mStreakCount = (TextView) findViewById(R.id.streak_count);
        mPeersCount = (TextView) findViewById(R.id.peers_count);

        // Hands the streak and peers count views to the application object. updateUI also writes
        // these two views directly for CV tasks.
        TheApp.getInstance().setStreakCountView(mStreakCount, mPeersCount, null);

        mDoQuestions = (TextView) findViewById(R.id.do_questions);
        mReviewQuestions = (TextView) findViewById(R.id.review_questions_button);

        mStreakIcon = (ImageView) findViewById(R.id.streak_icon);
        mPeersIcon = (ImageView) findViewById(R.id.peers_icon);
        mButtonsLayout = findViewById(R.id.buttons_layout);
        mQuadrupleProgressBar = (QuadrupleProgressBar) findViewById(R.id.control_progress);
        mZeroPanel = findViewById(R.id.zero_panel);

        // The main action button stays hidden until updateUI decides which action the current task
        // offers.
        mDoQuestions.setVisibility(View.GONE);

        // The lookup is null-checked, so a layout without this button still inflates. A click
        // forwards to toProductList.
        View mark_topic_panel_button = findViewById(R.id.mark_topic_panel_button);
        if (mark_topic_panel_button != null) {
            mark_topic_panel_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toProductList(v);
                }
            });
        }
    }

    /**
     * Forwards the click only when the hosting context is a MainActivity or an
     * OpenAssignmentActivity. Any other host ignores the tap, and instanceof is already false for
     * a null context.
     */
    private void toProductList(View view) {
        Context context = getContext();
        if (context != null && context instanceof MainActivity) {
            ((MainActivity)context).toProductList(view);
        } else if (context != null && context instanceof OpenAssignmentActivity) {
            ((OpenAssignmentActivity)context).toProductList(view);
        }
    }

    /**
     * The topic row is owned by the caller. Call this before updateUI or updateNightMode, both of
     * which dereference these views.
     */
    public void setTopicLayout(View topicLayout, TextView topicTitle) {
        mTopicLayout = topicLayout;
        mTopicTitle = topicTitle;
    }

    /**
     * The listener may be null. Every click handler that uses it checks for null first, so refresh
     * and clear requests are then silently dropped.
     */
    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Hides all normal-panel children, then swaps the normal panel for the mark-topic panel. The
     * next updateUI swaps them back.
     */
    public void showMarkTopicsPanel() {
        hideAll();
        findViewById(R.id.normal_panel).setVisibility(View.GONE);
        findViewById(R.id.mark_topic_panel).setVisibility(View.VISIBLE);
    }

    /**
     * Works in a fixed order. It restores the normal panel, handles the no-task and not-downloaded
     * cases, and picks button texts and actions by task kind. It then sets the title and topic
     * row, and finally picks the subtitle, status icon, progress bar and streak row by task kind
     * again.
     */
    public void updateUI(ArrayList<Assignment> assignments, Assignment currentTask) {
        findViewById(R.id.mark_topic_panel).setVisibility(View.GONE);
        findViewById(R.id.normal_panel).setVisibility(View.VISIBLE);

        if (currentTask != null) {
            // A task that is not downloaded is treated like no task. It returns before any
            // listener is wired, so old listeners stay on hidden buttons.
            if (!currentTask.isDownloaded()) {
                hideAll();
                mZeroPanel.setVisibility(VISIBLE);
                return;
            }

            mZeroPanel.setVisibility(GONE);

            // Made visible for every downloaded task. The weekly diagnostic and daily subject
            // branches below may hide it again.
            mDoQuestions.setVisibility(View.VISIBLE);

            mButtonsLayout.setVisibility(View.VISIBLE);
            // Computed once and reused for both the button labels and the title text below.
            boolean isCurrentTaskAnswered = isQuestionsAnswered(currentTask);
            if (currentTask.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
                if (isCurrentTaskAnswered) {
                    // Scans the list passed in, not the user's stored assignments, for any
                    // refresh-kind assignment.
                    boolean isRefreshFounded = false;
                    for (final Assignment a : assignments) {
                        if (a.isKind(IQuestionSet.Kind.refresh)) {
                            isRefreshFounded = true;
                            break;
                        }
                    }

                    // When a refresh assignment already exists, only one button is shown and it
                    // reviews the answer. Otherwise two buttons appear: one reviews the answer and
                    // one asks the listener for a refresh task.
                    if (isRefreshFounded) {
                        mReviewQuestions.setVisibility(View.GONE);
                        mDoQuestions.setText(R.string.review_answer);
                        mDoQuestions.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                QuestionsActivity.show((Activity) getContext(), currentTask.getId());
                            }
                        });
                    } else {
                        mReviewQuestions.setVisibility(View.VISIBLE);
                        mReviewQuestions.setText(R.string.review_answer);
                        mReviewQuestions.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getContext() != null && currentTask != null) {
                                    QuestionsActivity.show(
                                            (Activity) getContext(),
                                            currentTask.getId()
                                    );
                                }
                            }
                        });
                        mDoQuestions.setText(R.string.refresh);
                        mDoQuestions.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnEventListener != null) {
                                    // The current task is cleared before the refresh task is
                                    // requested. The isSoon flag is always false from this panel.
                                    mOnEventListener.ClearCurrentTask();
                                    mOnEventListener.GetRefreshTask(currentTask, false);
                                }
                            }
                        });
                    }
                } else {
                    mReviewQuestions.setVisibility(View.GONE);
                    mDoQuestions.setText(R.string.solve_the_case);
                    mDoQuestions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QuestionsActivity.show((Activity) getContext(), currentTask.getId());
                        }
                    });
                }
            } else if (currentTask.isKind(IQuestionSet.Kind.refresh)) {
                // A single-topic refresh opens the topic review screen. If getSingleTopic returns
                // null at click time, the tap does nothing.
                if (currentTask.isSingleTopicRefresh()) {
                    mReviewQuestions.setVisibility(View.GONE);
                    mDoQuestions.setText(R.string.review_topic);
                    mDoQuestions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Topic topic = currentTask.getSingleTopic();
                            if (topic != null) {
                                TopicViewActivity.show(
                                        (Activity) getContext(), topic.getId(),
                                        TopicViewFragment.ReviewType.SINGLE_TOPIC_ASSIGNMENT,
                                        currentTask.getId()
                                );
                            }
                        }
                    });
                } else {
                    mReviewQuestions.setVisibility(View.GONE);
                    if (isCurrentTaskAnswered) {
                        mDoQuestions.setText(R.string.review_questions);
                    }
                    else {
                        mDoQuestions.setText(R.string.do_questions);
                    }

                    mDoQuestions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QuestionsActivity.show((Activity) getContext(), currentTask.getId());
                        }
                    });
                }
            } else if (currentTask.isKind(
                    IQuestionSet.Kind.weekly_diagnostic,
                    IQuestionSet.Kind.daily_subject
            )) {
                // The Boolean result has three states: null, true and false. Null shows a loading
                // label with the click listener removed, so taps do nothing until a later updateUI
                // call sees a non-null answer.
                Boolean ready = currentTask.isAnswered();

                final boolean isWeekly = currentTask.isKind(IQuestionSet.Kind.weekly_diagnostic);
                final boolean isDaily = currentTask.isKind(IQuestionSet.Kind.daily_subject);

                if (ready == null) {
                    mReviewQuestions.setVisibility(View.VISIBLE);
                    mDoQuestions.setVisibility(View.GONE);

                    mReviewQuestions.setText(R.string.loading);
                    mReviewQuestions.setOnClickListener(null);
                } else if (ready) {
                    int textResId = -1;
                    if (isWeekly)
                        textResId = R.string.exam_details;
                    else if (isDaily)
                        textResId = R.string.task_details;

                    // An answered task shows only the details button and hides the main button.
                    mReviewQuestions.setVisibility(View.VISIBLE);
                    mReviewQuestions.setText(textResId);
                    mDoQuestions.setVisibility(View.GONE);

                    mReviewQuestions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the tapped button itself so tryShowQuestionsForAssignment can
                            // show its loading state and restore it afterwards.
                            tryShowQuestionsForAssignment(mReviewQuestions, currentTask);
                        }
                    });
                } else {
                    int textResId = -1;
                    if (isWeekly) {
                        // The weekly label depends on whether the exam has been started: started
                        // shows the continue text, not started shows the start text.
                        boolean started = currentTask.weeklyDiagnosticExam(false).isStarted();
                        if (started)
                            textResId = R.string.continue_progress_exam;
                        else
                            textResId = R.string.start_progress_exam;
                    }
                    else if (isDaily)
                        textResId = R.string.continue_practice_cases;


                    mReviewQuestions.setVisibility(View.GONE);
                    mDoQuestions.setVisibility(View.VISIBLE);
                    mDoQuestions.setText(textResId);

                    mDoQuestions.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tryShowQuestionsForAssignment(mDoQuestions, currentTask);
                        }
                    });
                }
            } else if (isAllReviewQuestionsAnswered()) {
                mReviewQuestions.setVisibility(View.VISIBLE);
                mReviewQuestions.setText(R.string.review_questions);
                mReviewQuestions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuestionsActivity.show((Activity) getContext(), currentTask.getId());
                    }
                });
                mDoQuestions.setText(R.string.post_ahead);
                mDoQuestions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GetAheadActivity.show((Activity) getContext(), currentTask.getId(),
                                IQuestionSet.Kind.get_ahead);

                        // The listener is optional. Without it GetAheadActivity still opens, but
                        // the current task is not cleared.
                        if (mOnEventListener != null)
                            mOnEventListener.ClearCurrentTask();
                    }
                });

            } else {
                // Fallback for every other kind. The label depends on whether all questions are
                // answered, and both labels open the same questions screen.
                mReviewQuestions.setVisibility(View.GONE);
                if (isCurrentTaskAnswered) {
                    mDoQuestions.setText(R.string.review_questions);
                }
                else {
                    mDoQuestions.setText(R.string.do_questions);
                }

                mDoQuestions.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuestionsActivity.show((Activity) getContext(), currentTask.getId());
                    }
                });
            }


            mTaskTitle.setVisibility(View.VISIBLE);

            // The title follows the same answered check used for the buttons, so a finished task
            // reads as complete.
            if (isCurrentTaskAnswered) {
                mTaskTitle.setText(R.string.task_complete);
            } else {
                mTaskTitle.setText(R.string.current_task);
            }

            // Runs after the buttons are set. It shows the topic row only for answered CV tasks
            // and hides it otherwise.
            showTopic(currentTask);

            if (currentTask.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
                mQuestionsCount.setVisibility(View.VISIBLE);
                // There are three outcomes: correct, incorrect, and any other status, including
                // unanswered, which shows the initial text and icon.
                RecallStatus cvStatus = currentTask.getCVQuestionStatus();
                if (cvStatus == RecallStatus.correct) {
                    mQuestionsCount.setText(
                            getContext().getString(R.string.diagnose_solve_todays_patient_case_correct)
                    );
                    mCVStatusIcon.setVisibility(View.VISIBLE);
                    mCVStatusIcon.setImageResource(R.drawable.task_correct);
                } else if (cvStatus == RecallStatus.incorrect) {
                    mQuestionsCount.setText(
                            getContext().getString(R.string.diagnose_solve_todays_patient_case_incorrect)
                    );
                    mCVStatusIcon.setVisibility(View.VISIBLE);
                    mCVStatusIcon.setImageResource(R.drawable.task_incorrect);
                } else {
                    mQuestionsCount.setText(
                            getContext().getString(R.string.diagnose_solve_todays_patient_case_initial)
                    );
                    mCVStatusIcon.setVisibility(View.VISIBLE);
                    mCVStatusIcon.setImageResource(R.drawable.task_cv_selected);
                }

                mQuadrupleProgressBar.setVisibility(View.GONE);

                mStreakLayout.setVisibility(View.VISIBLE);
                // Concatenating with "" turns the count into a String. Passing a plain int to
                // setText would be treated as a string resource id.
                mStreakCount.setText("" + TheApp.getInstance().getFirebaseStorage().cvStreakCount());
                mPeersCount.setText("" + TheApp.getInstance().getFirebaseStorage().cvPeersStreak());
            } else if (currentTask.isKind(
                    IQuestionSet.Kind.weekly_diagnostic,
                    IQuestionSet.Kind.daily_subject
            )) {
                final AssignmentProgressValue progress = currentTask.progress();
                mCVStatusIcon.setVisibility(View.GONE);

                mQuestionsCount.setVisibility(View.VISIBLE);
                mQuestionsCount.setText(progress.getDedicatedPrepTaskSubTitle(getContext(), currentTask));

                // INVISIBLE keeps the progress bar's layout space, unlike GONE in the other
                // branches, while the subtitle comes from the progress value.
                mQuadrupleProgressBar.setVisibility(INVISIBLE);
                mStreakLayout.setVisibility(View.GONE);
            } else {
                final AssignmentProgressValue progress = currentTask.progress();
                mCVStatusIcon.setVisibility(View.GONE);

                mQuestionsCount.setVisibility(View.VISIBLE);

                // A single-topic refresh shows the topic name. Other tasks show how many questions
                // remain, computed as total minus ready; for example, total 10 and ready 4 give 6.
                if (currentTask.isSingleTopicRefresh()) {
                    final Topic topic = currentTask.getSingleTopic();
                    // When the topic's name is not known yet, a "..." placeholder is shown and the
                    // title is set again when the details request succeeds. A failed answer, or a
                    // missing topic, keeps the placeholder.
                    if (topic == null || topic.getName() == null) {
                        mQuestionsCount.setText(
                                getContext().getString(
                                        R.string.topic_refresh_title,
                                        "..."
                                )
                        );

                        ServerAPI.getInstance().getTopicDetails(topic, new ServerAPI.OnResponseListener() {
                            @Override
                            public void OnResponse(boolean isOk, Object someobj) {
                                // The callback reads the name from the same Topic object that was
                                // passed to the request. If the view has been reused for another
                                // task by then, the text is still overwritten.
                                if (!isOk)
                                    return;
                                mQuestionsCount.setText(
                                        getContext()
                                                .getString(R.string.topic_refresh_title,
                                                        topic.getName())
                                );
                            }
                        });
                    } else {
                        mQuestionsCount.setText(
                                getContext()
                                        .getString(R.string.topic_refresh_title, topic.getName())
                        );
                    }

                } else if (currentTask.isKind(IQuestionSet.Kind.refresh)) {
                    // Same remaining-count formula as the review branch below, but with the
                    // refresh wording.
                    mQuestionsCount.setText(
                            getContext()
                                    .getString(R.string.refresh_questions_more_count,
                                            progress.total - progress.ready)
                    );
                } else {
                    mQuestionsCount.setText(
                            getContext()
                                    .getString(R.string.review_questions_more_count,
                                            progress.total - progress.ready)
                    );
                }

                mQuadrupleProgressBar.setVisibility(View.VISIBLE);
                // Passes the total and three score buckets: scores 1–2, score 3 and scores 4–5.
                mQuadrupleProgressBar.setProgress(progress.total, progress.score1_2, progress.score3, progress.score4_5);
                mStreakLayout.setVisibility(View.GONE);
            }
        } else {
            hideAll();
            mZeroPanel.setVisibility(VISIBLE);
        }
    }

    /**
     * Held here and used only inside click handlers, so a listener set after updateUI still
     * receives later clicks.
     */
    private OnEventListener mOnEventListener = null;
    /**
     * Implemented by the host. This panel calls ClearCurrentTask before GetRefreshTask, and
     * ClearCurrentTask alone when moving to get-ahead.
     */
    public interface OnEventListener {
        void GetRefreshTask(Assignment assignment, boolean isSoon);
        void ClearCurrentTask();
    }


    /**
     * Returns at once on a null task or button. Otherwise it puts the button into a loading state,
     * starts the load that matches the task kind, and restores the button's original text and
     * enabled state once loading finishes.
     */
    private void tryShowQuestionsForAssignment(TextView button, final Assignment assignment) {
        if (assignment == null || button == null)
            return;

        // The pending callback holds the button only weakly. If the button has been collected
        // before the load returns, the restore step is skipped.
        final WeakReference<TextView> weakButton = new WeakReference<TextView>(button);
        // Saved before it is overwritten by the loading text, so the callbacks can put the
        // original label back.
        final CharSequence buttonText = button.getText();

        button.setText(R.string.loading);
        // Disabling the button stops repeated taps from starting more loads while one is pending.
        button.setEnabled(false);

        if (assignment.isDailySubject()) {
            showDailySubject(assignment, new Runnable() {
                @Override
                public void run() {
                    if (weakButton != null) {
                        TextView button = weakButton.get();
                        if (button != null) {
                            button.setEnabled(true);
                            button.setText(buttonText);
                        }
                    }
                }
            });
        } else if (assignment.isWeeklyDiagnostic()) {
            // Loads the weekly exam. A null exam opens nothing, but the button is still restored.
            ExamStore.getInstance().loadWeeklyTask(assignment, new ExamStore.OnWeeklyTaskLoadedListener() {
                @Override
                public void onWeeklyTaskLoaded(Exam e) {
                    if (e != null)
                        openExam(e);

                    if (weakButton != null) {
                        TextView button = weakButton.get();
                        if (button != null) {
                            button.setEnabled(true);
                            button.setText(buttonText);
                        }
                    }
                }
            });
        } else {
            // Other kinds have nothing to load here, so the button is restored at once and no
            // screen opens.
            button.setEnabled(true);
            button.setText(buttonText);
        }
    }

    /**
     * Requests the exam session from the server, then opens it whatever isOk reports.
     * openSpecificExamSession returns early if there are no blocks, and onFinish runs after the
     * open attempt in either case.
     */
    private void showDailySubject(final Assignment a, final Runnable onFinish) {
        final ExamSession session = a.examSession(true);
        ServerAPI.getInstance().getExamSession(
                session,
                new ServerAPI.OnResponseListener() {
                    @Override
                    public void OnResponse(boolean isOk, Object someobj) {
                        openSpecificExamSession(session, a);
                        if (onFinish != null)
                            onFinish.run();
                    }
                }
        );
    }

    /**
     * Only the first exam block is used. The last argument to the pager tells whether it is the
     * only block.
     */
    private void openSpecificExamSession(ExamSession session, Assignment assignment) {
        ArrayList<ExamBlockSession> sessions = session.getExamBlockSessions();
        if (sessions == null || sessions.size() == 0)
            return;

        ExamBlockSession b = sessions.get(0);
        boolean hideResult = b.getExamSession().getExam().isHideResult();
        // An unfinished block, or one whose results are hidden, opens the pager at the first
        // unanswered question. For example, answered, answered, unanswered gives position 2; if
        // every question is answered, position stays 0.
        if (!b.isCompleted() || hideResult) {
            int position = 0;
            ArrayList<QuestionOccurrence> questions = b.getQuestionOccurrences();
            for (int i = 0; i < questions.size(); i++) {
                QuestionOccurrence q = questions.get(i);
                if (!q.isAnswered()) {
                    position = i;
                    break;
                }
            }
            ExamPagerActivity.show((Activity) getContext(), b, 0, position, sessions.size() == 1);
        } else {
            // A completed block with visible results opens the results screen for that block and
            // assignment.
            ExamResultsActivity.show((Activity) getContext(), b, assignment);
        }
    }

    private void openExam(Exam exam) {
        if (exam == null)
            return;

        // A null completion state is treated as not completed, so the details screen opens.
        Boolean isCompleted = exam.isCompleted();
        if (isCompleted == null)
            isCompleted = false;

        // Results open only for a completed exam whose results are not hidden. Otherwise the
        // details screen opens, titled with a string from the application context.
        if (isCompleted && !exam.isHideResult()) {
            ExamResultsActivity.show((Activity) getContext(), exam);
        } else {
            ExamDetailsActivity.show(
                    (Activity) getContext(),
                    exam.getId(),
                    TheApp.getStaticApplicationContext().getString(R.string.progress_exam)
            );
        }
    }

    /**
     * A null task counts as not answered. For CV kinds, any status other than unanswered counts as
     * answered. For other kinds, all questions must be ready and the total must not be zero, so
     * total 5 with ready 5 is true, total 5 with ready 3 is false, and total 0 is false.
     */
    private boolean isQuestionsAnswered(Assignment task) {
        boolean result = true;
        if (task == null) {
            result = false;
        } else if (task.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
            if (task.getCVQuestionStatus() == RecallStatus.unanswered) {
                result = false;
            }
        } else {
            AssignmentProgressValue progress = task.progress();
            if (progress.total > progress.ready || progress.total == 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false at the first daily review or get-ahead assignment that is not fully answered.
     * If the user has no such assignments, the loop finds nothing and the result is true.
     */
    private boolean isAllReviewQuestionsAnswered() {
        boolean result = false;
        ArrayList<Assignment> assignments  = ServerAPI.getInstance().getCurrentUser().getAssignments();
        for (Assignment a : assignments) {
            if (a.isKind(IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead)) {
                if (!isQuestionsAnswered(a))
                    return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Uses the same flag for both arguments, so the topic row and the rest of the panel switch
     * together.
     */
    public void updateNightMode(boolean isNight) {
        updateNightMode(isNight, isNight);
    }

    /**
     * isFakeNight drives the panel's own texts, icons, progress bar and mark-topic texts, while
     * isNight drives only the topic row. This lets the two be styled differently.
     */
    public void updateNightMode(boolean isNight, boolean isFakeNight) {
        mTaskTitle.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
        mQuestionsCount.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.textColor_dark));
        mStreakIcon.setImageResource(isFakeNight ? R.drawable.streak_night : R.drawable.streak);
        mPeersIcon.setImageResource(isFakeNight ? R.drawable.streak_night : R.drawable.streak);
        mStreakCount.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
        mPeersCount.setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.colorPrimary));
        mQuadrupleProgressBar.updateNightMode(isFakeNight);

        // Needs setTopicLayout to have been called first.
        mTopicLayout.setBackgroundResource(isNight ? R.color.night_bg : R.color.borderline_color_light);
        mTopicTitle.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.textColor_dark));

        ((TextView)findViewById(R.id.mark_topic_panel_title))
                .setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.textColor_dark));
        ((TextView)findViewById(R.id.mark_topic_panel_text))
                .setTextColor(TheApp.getColorResId(isFakeNight ? R.color.textColor_white : R.color.textColor_dark));
    }

    /**
     * Hides only the normal-panel children. The zero panel, the topic row and the normal or
     * mark-topic panel containers are left for the callers to set.
     */
    public void hideAll() {
        mStreakLayout.setVisibility(View.GONE);
        mCVStatusIcon.setVisibility(View.GONE);
        mQuadrupleProgressBar.setVisibility(View.GONE);
        mQuestionsCount.setVisibility(View.GONE);
        mDoQuestions.setVisibility(View.GONE);
        mTaskTitle.setVisibility(View.GONE);
        mButtonsLayout.setVisibility(View.GONE);
        mReviewQuestions.setVisibility(View.GONE);
    }

    private void showTopic(Assignment currentTask) {
        if (currentTask == null)
            return;

        // Only the first topic is used.
        Topic topic = currentTask.getTopicByIndex(0);

        // The row is hidden when there is no topic, when the task is not a CV kind, or when its CV
        // question is still unanswered.
        if (topic == null
                || !currentTask.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)
                || currentTask.getCVQuestionStatus() == RecallStatus.unanswered) {
            mTopicLayout.setVisibility(GONE);
            return;
        }

        mTopicLayout.setVisibility(VISIBLE);
        mTopicTitle.setText(topic.getName());

        // Opens the topic with review type NONE, unlike the single-topic refresh button, which
        // passes the assignment id and SINGLE_TOPIC_ASSIGNMENT.
        mTopicLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicViewActivity.show((Activity)getContext(), topic.getId(), TopicViewFragment.ReviewType.NONE);
            }
        });

    }

    /**
     * Reads the externally supplied topic row, so setTopicLayout must have been called first.
     */
    public boolean isTopicLayoutVisibile() {
        return mTopicLayout.getVisibility() == VISIBLE;
    }
}
