/*
 * Shows one page of the question pager: it builds a ChoiceAnswerAdapter for mQuestion and receives
 * that adapter's callbacks. The adapter starts as FREE for an unanswered question and LOCKED
 * otherwise. Picking the right answer reveals the rating widgets, locks the adapter and reads the
 * answer aloud. A second later the list is resized to the height the adapter has summed. On the
 * last page the fragment fills a summary layout from the assignment's progress and reports the
 * finish; onRatingSetted reports the start from page index 0.
 */
package me.firecracker.common.ui.questions;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.RoundProgressBar;
import me.firecracker.common.ui.questions.base.PagerFragment;
import me.firecracker.common.utils.TTS;
import me.firecracker.common.utils.TextUtils;

public class QuestionFragment extends PagerFragment {

    private final static String LOG_TAG = QuestionFragment.class.getSimpleName();

    /**
     * Both ids go into the argument bundle, so they survive re-creation of the fragment.
     */
    public static PagerFragment newInstance(int question_set_id, int sectionNumber) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putInt("QUESTION_SET_ID", question_set_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int get_layout_fragment() {
        return R.layout.fragment_questions;
    }

    /**
     * A question already answered opens locked, showing its stored selection and the correct
     * answer in green.
     */
    protected ChoiceAnswerAdapter.AdapterType getSelectionChoiceAdapterType() {
        return mQuestion.isAnswered() ? ChoiceAnswerAdapter.AdapterType.LOCKED : ChoiceAnswerAdapter.AdapterType.FREE;
    }

    @Override
    protected ChoiceAnswerAdapter createChoiceAnswerAdapter() {
        // Passing this as the listener routes the adapter's callbacks to the overrides below.
        return new ChoiceAnswerAdapter(getActivity(), mQuestion.getPossibleAnswers(),
                mQuestion.getExplanation(), mQuestion.getMoreInfo(), mQuestion.getSelectedAnswerId(),
                getSelectionChoiceAdapterType(), this);
    }

    @Override
    protected boolean isTopicVisible() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout built by the superclass is expected in the rootView field, and that field is
        // what is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void onCreateLastPageView(LayoutInflater inflater, ViewGroup container, IQuestionSet questionSet) {

        // The last page swaps the question layout for the finish layout and inflates the summary
        // into it.
        rootView.findViewById(R.id.question_layout).setVisibility(View.GONE);
        LinearLayout finish_layout = (LinearLayout) rootView.findViewById(R.id.finish_layout);
        finish_layout.setVisibility(View.VISIBLE);
        rootView.setBackgroundResource(R.color.colorPrimary);
        View finish_layout_view = inflater.inflate(R.layout.questions_finish_layout, container, false);
        finish_layout.addView(finish_layout_view);

        // The cast requires the question set to be an Assignment; any other IQuestionSet throws
        // ClassCastException here.
        AssignmentProgressValue progress = ((Assignment) questionSet).progress();
        RoundProgressBar prigress = (RoundProgressBar) finish_layout.findViewById(R.id.finish_progress_bar);
        if (prigress != null) {
            // The ring takes the buckets in the order low (1–2), middle (3), high (4–5), matching
            // the red, yellow and green counts set below.
            prigress.setProgress(progress.score1_2, progress.score3, progress.score4_5);
            prigress.setCenterDrawable(TheApp.getDrawableResId(R.drawable.mountain));
        }

        TextView rate_value_green = (TextView) finish_layout.findViewById(R.id.rate_value_green);
        TextView rate_value_yellow = (TextView) finish_layout.findViewById(R.id.rate_value_yellow);
        TextView rate_value_red = (TextView) finish_layout.findViewById(R.id.rate_value_red);
        if (rate_value_green != null &&
                rate_value_yellow != null &&
                rate_value_red != null) {

            // Appending "" makes the int a CharSequence, so setText(int) does not treat the count
            // as a string resource id.
            rate_value_green.setText(progress.score4_5 + "");
            rate_value_yellow.setText(progress.score3 + "");
            rate_value_red.setText(progress.score1_2 + "");
        }

        TextView dialog_header_text = (TextView) finish_layout.findViewById(R.id.dialog_header_text);
        if (dialog_header_text != null) {
            dialog_header_text.setText(getString(R.string.reviewed_n_questions, questionSet.getQuestionsCount()));
        }

        TextView redo_button = (TextView) finish_layout.findViewById(R.id.redo_button);
        if (redo_button != null) {
            // For sss sets, the activity finishes with result code 44 and the caller decides what
            // to redo; other kinds restart the pager through toStart.
            if (questionSet.getKind() == IQuestionSet.Kind.sss) {
                redo_button.setText(R.string.redo_certain_questions);
                redo_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores the click if the pager activity is already gone.
                        if (isQuestionsActivityExists()) {
                            getPagerActivity().setResult(44);
                            getPagerActivity().finish();
                        }
                    }
                });
            } else {
                redo_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isQuestionsActivityExists()) {
                            getPagerActivity().toStart();
                        }
                    }
                });
            }
        }
        TextView back_to_review_tasks_button = (TextView) finish_layout.findViewById(R.id.back_to_review_tasks_button);
        if (back_to_review_tasks_button != null) {
            back_to_review_tasks_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isQuestionsActivityExists()) {
                        getPagerActivity().onBackPressed();

                    }
                }
            });
        }

        // Runs every time the last-page view is created, not just once per assignment.
        TheApp.getInstance().getAnalytics().trackFinishAssignmentEvent(questionSet);
        ((QuestionsActivity)getActivity()).syncAssignmentFinished();
    }

    @Override
    protected void onRatingSetted() {
        super.onRatingSetted();
        Activity activity = getActivity();
        // Only the first page reports the start, and only while the fragment is attached to an
        // activity.
        if (mfIndex == 0 && activity != null) {
            ((QuestionsActivity) activity).syncAssignmentStarted();
        }
    }

    @Override
    public void onRightAnswerSelected(IAnswer answer, int pos) {
        if (question_rating != null) {

            // Clears any listener left on the shared animation, so starting it here triggers no
            // earlier callback.
            QuestionsActivity.mAnimationShow.setAnimationListener(null);
            question_rating.setVisibility(View.VISIBLE);
            question_rating_title.setVisibility(View.VISIBLE);
            question_rating.startAnimation(QuestionsActivity.mAnimationShow);
            question_rating_title.startAnimation(QuestionsActivity.mAnimationShow);
        }
        // The list is temporarily 1500px tall, so newly expanded rows are not clipped while the
        // adapter re-measures. The delayed task below then shrinks it to the summed height.
        list_choice_answer.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1500));
        // Locking here, before the adapter calls notifyDataSetChanged, makes the redraw ignore
        // further taps and show the correct row.
        mAdapter.setAdapterType(ChoiceAnswerAdapter.AdapterType.LOCKED);

        // Falls back to the question-wide explanation when the answer has none.
        String explanation = answer.getExplanation();
        if (TextUtils.isEmpty(explanation)) {
            explanation = mQuestion.getExplanation();
        }

        if (!TextUtils.isEmpty(explanation)) {
            // stop() cuts off earlier speech. For position 1 with an explanation, this speaks
            // "Right answer is B: <body>. <explanation>". Unlike the list row, the body is not
            // passed through Html.fromHtml.
            TTS.getInstance()
                    .stop()
                    .speak("Right answer is " +
                            ChoiceAnswerAdapter.getAnswerLetter(pos) +
                            ": " +
                            answer.getBody() +
                            ". " +
                            explanation);
        } else {
            TTS.getInstance()
                    .stop()
                    .speak("Right answer is " +
                            ChoiceAnswerAdapter.getAnswerLetter(pos) +
                            ": " +
                            answer.getBody());
        }

        TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                list_choice_answer.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mAdapter.getHeight()));
            }
        }, 1000);
    }

    /**
     * Wrong picks get no reaction here; the adapter stays FREE and marks the selected row red.
     */
    @Override
    public void onIncorrectAnswerSelected(IAnswer answer, int pos) {
    }
}
