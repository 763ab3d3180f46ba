/*
 * Shows one exam question page. The answer list mode is chosen from the activity's UI state and
 * its hide-result setting. A tapped answer is recorded into the question occurrence and passed on
 * to the activity. When the list ends up LOCKED, tryShowExplanation builds an explanation panel by
 * hand: a heading, the correct answer row, explanations for the wrong answers and the question's
 * own explanation. When called with true, it also speaks the verdict aloud. onCreateView runs it
 * once with false after the base view is built.
 */
package me.firecracker.common.ui.exam.pager;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.AnswerOccurrence;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontBoldTextView;
import me.firecracker.common.ui.FontSemiBoldTextView;
import me.firecracker.common.ui.FontTextView;
import me.firecracker.common.ui.questions.ChoiceAnswerAdapter;
import me.firecracker.common.ui.questions.base.PagerFragment;
import me.firecracker.common.utils.TTS;
import me.firecracker.common.utils.TextUtils;

public class ExamPagerFragment extends PagerFragment {

    private LinearLayout explanation_layout;

    /**
     * Puts the page position and question set id into the fragment arguments, so Android keeps
     * them when it recreates the fragment.
     */
    public static PagerFragment newInstance(int assignment_id, int sectionNumber) {
        ExamPagerFragment fragment = new ExamPagerFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putInt("QUESTION_SET_ID", assignment_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int get_layout_fragment() {
        return R.layout.fragment_exam_question;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);
        // Looked up after super.onCreateView so that rootView is available. tryShowExplanation
        // needs explanation_layout set before it can build the panel.
        explanation_layout = (LinearLayout) rootView.findViewById(R.id.explanation_layout);
        // Passing false means nothing is spoken when the page is first shown.
        tryShowExplanation(false);
        return result;
    }

    /**
     * Left empty, so the exam pager adds no extra view for the last page.
     */
    @Override
    protected void onCreateLastPageView(LayoutInflater inflater, ViewGroup container, IQuestionSet questionSet) {
    }

    /**
     * Right and wrong taps take the same path, so correctness is not acted on at selection time.
     */
    @Override
    public void onRightAnswerSelected(IAnswer pa, int position) {
        onAnswerSelected(pa, position);
    }

    @Override
    public void onIncorrectAnswerSelected(IAnswer pa, int position) {
        onAnswerSelected(pa, position);
    }

    private void onAnswerSelected(IAnswer pa, int position) {
        // In review mode taps are ignored, so recorded answers stay unchanged.
        if (getExamPagerActivity().getUIState() != ExamPagerActivity.UIState.reviewAnswers) {
            // Clears the user flag on every possible answer before setting it on the tapped one,
            // so only the chosen answer stays marked.
            for (IAnswer a : mQuestion.getPossibleAnswers()) {
                ((AnswerOccurrence) a).setIsUserAnswer(false);
            }
            ((AnswerOccurrence) pa).setIsUserAnswer(true);
            ((QuestionOccurrence) mQuestion).updateState(null, pa.getId(), new Date(), null);
            // In submit-button mode progress is not synced on each tap.
            if (!getExamPagerActivity().isSubmitButtonMode()) {
                getExamPagerActivity().syncProgress(null);
            }
            getExamPagerActivity().onAnswerSelected(pa, position);
        }
    }

    /**
     * Returns SINGLE_CHOICE when there is no activity or question. In doQuestions it returns
     * LOCKED once answered if results are shown, and SINGLE_CHOICE otherwise, including always
     * when results are hidden. In any other state it returns LOCKED_YELLOW when results are hidden
     * and LOCKED when they are shown. Only LOCKED makes the explanation panel and percentages
     * appear.
     */
    protected ChoiceAnswerAdapter.AdapterType getSelectionChoiceAdapterType() {
        ExamPagerActivity activity = getExamPagerActivity();
        if (activity == null || mQuestion == null) {
            return ChoiceAnswerAdapter.AdapterType.SINGLE_CHOICE;
        }
        if (activity.getUIState() == ExamPagerActivity.UIState.doQuestions) {
            if (!activity.isHideResult()) {
                return mQuestion.isAnswered() ? ChoiceAnswerAdapter.AdapterType.LOCKED : ChoiceAnswerAdapter.AdapterType.SINGLE_CHOICE;
            }
            return ChoiceAnswerAdapter.AdapterType.SINGLE_CHOICE;
        } else {
            return activity.isHideResult() ? ChoiceAnswerAdapter.AdapterType.LOCKED_YELLOW : ChoiceAnswerAdapter.AdapterType.LOCKED;
        }
    }

    @Override
    protected ChoiceAnswerAdapter createChoiceAnswerAdapter() {
        return new ExamChoiceAnswerAdapter(getActivity(), mQuestion.getPossibleAnswers(),  mQuestion.getMoreInfo(), mQuestion.getSelectedAnswerId(), getSelectionChoiceAdapterType(), this);
    }

    @Override
    protected boolean isTopicVisible(){
        // Checking getActivity first keeps a detached fragment from dereferencing a null activity.
        // The topic is shown only in review mode.
        return getActivity() != null && getExamPagerActivity().getUIState() == ExamPagerActivity.UIState.reviewAnswers;
    }

    protected ExamPagerActivity getExamPagerActivity() {
        return ((ExamPagerActivity) getActivity());
    }

    /**
     * Asks the server for per-answer statistics. On success the list is redrawn so the school
     * percentages appear, and on failure the list is left as it was.
     */
    private void loadAnswersStatistics() {
        ServerAPI.getInstance().getQuestionAnswerChoicesStatistics((QuestionOccurrence) mQuestion, new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object response) {
                if (isOk) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Does nothing until the adapter exists. It reapplies the adapter type on every call, so the
     * page follows changes in UI state, such as after a submit.
     */
    public void tryShowExplanation(boolean isJustSubmitted) {
        if (mAdapter != null) {
            mAdapter.setAdapterType(getSelectionChoiceAdapterType());
            mAdapter.notifyDataSetChanged();
            // The panel is rebuilt only when the adapter is LOCKED. In any other mode
            // explanation_layout keeps its current visibility and contents.
            if (((ExamChoiceAnswerAdapter)mAdapter).isExplanationVisible()) {
                loadAnswersStatistics();
                explanation_layout.setVisibility(View.VISIBLE);
                // Clearing the layout first stops repeated calls from stacking duplicate panels.
                explanation_layout.removeAllViews();
                boolean isNight = (new Prefs().isNightMode());
                IAnswer rightAnswer = mQuestion.getRightAnswer();
                // Without a right answer the layout is made visible but left empty, and nothing is
                // spoken.
                if (rightAnswer != null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    float font_scale = new Prefs().getFontScale();

                    int padding = (int) getResources().getDimension(R.dimen.border_margin_half);

                    TextView title = new FontBoldTextView(getContext());
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_textsize));
                    title.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
                    // The heading gets four times the base padding above it and twice below it,
                    // which separates it from the question.
                    title.setPadding(padding, padding * 4, padding, padding * 2);
                    title.setText(R.string.answer_explanation);
                    title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    explanation_layout.addView(title);

                    TextView subtitle = new FontTextView(getContext());
                    subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_medium_textsize));
                    subtitle.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
                    subtitle.setPadding(padding, padding, padding, 0);
                    subtitle.setText(R.string.correct_answer);
                    subtitle.setBackgroundColor(TheApp.getColorResId( isNight ? R.color.selected_background_green_night : R.color.selected_background_green));
                    if (isNight) {
                        subtitle.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    } else {
                        subtitle.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
                    }
                    explanation_layout.addView(subtitle);

                    View rowView = LayoutInflater.from(getContext()).inflate(R.layout.row_pos_answer, explanation_layout, false);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = padding;
                    rowView.setLayoutParams(lp);

                    TextView pos_answer_text = (TextView) rowView.findViewById(R.id.pos_answer_text);
                    TextView explanation = (TextView) rowView.findViewById(R.id.explanation);
                    // The font scale is applied only to the correct-answer row and the question
                    // explanation. Headings and wrong-answer explanations keep their resource
                    // sizes.
                    if (font_scale != 1) {
                        pos_answer_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pos_answer_text.getTextSize() * font_scale);
                        explanation.setTextSize(TypedValue.COMPLEX_UNIT_PX, explanation.getTextSize() * font_scale);
                    }
                    if (isNight) {
                        pos_answer_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                        explanation.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
                    }

                    if (!TextUtils.isEmpty(rightAnswer.getExplanation())) {
                        explanation.setVisibility(View.VISIBLE);
                        explanation.setText(Html.fromHtml(rightAnswer.getExplanation()));
                    } else {
                        explanation.setVisibility(View.GONE);
                    }

                    TextView icon = (TextView) rowView.findViewById(R.id.icon);

                    rowView.findViewById(R.id.show_more_info).setVisibility(View.GONE);

                    pos_answer_text.setText(Html.fromHtml(rightAnswer.getBody()));

                    rowView.setBackgroundColor(TheApp.getColorResId( isNight ? R.color.selected_background_green_night : R.color.selected_background_green));
                    // The letter comes from the right answer's position among the possible
                    // answers, matching the letters shown in the list.
                    icon.setText(ChoiceAnswerAdapter.getAnswerLetter(mQuestion.getRightAnswerIndex()));
                    icon.setTextColor(Color.WHITE);
                    icon.setBackgroundResource(R.drawable.posible_answer_circle_green);

                    explanation_layout.addView(rowView);

                    // Adds a red "letter. body" heading and its text only for answers that are not
                    // null, not correct and have a non-empty explanation. The index i is used so
                    // the letter matches the answer's position in the list.
                    for (int i = 0; i < mQuestion.getPossibleAnswers().length; i++) {
                        IAnswer pa = mQuestion.getPossibleAnswers()[i];
                        if (pa != null && !pa.isCorrectAnswer() && !TextUtils.isEmpty(pa.getExplanation())) {

                            FontSemiBoldTextView title1 = new FontSemiBoldTextView(getContext());
                            title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_textsize));
                            title1.setTextColor(TheApp.getColorResId(R.color.rateRed));
                            title1.setPadding(padding, padding, padding, padding);
                            explanation_layout.addView(title1);


                            TextView explanations = new FontTextView(getContext());
                            if (isNight) {
                                explanations.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
                            }
                            explanations.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_textsize));
                            explanations.setPadding(padding, padding, padding, padding);
                            explanation_layout.addView(explanations);

                            title1.setText(Html.fromHtml(ChoiceAnswerAdapter.getAnswerLetter(i) + ". " + pa.getBody()));
                            explanations.setText(Html.fromHtml(pa.getExplanation()));
                        }
                    }
                    ExamPagerActivity activity = getExamPagerActivity();
                    // Speech happens only right after a submit and when results are not hidden.
                    // The verdict comes from comparing the selected answer id with the right
                    // answer id.
                    if (isJustSubmitted && activity!=null && !activity.isHideResult()) {
                        if (mQuestion.getSelectedAnswerId() == mQuestion.getRightAnswerId()) {
                            // Stopping first cuts off any speech still playing from an earlier
                            // page before the verdict starts.
                            TTS.getInstance().stop().speak("Correct");
                        } else {
                            TTS.getInstance().stop().speak("Incorrect. The right answer is " + ChoiceAnswerAdapter.getAnswerLetter(mQuestion.getRightAnswerIndex()) + ": " + rightAnswer.getBody());
                        }
                    }

                    // If the question has its own explanation, it is shown and spoken after the
                    // verdict. Otherwise the right answer's explanation is spoken instead.
                    if (mQuestion.getExplanation() != null && mQuestion.getExplanation().length() != 0) {
                        TextView explanations = new FontTextView(getContext());
                        explanations.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_textsize));
                        if (font_scale != 1) {
                            explanations.setTextSize(TypedValue.COMPLEX_UNIT_PX, explanations.getTextSize() * font_scale);
                        }

                        explanations.setText(Html.fromHtml(mQuestion.getExplanation()));
                        explanations.setPadding(padding, padding, padding, padding);
                        explanation_layout.addView(explanations);
                        if (isJustSubmitted && activity!=null && !activity.isHideResult()) {
                            TTS.getInstance().speak(mQuestion.getExplanation());
                        }
                    } else if (isJustSubmitted && activity!=null && !activity.isHideResult())
                        TTS.getInstance().speak(rightAnswer.getExplanation());
                }
            }
        }
    }
}
