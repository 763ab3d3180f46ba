/*
 * Runs a quiz screen that steps through the cases of one assignment. Each case first shows the
 * question's answer body, then the question and its single-choice options, and after a submit it
 * shows the chosen and correct answers with explanations. onCreate loads the assignment named by
 * the intent's QUESTION_SET_ID and calls showCurrentQuestion, which reads
 * mQuestions[mCurrentQuestionIndex], rebinds every button listener and rebuilds the answer
 * adapter. The prev and next buttons move the index and call it again. A submit posts a Recall
 * through ServerAPI; on success the outcome is stored in mIsCorrectAnswered, which
 * isCorrectAnswered folds into the activity result when the last case is finished.
 */
package me.firecracker.common.ui.daily_cv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.Attachment;
import me.firecracker.common.Model.FeedbackInfo;
import me.firecracker.common.Model.Recall;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.analytics.AnalyticsEvent;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.FontTextView;
import me.firecracker.common.ui.ImageViewActivity;
import me.firecracker.common.ui.LabValuesActivity;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.ui.questions.ChoiceAnswerAdapter;
import me.firecracker.common.ui.waterfall.WaterFallLayout;
import me.firecracker.common.utils.ShareUtils;
import me.firecracker.common.utils.TTS;
import me.firecracker.common.utils.TextUtils;

public class DailyCVActivity extends FCActivity {

    /**
     * Result codes passed to setResult when the last case is finished, and only if every case was
     * submitted in this activity instance. Otherwise no result is set, so the caller receives the
     * platform default.
     */
    public static final int RESULT_CV_CORRECT = 2;
    public static final int RESULT_CV_INCORRECT = 3;

    private QuestionWebView wv_question;
    private QuestionWebView wv_questionable;
    private ListView list_choice_answer;
    private TextView btn_finish;
    private ChoiceAnswerAdapter mAdapter;
    private View mQuestionLayout;
    private View mQuestionableLayout;
    private View btn_show_question;
    private View btn_show_options;
    private View btn_submit_answer;
    private View btn_submit_answer_progress;
    /**
     * Id of the picked possible answer for the current case; -1 means nothing is picked. It is
     * reloaded from Prefs each time a case is shown.
     */
    private int selected_possible_answer_id = -1;
    /**
     * Index into mQuestions of the case on screen. Only the prev and next buttons change it, and
     * each change is followed by showCurrentQuestion.
     */
    private int mCurrentQuestionIndex;
    private IQuestion[] mQuestions;
    private LinearLayout explanation_layout;
    private int mAssignmentId;
    private Assignment mAssignment;
    private TextView mTitle;
    private ImageView mLabValuesButton;
    private View btn_finish_layout;
    private View mButtonsLayout;
    private View btn_show_incorrect_answer_explanation;
    private View review_case_button;
    private View btn_hide_incorrect_answer_explanation;
    private TextView btn_prev;
    /**
     * One slot per question, sized in onCreate. null means not submitted in this activity
     * instance; otherwise it holds whether the submitted answer matched the right answer id.
     */
    private Boolean[] mIsCorrectAnswered = null;

    /**
     * Folds the per-case results into one verdict. Any null slot gives null at once, any false
     * gives false at once, and true is returned only if every slot is true. For example, [true,
     * false, null] stops at false, [true, null] gives null, and an empty array gives null because
     * result is never assigned.
     */
    private Boolean isCorrectAnswered() {
        Boolean result = null;
        for (Boolean b: mIsCorrectAnswered) {
            if (b==null) {
                result = null;
                break;
            } else if (!b) {
                result = false;
                break;
            } else if (b) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the recall status that the assignment stores for the current index. This persisted
     * state is separate from mIsCorrectAnswered, which only covers submits made in this activity
     * instance.
     */
    private RecallStatus getCVQuestionStatus() {
        return mAssignment.getCVQuestionStatus(mCurrentQuestionIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_daily_cv);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // init reads mAssignment when it runs, not when this listener is created, so the field
        // assigned further down is the one it sees.
        setFeedbackButton(findViewById(R.id.feedback), new FeedbackInfo() {
            @Override
            protected void init() {
                initFeedbackButton(mAssignment);
            }
        });

        // A missing extra yields -1, and so does a missing current user, an unknown assignment or
        // one with no questions. Each of these ends with finish() before any view is looked up, so
        // the view fields stay null in those cases.
        mAssignmentId = getIntent().getIntExtra("QUESTION_SET_ID", -1);
        if (mAssignmentId == -1) {
            finish();
        } else {
            if (ServerAPI.getInstance().getCurrentUser() == null) {
                finish();
            } else {
                mAssignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById(mAssignmentId);
                if (mAssignment == null || mAssignment.getQuestionsCount() <= 0) {
                    finish();
                } else {
                    // Analytics records text-to-speech use only for assignments that are not yet
                    // answered, matching the speech calls below, which are also skipped for
                    // answered assignments.
                    if (!mAssignment.isAnswered()) {
                        if (TTS.isON())
                            TheApp.getInstance().getAnalytics().trackTTSEvent(AnalyticsEvent.ReadToMeUsedEventType.question_review);
                    }

                    // The screen starts on the first pane, which shows the answer body, with the
                    // question pane hidden. showCurrentQuestion then adjusts both panes from the
                    // stored status.
                    mQuestionableLayout = findViewById(R.id.questionable_layout);
                    mQuestionableLayout.setVisibility(View.VISIBLE);
                    btn_show_question = findViewById(R.id.btn_show_question);
                    wv_questionable = ((QuestionWebView) findViewById(R.id.wv_questionable));
                    review_case_button = findViewById(R.id.review_case_button);
                    explanation_layout = (LinearLayout) findViewById(R.id.explanation_layout);
                    mQuestionLayout = findViewById(R.id.question_layout);
                    mQuestionLayout.setVisibility(View.GONE);
                    btn_show_options = findViewById(R.id.btn_show_options);
                    wv_question = ((QuestionWebView) findViewById(R.id.wv_question));
                    list_choice_answer = (ListView) findViewById(R.id.list_choice_answer);
                    btn_submit_answer = findViewById(R.id.btn_submit_answer);
                    btn_submit_answer.setVisibility(View.GONE);
                    btn_submit_answer_progress = findViewById(R.id.btn_submit_answer_progress);
                    btn_finish_layout = findViewById(R.id.btn_finish_layout);
                    btn_finish = (TextView) findViewById(R.id.btn_finish);
                    btn_prev = (TextView) findViewById(R.id.btn_prev);
                    btn_show_incorrect_answer_explanation = findViewById(R.id.btn_show_incorrect_answer_explanation);
                    btn_hide_incorrect_answer_explanation = findViewById(R.id.btn_hide_incorrect_answer_explanation);
                    mLabValuesButton = (ImageView) findViewById(R.id.laboratory);
                    mTitle = (TextView)findViewById(R.id.quest_to_go);
                    if (mAssignment.isKind(IQuestionSet.Kind.get_ahead_cv)) mTitle.setText(R.string.diagnose_cases);
                    mButtonsLayout = findViewById(R.id.buttons_layout);
                    Prefs prefs = new Prefs();
                    boolean isNight = prefs.isNightMode();
                    // Night mode only swaps the root background here; showAfterAnswers applies its
                    // own night colours to the rows it builds.
                    if (isNight) {
                        findViewById(R.id.root).setBackgroundResource(R.drawable.question_background_night);
                    }

                    mLabValuesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LabValuesActivity.show(DailyCVActivity.this);
                        }
                    });

                    // Starting at index 0 with all slots null means isCorrectAnswered returns null
                    // until every case has been submitted during this visit.
                    mQuestions = mAssignment.getQuestions();
                    mIsCorrectAnswered = new Boolean[mQuestions.length];
                    mCurrentQuestionIndex = 0;
                    showCurrentQuestion();
                }
            }
        }
    }


    /**
     * Rebinds the whole screen for mQuestions[mCurrentQuestionIndex]. Every listener below
     * captures that question in its final local, so navigating must call this method again or the
     * buttons would keep acting on the previous case.
     */
    private void showCurrentQuestion() {
        btn_hide_incorrect_answer_explanation.setVisibility(View.GONE);
        final IQuestion question = mQuestions[mCurrentQuestionIndex];
        // Restores a pick saved earlier for this assignment and question, so that reopening a case
        // keeps the submit button state and the wrong-answer row in showAfterAnswers.
        selected_possible_answer_id = new Prefs().getDailyCVSelectedAnswerId(mAssignmentId,question.getId());
        wv_questionable.setTextParams(TheApp.getColorResId(R.color.colorPrimary), true);
        if (question.getAnswer() != null) {
            String answer = question.getAnswer().getBody();
            wv_questionable.setHtml(answer);
            wv_questionable.updateView();
            // The answer body is spoken only while the assignment is unanswered. stop() runs first
            // so it replaces any speech left over from the previous case.
            if (TTS.isON() && !mAssignment.isAnswered()) {
                TTS.getInstance().stop().speak(answer);
            }
        }

        // Builds an HTML text to share: the answer body, then the bold question with its
        // explanation, then each possible answer with a non-empty body, its letter, a " - Correct"
        // mark on the right one, and its explanation. The letter comes from the array index i, so
        // a skipped empty answer leaves a gap in the lettering instead of shifting later letters.
        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = "";
                if (question != null) {
                    if (question.getAnswer() != null && !TextUtils.isEmpty(question.getAnswer().getBody())) {
                        text = text + question.getAnswer().getBody();
                    }
                    if (!TextUtils.isEmpty(question.getBody())) {
                        text = text + "<br><b>Q:</b><br><b>" + question.getBody() + "</b><br>";
                        if (!TextUtils.isEmpty(question.getExplanation())) {
                            text = text + question.getExplanation() + "<br>";
                        }
                    }

                    IAnswer pas[] = question.getPossibleAnswers();
                    for (int i = 0; i < pas.length; i++) {
                        IAnswer pa = pas[i];
                        if (!TextUtils.isEmpty(pa.getBody())) {
                            text = text + "<b>(" + ChoiceAnswerAdapter.getAnswerLetter(i);
                            if (pa.isCorrectAnswer()) {
                                text = text + " - Correct";
                            }
                            text = text + ")</b> " + pa.getBody() + "<br>";
                            if (!TextUtils.isEmpty(pa.getExplanation())) {
                                text = text + pa.getExplanation() + "<br>";
                            }
                        }
                    }

                    ShareUtils.share(getActivity(), text, question.getAttachments(), question.getMoreInfoAttachments());
                }
            }
        });

        // The adapter and the pane state are set up in this runnable passed to TheApp's
        // runOnUiThread, keyed on the assignment's stored status for the case.
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                wv_question.setTextParams(TheApp.getColorResId(R.color.colorPrimary),true);
                wv_question.setHtml("Q:<br/>" + question.getBody());
                wv_question.updateView();

                // A fresh adapter is built for each case in SINGLE_CHOICE mode. Submit switches it
                // to LOCKED, and only a failed server response sets it back.
                mAdapter = new ChoiceAnswerAdapter(getActivity(), question.getPossibleAnswers(),
                        question.getExplanation(), question.getMoreInfo(), -1,
                        ChoiceAnswerAdapter.AdapterType.SINGLE_CHOICE, new ChoiceAnswerAdapter.OnRightAnswerSelectedListener() {
                    @Override
                    public void onRightAnswerSelected(IAnswer pa, int position) {
                        btn_submit_answer.setVisibility(View.VISIBLE);
                        btn_show_options.setVisibility(View.GONE);
                        mButtonsLayout.setVisibility(View.VISIBLE);
                        selected_possible_answer_id = pa.getId();
                        new Prefs().saveDailyCVSelectedAnswerId(mAssignmentId,question.getId(),selected_possible_answer_id);
                        recountListHeight();
                    }

                    @Override
                    public void onIncorrectAnswerSelected(IAnswer pa, int position) {
                        onRightAnswerSelected(pa, position);
                    }

                    @Override
                    public void onMoreInfoClicked(IAnswer pa, int position) {

                    }

                    @Override
                    public void onHeightChanged(int height) {
                        recountListHeight();
                    }
                });
                list_choice_answer.setAdapter(mAdapter);
                list_choice_answer.setOnItemClickListener(mAdapter);

                // An unanswered case starts on the answer-body pane with only the show-question
                // button. An answered case goes straight to the question pane with the result
                // rows, the finish or next button and the share button visible.
                if (getCVQuestionStatus() == RecallStatus.unanswered) {
                    mQuestionableLayout.setVisibility(View.VISIBLE);
                    mQuestionLayout.setVisibility(View.GONE);
                    btn_show_question.setVisibility(View.VISIBLE);
                    btn_show_options.setVisibility(View.GONE);
                    mButtonsLayout.setVisibility(View.VISIBLE);
                    btn_submit_answer.setVisibility(View.GONE);
                    btn_finish_layout.setVisibility(View.GONE);
                    findViewById(R.id.share_button).setVisibility(View.GONE);
                    explanation_layout.setVisibility(View.GONE);
                }else{
                    mQuestionableLayout.setVisibility(View.GONE);
                    mQuestionLayout.setVisibility(View.VISIBLE);
                    btn_show_question.setVisibility(View.GONE);

                    // Both flags are false: the right answer's own explanation row is shown, the
                    // incorrect-answer explanations are not, and nothing is spoken because this is
                    // not a fresh submit.
                    showAfterAnswers(false, false);

                    btn_show_options.setVisibility(View.GONE);
                    mButtonsLayout.setVisibility(View.VISIBLE);
                    btn_submit_answer.setVisibility(View.GONE);
                    btn_finish_layout.setVisibility(View.VISIBLE);
                    findViewById(R.id.share_button).setVisibility(View.VISIBLE);
                }
            }
        });

        wv_question.setTextParams(TheApp.getColorResId(R.color.colorPrimary),true);
        wv_question.setHtml("Q:<br/>" + question.getBody());
        wv_question.updateView();

        // Switches from the answer-body pane to the question pane. The visible buttons depend on
        // both the stored status and this session's result for the case.
        btn_show_question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuestionableLayout.setVisibility(View.GONE);
                mQuestionLayout.setVisibility(View.VISIBLE);
                btn_show_question.setVisibility(View.GONE);

                if (TTS.isON() && !mAssignment.isAnswered()) {
                    TTS.getInstance().stop().speak("Question: " + question.getBody());
                }

                // Still open for answering. Show-options appears only while the list is hidden and
                // nothing is picked; submit appears once a pick exists. Otherwise the case is
                // treated as done and the finish or next button is shown.
                if (getCVQuestionStatus() == RecallStatus.unanswered && mIsCorrectAnswered[mCurrentQuestionIndex] == null) {
                    if (list_choice_answer.getVisibility() != View.VISIBLE && selected_possible_answer_id == -1) {
                        btn_show_options.setVisibility(View.VISIBLE);
                    } else {
                        btn_show_options.setVisibility(View.GONE);
                    }
                    if (selected_possible_answer_id != -1 && mIsCorrectAnswered[mCurrentQuestionIndex] == null) {
                        btn_submit_answer.setVisibility(View.VISIBLE);
                    } else {
                        btn_submit_answer.setVisibility(View.GONE);
                    }
                } else {
                    btn_show_options.setVisibility(View.GONE);
                    btn_finish_layout.setVisibility(View.VISIBLE);
                    btn_submit_answer.setVisibility(View.GONE);
                }
                mButtonsLayout.setVisibility(View.VISIBLE);

                // Question attachments go into their own layout, separate from the answer-body
                // pane's attachments added at the end of showCurrentQuestion.
                final Attachment[] attachments = question.getAttachments();
                if (attachments != null && attachments.length != 0) {
                    WaterFallLayout layout_attachments = (WaterFallLayout)findViewById(R.id.layout_question_attachments);
                    layout_attachments.setVisibility(View.VISIBLE);
                    addAttachments(layout_attachments, attachments);
                } else {
                    findViewById(R.id.layout_question_attachments).setVisibility(View.GONE);
                }

            }
        });

        // Reveals the choice list and hides the button row until an answer is picked; the adapter
        // listener brings the row back with submit visible.
        btn_show_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list_choice_answer.setVisibility(View.VISIBLE);
                btn_show_options.setVisibility(View.GONE);
                mButtonsLayout.setVisibility(View.GONE);

                if (!mAssignment.isAnswered()) {
                    question.speakPossibleAnswers();
                }

                // The list is sized from the adapter's measured height; see recountListHeight for
                // the retry used when that height is still 0.
                recountListHeight();
            }
        });

        btn_submit_answer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires a pick. The adapter is locked first so the choice cannot change while
                // the request is in flight, and speech is stopped.
                if (selected_possible_answer_id != -1) {
                    mAdapter.setAdapterType(ChoiceAnswerAdapter.AdapterType.LOCKED);
                    TTS.getInstance().stop();
                    final Recall recall = question.updateCVRecall(mAssignmentId, selected_possible_answer_id);
                    // When updateCVRecall returns null nothing is posted and no progress is shown.
                    if (recall != null) {
                        mAssignment.setStartedAt(true, true);
                            showSubmitProgress(true);
                            ServerAPI.getInstance().postStatus(mAssignment.getId(), recall, new ServerAPI.OnResponseListener() {
                                @Override
                                public void OnResponse(boolean isOk, Object someobj) {
                                    // On success, this session's verdict is the comparison of the
                                    // right answer id with the pick, and the result rows are built
                                    // with isJustSubmitted true so speech announces the outcome.
                                    // On failure, choices are unlocked, and
                                    // showSubmitProgress(false) has already made submit visible
                                    // again for a retry.
                                    showSubmitProgress(false);
                                    if (isOk) {
                                        mIsCorrectAnswered[mCurrentQuestionIndex] = (question.getRightAnswerId() == selected_possible_answer_id);

                                        TheApp.getInstance().getAnalytics().trackFinishAssignmentEvent(mAssignment);
                                        btn_submit_answer.setVisibility(View.GONE);
                                        btn_finish_layout.setVisibility(View.VISIBLE);
                                        showAfterAnswers(false, true);
                                    } else {
                                        mAdapter.setAdapterType(ChoiceAnswerAdapter.AdapterType.SINGLE_CHOICE);
                                    }
                                    findViewById(R.id.share_button).setVisibility(View.VISIBLE);
                                }
                            });
                    }
                }
            }
        });


        // Returns to the answer-body pane without touching answers or results. Show-question leads
        // back to the question pane using the same status checks.
        review_case_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btn_finish_layout.setVisibility(View.GONE);
                mQuestionableLayout.setVisibility(View.VISIBLE);
                mQuestionLayout.setVisibility(View.GONE);
                btn_show_question.setVisibility(View.VISIBLE);
                mButtonsLayout.setVisibility(View.VISIBLE);
                btn_show_options.setVisibility(View.GONE);
                btn_submit_answer.setVisibility(View.GONE);

            }
        });

        // The show-incorrect-explanations button appears only if some wrong answer has a non-empty
        // explanation; otherwise pressing it would add nothing.
        boolean isShowExplanationButtonVisible = false;
        if (question.getPossibleAnswers() != null) {
            for (IAnswer ps: question.getPossibleAnswers()) {
                if (!ps.isCorrectAnswer() && !TextUtils.isEmpty(ps.getExplanation())) {
                    isShowExplanationButtonVisible = true;
                    break;
                }
            }
        }
        if (!isShowExplanationButtonVisible) {
            btn_show_incorrect_answer_explanation.setVisibility(View.GONE);
        } else {
            btn_show_incorrect_answer_explanation.setVisibility(View.VISIBLE);
        }

        btn_show_incorrect_answer_explanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAfterAnswers(true, false);
                btn_show_incorrect_answer_explanation.setVisibility(View.GONE);
                btn_hide_incorrect_answer_explanation.setVisibility(View.VISIBLE);
                recountListHeight();
            }
        });

        btn_hide_incorrect_answer_explanation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAfterAnswers(false, false);
                btn_show_incorrect_answer_explanation.setVisibility(View.VISIBLE);
                btn_hide_incorrect_answer_explanation.setVisibility(View.GONE);
                recountListHeight();
            }
        });

        // The last case gets the finish label and the others get next-case. For example, with 3
        // questions, index 2 shows finish and indexes 0 and 1 show next-case.
        if (mCurrentQuestionIndex >= mQuestions.length - 1) {
            btn_finish.setText(R.string.finish);
        } else {
            btn_finish.setText(R.string.next_case);
        }

        if (mCurrentQuestionIndex > 0) {
            btn_prev.setVisibility(View.VISIBLE);
            btn_prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guard against going below 0, although the button is hidden on the first
                    // case.
                    if (mCurrentQuestionIndex>0) {
                        mCurrentQuestionIndex --;
                        showCurrentQuestion();
                    }
                }
            });
        } else {
            btn_prev.setVisibility(View.GONE);
        }

        btn_finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the last case the result is set only when isCorrectAnswered is non-null: all
                // true gives 2, any false gives 3, and any case not submitted in this session sets
                // nothing. The activity is finished either way.
                if (mCurrentQuestionIndex >= mQuestions.length - 1) {
                    if (isCorrectAnswered()!=null) {
                        setResult(isCorrectAnswered() ? RESULT_CV_CORRECT : RESULT_CV_INCORRECT);
                    }
                    finish();
                } else {
                    mCurrentQuestionIndex++;
                    showCurrentQuestion();
                }
            }
        });

        // Attachments for the answer-body pane, shown as soon as the case loads. The question pane
        // gets the same attachments only when show-question is pressed.
        final Attachment[] attachments = question.getAttachments();
        if (attachments != null && attachments.length != 0) {
            WaterFallLayout layout_attachments = (WaterFallLayout)findViewById(R.id.layout_questionable_attachments);
            layout_attachments.setVisibility(View.VISIBLE);
            addAttachments(layout_attachments, attachments);
        } else {
            findViewById(R.id.layout_questionable_attachments).setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the submit button with its progress view. Hiding the progress always makes submit
     * visible again, and callers hide submit afterwards when the submit succeeded.
     */
    private void showSubmitProgress(boolean show) {
        if (show) {
            btn_submit_answer.setVisibility(View.GONE);
            btn_submit_answer_progress.setVisibility(View.VISIBLE);
        } else {
            btn_submit_answer.setVisibility(View.VISIBLE);
            btn_submit_answer_progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops speech so it does not keep reading after the screen loses focus.
        TTS.getInstance().stop();
    }

    /**
     * Sizes the choice list to the adapter's reported height so it can sit at full height inside
     * the surrounding layout.
     */
    private void recountListHeight() {
        final int h = mAdapter.getHeight();
        if (h == 0) {
            // Height not measured yet: give the list room to lay out and retry later
            if (list_choice_answer != null) {
                list_choice_answer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10000));
            }
            // Calls itself again after a delay of 1000, and repeats while the height stays 0.
            TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    recountListHeight();
                }
            }, 1000);
        } else {
            if (list_choice_answer != null) {
                list_choice_answer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
            }
        }
    }

    /**
     * Replaces any attachments left from an earlier case and opens the image viewer for the tapped
     * index. prepare gets the layout's width when the posted runnable runs, not when this method
     * is called.
     */
    private void addAttachments(final WaterFallLayout layout, final Attachment[] attachments) {
        layout.clear();
        for (Attachment att : attachments) {
            layout.addAttachment(att);
        }
        layout.setOnItemClickListener(new WaterFallLayout.OnItemClickListener() {
            @Override
            public void OnItemClick(int index) {
                ImageViewActivity.show(DailyCVActivity.this, attachments[index].getBitmapFile(),
                        attachments[index].getCaption(),
                        attachments[index].getCitation());
            }
        });
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout.prepare(layout.getWidth());
            }
        });
    }

    /**
     * Clears explanation_layout and rebuilds it: a red row for a wrong pick, a green row for the
     * right answer, optional explanations for incorrect answers, then the question's explanation.
     * The choice list is hidden. The first flag selects incorrect explanations over the right
     * answer's own explanation; the second controls speech and is true only right after a submit.
     */
    public void showAfterAnswers(boolean showIncorrectAnswerExplanation, boolean isJustSubmitted) {
        IQuestion question = mQuestions[mCurrentQuestionIndex];
        list_choice_answer.setVisibility(View.GONE);
        explanation_layout.setVisibility(View.VISIBLE);
        explanation_layout.removeAllViews();
        Prefs prefs = new Prefs();
        boolean isNight = prefs.isNightMode();
        IAnswer rightAnswer = question.getRightAnswer();
        // A question without a right answer closes the screen instead of showing results.
        if (rightAnswer != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            float font_scale = new Prefs().getFontScale();

            // The red row is added only when a pick exists and differs from the right answer. With
            // no pick (-1), or a right pick, the else branch may speak "Correct".
            if (selected_possible_answer_id != -1 && selected_possible_answer_id != rightAnswer.getId()) {
                int index = question.getIndexOfAnswerId(selected_possible_answer_id);
                IAnswer selected_answer = question.getPossibleAnswers()[index];

                View rowView = LayoutInflater.from(this).inflate(R.layout.row_pos_answer, explanation_layout, false);

                final TextView pos_answer_text = (TextView) rowView.findViewById(R.id.pos_answer_text);
                final TextView explanation = (TextView) rowView.findViewById(R.id.explanation);

                // The font scale multiplies the inflated pixel size, for example 40px at scale
                // 1.25 becomes 50px. At scale 1 the sizes are left alone.
                if (font_scale != 1) {
                    pos_answer_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pos_answer_text.getTextSize() * font_scale);
                    explanation.setTextSize(TypedValue.COMPLEX_UNIT_PX, explanation.getTextSize() * font_scale);
                }
                if (isNight) {
                    pos_answer_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    explanation.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
                }

                explanation.setVisibility(View.GONE);

                final TextView icon = (TextView) rowView.findViewById(R.id.icon);

                rowView.findViewById(R.id.show_more_info).setVisibility(View.GONE);

                pos_answer_text.setText(Html.fromHtml(selected_answer.getBody()));

                rowView.setBackgroundColor(TheApp.getColorResId(isNight ? R.color.selected_background_red_night : R.color.selected_background_red));
                icon.setText(ChoiceAnswerAdapter.getAnswerLetter(index));
                icon.setTextColor(Color.WHITE);
                icon.setBackgroundResource(R.drawable.posible_answer_circle_red);

                // The spoken message names the right answer's letter and body, and stop() first
                // cuts off any earlier speech.
                if (TTS.isON() && isJustSubmitted) {
                    TTS.getInstance().stop().speak("Incorrect. The right answer is " + ChoiceAnswerAdapter.getAnswerLetter(question.getRightAnswerIndex()) + ": " +rightAnswer.getBody());
                }

                explanation_layout.addView(rowView);

            } else if (TTS.isON() && isJustSubmitted) {
                TTS.getInstance().stop().speak("Correct");
            }

            View rowView = LayoutInflater.from(this).inflate(R.layout.row_pos_answer, explanation_layout, false);

            final TextView pos_answer_text = (TextView) rowView.findViewById(R.id.pos_answer_text);
            final TextView explanation = (TextView) rowView.findViewById(R.id.explanation);

            if (font_scale != 1) {
                pos_answer_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pos_answer_text.getTextSize() * font_scale);
                explanation.setTextSize(TypedValue.COMPLEX_UNIT_PX, explanation.getTextSize() * font_scale);
            }

            if (isNight) {
                pos_answer_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                explanation.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            }

            // The right answer's explanation is hidden when the incorrect explanations are
            // requested or when it is empty, and it is spoken only right after a submit.
            if (showIncorrectAnswerExplanation || TextUtils.isEmpty(rightAnswer.getExplanation())) {
                explanation.setVisibility(View.GONE);
            } else {
                explanation.setVisibility(View.VISIBLE);
                explanation.setText(Html.fromHtml(rightAnswer.getExplanation()));

                if (TTS.isON() && isJustSubmitted) {
                    TTS.getInstance().speak(rightAnswer.getExplanation());
                }
            }

            final TextView icon = (TextView) rowView.findViewById(R.id.icon);

            rowView.findViewById(R.id.show_more_info).setVisibility(View.GONE);

            pos_answer_text.setText(Html.fromHtml(rightAnswer.getBody()));

            rowView.setBackgroundColor(TheApp.getColorResId(isNight ? R.color.selected_background_green_night : R.color.selected_background_green));
            icon.setText(ChoiceAnswerAdapter.getAnswerLetter(question.getRightAnswerIndex()));
            icon.setTextColor(Color.WHITE);
            icon.setBackgroundResource(R.drawable.posible_answer_circle_green);

            explanation_layout.addView(rowView);

            // Adds a row for each wrong answer with a non-empty explanation, prefixed with the
            // answer's letter and ". ". These rows use medium_textsize without the font scale.
            if (showIncorrectAnswerExplanation) {
                for (int i=0;i<question.getPossibleAnswers().length;i++) {
                    IAnswer pa = question.getPossibleAnswers()[i];
                    if (pa != null && !pa.isCorrectAnswer() && !TextUtils.isEmpty(pa.getExplanation())) {
                        SpannableString text = new SpannableString(ChoiceAnswerAdapter.getAnswerLetter(i) + ". " + Html.fromHtml(pa.getExplanation()));
                        // Bold and the red colour cover the first two characters, the letter and
                        // the dot when the letter is a single character.
                        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 0);
                        text.setSpan(new ForegroundColorSpan(TheApp.getColorResId(R.color.rateRed)), 0, 2, 0);
                        TextView explanations = new FontTextView(this);
                        if (isNight) {
                            explanations.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
                        }
                        explanations.setText(text);
                        explanations.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_textsize));
                        int padding = (int) getResources().getDimension(R.dimen.border_margin_half);
                        explanations.setPadding(padding, padding, padding, padding);
                        explanation_layout.addView(explanations);
                    }
                }
            }

            // The question-level explanation comes last and, unlike the incorrect-answer rows, has
            // the font scale applied to its medium_textsize.
            if (question.getExplanation()!=null && question.getExplanation().length()!=0) {
                TextView explanations = new FontTextView(this);
                explanations.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_textsize));
                if (font_scale != 1) {
                    explanations.setTextSize(TypedValue.COMPLEX_UNIT_PX, explanations.getTextSize() * font_scale);
                }
                explanations.setText(Html.fromHtml(question.getExplanation()));
                int padding = (int) getResources().getDimension(R.dimen.border_margin_half);
                explanations.setPadding(padding, padding, padding, padding);
                explanation_layout.addView(explanations);
            }

        } else {
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Gives the anonymous listeners a Context, since inside them "this" refers to the listener.
     */
    private Context getActivity() {
        return this;
    }
}
