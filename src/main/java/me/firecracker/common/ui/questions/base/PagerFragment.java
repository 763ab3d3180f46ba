/*
 * Builds one page of a question pager from a question set that the hosting PagerActivity supplies.
 * onCreateView inflates the layout the subclass names and reads the page index and set id from the
 * arguments. It then either hands off to the subclass's last page, when the index equals the
 * question count, or fills in the question, its attachments and the controls for its type. Recall
 * questions hide the answer behind a show-answer button, while choice questions use a
 * subclass-built adapter that calls back into onMoreInfoClicked and onHeightChanged. A rating
 * saved through mQuestion.setScore locks the choices and refreshes the activity's progress, and
 * note-indicator callbacks open quote, note-creation and citation screens.
 */
package me.firecracker.common.ui.questions.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import me.firecracker.common.Model.Answer;
import me.firecracker.common.Model.Attachment;
import me.firecracker.common.Model.Recall;
import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.topic.Concept;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.annotator.Quote;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FontBoldTextView;
import me.firecracker.common.ui.FontTextView;
import me.firecracker.common.ui.ImageViewActivity;
import me.firecracker.common.ui.RateQuestionView;
import me.firecracker.common.ui.annotator.ConceptResourceActivity;
import me.firecracker.common.ui.annotator.CreateNoteActivity;
import me.firecracker.common.ui.annotator.NoteIndicator;
import me.firecracker.common.ui.annotator.QuoteListActivity;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.ui.questions.ChoiceAnswerAdapter;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;
import me.firecracker.common.ui.waterfall.WaterFallLayout;
import me.firecracker.common.utils.ShareUtils;
import me.firecracker.common.utils.TTS;

/**
 * Subclasses supply the layout, the finish page, the choice adapter and the topic-visibility rule.
 * The host activity is cast to PagerActivity throughout, and to QuestionsActivity when snoozing,
 * so it must be that type.
 */
public abstract class PagerFragment extends Fragment implements ChoiceAnswerAdapter.OnRightAnswerSelectedListener, NoteIndicator.OnNoteClickedListener {

    // The fragment argument representing the section number for a fragment.
    protected static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Argument key for the id of the question set to show; Bundle.getInt returns 0 when the key is
     * absent.
     */
    public static final String QUESTION_SET_ID = "QUESTION_SET_ID";

    /**
     * HTML prefixes put in front of the question body, the more-info text (only a line break) and
     * the answer before they reach the web views.
     */
    public static final String Q = "Q:<br/>";
    protected static final String MORE_INFO = "<br/>";
    protected static final String A = "A:<br/>";


    /**
     * Kept GONE from creation and only shown through showTopic, so the topic row appears just
     * after an answer or more-info is revealed.
     */
    private View mTopicLayout;
    private TextView mTopicTitle;

    private ScrollView mQuestionScroll;
    protected LinearLayout layout_recall_answer;
    protected QuestionWebView wv_question;
    private TextView btn_show_answer;
    protected QuestionWebView wv_answer;
    protected TextView question_rating_title;
    private View layout_show_answer;
    protected ChoiceAnswerAdapter mAdapter;
    protected View rootView;
    protected IQuestion mQuestion;
    /**
     * Zero-based position of this page in the set; a value equal to the question count marks the
     * finish page rather than a question.
     */
    protected int mfIndex;
    protected ListView list_choice_answer;
    private View layout_choice_answer;
    /**
     * Only assigned for recall questions; the show-answer click speaks its body and the
     * hide-more-info click redraws it into wv_answer.
     */
    private Answer mAnswer;
    protected RateQuestionView question_rating;
    protected TextView show_hide_more_info;
    private NoteIndicator mNoteIndicator;
    protected  WaterFallLayout layout_more_info_attachments;
    private View snooze_button;
    private View snooze_button_underrating;

    private View snooze_info;
    private TextView mSnoozePrev;
    /**
     * Id passed to PagerActivity.takeQuestionSetById and to setScore so the saved rating is tied
     * to the same set.
     */
    private int mfQuestionSetId;

    /**
     * Tracks whether wv_answer currently shows more-info text; the share button passes it to
     * htmlRepresentation so the shared content matches what is on screen.
     */
    protected boolean isShowMoreInfo = false;


    /**
     * Shows the more-info text in place of the answer. It ends by swapping in the hide listener,
     * so the single show_hide_more_info view toggles between the two states on each tap.
     */
    private View.OnClickListener mShowMoreInfoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            isShowMoreInfo = true;
            showTopic(true);

            show_hide_more_info.setText(R.string.hide_more_info);
            // Overwrites the answer HTML in the same web view; the hide listener restores it with
            // wv_answer.update(A, mAnswer).
            wv_answer.setHtml(MORE_INFO + mQuestion.getMoreInfo() );
            // Stops any speech in progress before reading the more-info text, so the two never
            // overlap.
            TTS.getInstance().stop().speak(mQuestion.getMoreInfo());
            wv_answer.updateView();
            layout_recall_answer.startAnimation(QuestionsActivity.mAnimationShow);
            show_hide_more_info.setOnClickListener(mHideMoreInfoListener);
        }
    };
    /**
     * Reverses the show listener: hides the topic row, puts the answer back, silences speech and
     * reinstalls the show listener.
     */
    private View.OnClickListener mHideMoreInfoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            isShowMoreInfo = false;
            mTopicLayout.setVisibility(View.GONE);
            wv_answer.update(A, mAnswer);
            TTS.getInstance().stop();

            show_hide_more_info.setText(R.string.show_more_info);
            layout_recall_answer.startAnimation(QuestionsActivity.mAnimationShow);
            show_hide_more_info.setOnClickListener(mShowMoreInfoListener);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each subclass decides the layout; the ids looked up below must exist in it, although
        // several views are null-checked because some layouts omit them.
        rootView = inflater.inflate(get_layout_fragment(), container, false);

        wv_question = (QuestionWebView) rootView.findViewById(R.id.wv_question);
        layout_recall_answer = (LinearLayout) rootView.findViewById(R.id.layout_recall_answer);

        mNoteIndicator = (NoteIndicator) rootView.findViewById(R.id.note_indicator);

        list_choice_answer = (ListView) rootView.findViewById(R.id.list_choice_answer);
        // The choice area is the list itself; the separate field lets visibility code treat it as
        // the choice container.
        layout_choice_answer = list_choice_answer;

        wv_answer = (QuestionWebView) rootView.findViewById(R.id.wv_answer);

        layout_show_answer = rootView.findViewById(R.id.layout_show_answer);
        btn_show_answer = (TextView) rootView.findViewById(R.id.btn_show_answer);
        question_rating = (RateQuestionView) rootView.findViewById((R.id.question_rating));
        question_rating_title = (TextView) rootView.findViewById((R.id.question_rating_title));
        show_hide_more_info = (TextView) rootView.findViewById(R.id.show_hide_more_info);
        layout_more_info_attachments = (WaterFallLayout)rootView.findViewById(R.id.layout_more_info_attachments);

        snooze_button = rootView.findViewById(R.id.snooze_button);
        snooze_button_underrating = rootView.findViewById(R.id.snooze_button_underrating);
        snooze_info = rootView.findViewById(R.id.snooze_info);
        mTopicLayout = rootView.findViewById(R.id.topic_layout);
        mTopicLayout.setVisibility(View.GONE);

        mTopicTitle = (TextView)rootView.findViewById(R.id.topic_title);

        mSnoozePrev = (TextView) rootView.findViewById(R.id.snooze_prev);

        mQuestionScroll = (ScrollView) rootView.findViewById(R.id.question_scroll);

        // Tablets get padding scaled to the display's smaller side: a 1400 px minimum width gives
        // 100 px per unit, so 200 px left and right and 100 px top and bottom.
        if (TheApp.isTabletScreen(getActivity())) {
            int pixels =  TheApp.getDisplayMinWidth() / 14;
            rootView.findViewById(R.id.question_scroll_layout0).setPadding(pixels*2, pixels, pixels*2, pixels);
        }

        View share_button = rootView.findViewById(R.id.share_button);
        if (share_button != null) {
            share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareUtils.share(getActivity(), mQuestion.htmlRepresentation(isShowMoreInfo), mQuestion.getAttachments(), mQuestion.getMoreInfoAttachments());
                }
            });
        }

        // The external-link callback is left empty, so this listener only reacts to page loads.
        wv_question.setOnWebViewActionListener(new QuestionWebView.OnWebViewActionListener() {
            @Override
            public void OnExternalHref(String url) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the question HTML has rendered, the scroll view is reset to the top so a
                // long question starts from its beginning.
                if (mQuestionScroll != null) {
                    mQuestionScroll.scrollTo(0,0);
                }

            }
        });


        // Both values come from the fragment arguments, so the fragment must be created with an
        // arguments bundle.
        mfIndex = getArguments().getInt(ARG_SECTION_NUMBER);
        mfQuestionSetId = getArguments().getInt(QUESTION_SET_ID);
        // With no signed-in user the activity is closed and the bare view returned. mQuestion then
        // stays null, which justSnoozed tolerates.
        if (ServerAPI.getInstance().getCurrentUser() == null) {
            getActivity().finish();
            return rootView;
        }

        // Night mode recolors the snooze controls, the rating title and the web view backgrounds;
        // each optional view is null-checked because not every layout has it.
        boolean isNight = new Prefs().isNightMode();
        if (isNight) {
            if (mSnoozePrev != null) {
                mSnoozePrev.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }

            ImageView snooze_image = (ImageView) rootView.findViewById(R.id.snooze_image);
            if (snooze_image != null) {
                snooze_image.setImageResource(R.drawable.snooze_night);
            }
            snooze_image = (ImageView) rootView.findViewById(R.id.snooze_image2);
            if (snooze_image != null) {
                snooze_image.setImageResource(R.drawable.snooze_night);
            }

            TextView snooze_text = (TextView) rootView.findViewById(R.id.snooze_text);
            if (snooze_text != null) {
                snooze_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
            snooze_text = (TextView) rootView.findViewById(R.id.snooze_text2);
            if (snooze_text != null) {
                snooze_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }

            // The guard tests question_rating but recolors question_rating_title, so the two views
            // are expected to exist together.
            if (question_rating != null) {
                question_rating_title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }

            wv_question.setBackgroundResource(R.color.night_bg);
            wv_question.setVisibility(View.INVISIBLE);
            wv_answer.setBackgroundResource(R.color.night_bg);
            wv_answer.setVisibility(View.INVISIBLE);

        }

        // The background depends on two choices, tablet landscape or not and night or not, giving
        // four drawables.
        if (TheApp.isTabletLandscape(getActivity())) {
            rootView.setBackgroundResource( isNight ? R.drawable.question_background_night_tablets : R.drawable.question_background_tablets);
        } else {
            rootView.setBackgroundResource( isNight ? R.drawable.question_background_night : R.drawable.question_background);
        }

        // The set is fetched by id from the host activity. If it is missing, or the index is past
        // the finish page, the activity is closed. With 10 questions, indices 0 to 9 are
        // questions, 10 is the finish page and 11 closes the activity.
        IQuestionSet questionSet = getPagerActivity().takeQuestionSetById(mfQuestionSetId);
        if (questionSet == null || questionSet.getQuestionsCount() < mfIndex){
            getActivity().finish();
            return rootView;
        }

        if (mfIndex == questionSet.getQuestionsCount()) {
            onCreateLastPageView(inflater, container, questionSet);
            return rootView;
        }

        // Question pages switch the shared layout from its finish section to its question section.
        rootView.findViewById(R.id.question_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.finish_layout).setVisibility(View.GONE);


        mQuestion = questionSet.getQuestionByIndex(mfIndex);

        // The note indicator is keyed by the question's topic id and the tag id of its first
        // concept; without both it is hidden, and no note callbacks are registered.
        if (mNoteIndicator != null) {

            ArrayList<Concept> concepts = mQuestion.getConceptsArray(true);
            Topic topic = mQuestion.getTopic();
            if (topic != null && concepts != null && concepts.size() > 0) {
                mNoteIndicator.init(topic.getId(), concepts.get(0).getTagId());
                mNoteIndicator.setOnNoteClickedListener(this);
            }
            else {
                mNoteIndicator.setVisibility(View.GONE);
            }
        }

        // The question is drawn in the primary color with the second flag true, and the answer in
        // dark text with it false; the answer's HTML is only set later, when there is something to
        // show.
        wv_question.setTextParams(TheApp.getColorResId(R.color.colorPrimary), true);
        wv_question.setHtml(Q + mQuestion.getBody());
        wv_question.updateView();
        wv_answer.setTextParams(TheApp.getColorResId(R.color.textColor_dark), false);

        // The snooze notice is shown only for questions already marked snoozed.
        if (mQuestion.isSnoozed()) {
            if (snooze_info != null) {
                snooze_info.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (snooze_info != null) {
                snooze_info.setVisibility(View.GONE);
            }

        }

        // Question attachments and more-info attachments fill separate waterfall layouts, and each
        // is made visible only when its array is non-empty.
        Attachment[] attachments =  mQuestion.getAttachments();
        if (attachments != null && attachments.length != 0) {
            WaterFallLayout layout_attachments = (WaterFallLayout) rootView.findViewById(R.id.layout_attachments);
            layout_attachments.setVisibility(View.VISIBLE);
            addAttachments(layout_attachments, attachments);

        }
        attachments = mQuestion.getMoreInfoAttachments();
        if (layout_more_info_attachments != null && attachments != null && attachments.length != 0) {
            addAttachments(layout_more_info_attachments, attachments);
            layout_more_info_attachments.setVisibility(View.VISIBLE);

        }

        // More-info is treated as redundant when it is null or empty, when there is no answer, or
        // when it equals the answer body. In that case the toggle is hidden, since it would show
        // nothing new.
        if (mQuestion.getQuestionType() == IQuestion.QuestionType.recall) {
            if (mQuestion.getMoreInfo() == null || mQuestion.getMoreInfo().length() == 0 || mQuestion.getAnswer() == null || mQuestion.getMoreInfo().equals(mQuestion.getAnswer().getBody())) {
                show_hide_more_info.setVisibility(View.GONE);
            }
            else {
                show_hide_more_info.setVisibility(View.VISIBLE);
            }

            // A null snooze_button is taken to mean the layout has no snooze controls. Before the
            // answer is revealed only the top button is offered, and only if the set allows
            // snoozing this index and Firebase storage is ready.
            if (snooze_button != null) {
                snooze_button_underrating.setVisibility(View.GONE);
                if (questionSet.canSnooze(mfIndex) && TheApp.getInstance().getFirebaseStorage().isReady()) {
                    snooze_button.setVisibility(View.VISIBLE);
                    snooze_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snooze();

                        }
                    });
                }
                else
                    snooze_button.setVisibility(View.GONE);
            }


            // The toggle always starts in the show state, even if the previous page left its
            // listener elsewhere.
            mAnswer = mQuestion.getAnswer();
            show_hide_more_info.setText(R.string.show_more_info);
            show_hide_more_info.setOnClickListener(mShowMoreInfoListener);


            // The answer HTML is loaded while still hidden, so revealing it only changes
            // visibility. The show-answer control appears only when there is an answer, and the
            // rating starts at 0.
            if (!mQuestion.isAnswered()) {
                layout_recall_answer.setVisibility(View.GONE);

                if (mAnswer != null) {
                    wv_answer.update(A, mAnswer);
                    if (layout_show_answer != null) {
                        layout_show_answer.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (layout_show_answer != null) {
                        layout_show_answer.setVisibility(View.GONE);
                    }
                }

                if (question_rating != null) {
                    question_rating.setRating(0);
                }
            } else {

                if (snooze_button != null) {
                    snooze_button.setVisibility(View.GONE);
                    snooze_button_underrating.setVisibility(View.GONE);
                }
                layout_recall_answer.setVisibility(View.VISIBLE);
                if (layout_show_answer != null) {
                    layout_show_answer.setVisibility(View.GONE);
                }
                if (mAnswer != null) {
                    wv_answer.update(A, mAnswer);
                }
                if (question_rating != null) {
                    question_rating.setVisibility(View.VISIBLE);
                    question_rating_title.setVisibility(View.VISIBLE);
                    question_rating.setRating(mQuestion.getRecall().getScore());
                }
            }

            // Revealing the answer reads it aloud, moves the snooze offer to the button under the
            // rating if snoozing is still allowed, then shows and animates the answer and rating
            // views.
            if (btn_show_answer != null) {
                btn_show_answer.setOnClickListener(new View.OnClickListener() {
                    @Override   
                    public void onClick(View v) {
                        // mAnswer is not null-checked here, but the show-answer layout is hidden
                        // when mAnswer is null.
                        TTS.getInstance().speak("Answer: " + mAnswer.getBody());

                        if (snooze_button != null) {
                            if (questionSet.canSnooze(mfIndex) && TheApp.getInstance().getFirebaseStorage().isReady()) {
                                snooze_button_underrating.setVisibility(View.VISIBLE);
                                snooze_button_underrating.startAnimation(QuestionsActivity.mAnimationShow);
                                snooze_button_underrating.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        snooze();

                                    }
                                });
                            }
                            else
                                snooze_button_underrating.setVisibility(View.GONE);
                        }

                        layout_recall_answer.setVisibility(View.VISIBLE);
                        if (layout_show_answer != null) {
                            layout_show_answer.setVisibility(View.GONE);
                        }
                        // mAnimationShow is a static animation shared through QuestionsActivity;
                        // clearing its listener stops a listener set elsewhere from firing when
                        // this reveal ends.
                        QuestionsActivity.mAnimationShow.setAnimationListener(null);
                        layout_recall_answer.startAnimation(QuestionsActivity.mAnimationShow);
                        if (question_rating != null) {
                            question_rating.setVisibility(View.VISIBLE);
                            question_rating_title.setVisibility(View.VISIBLE);
                            question_rating.startAnimation(QuestionsActivity.mAnimationShow);
                            question_rating_title.startAnimation(QuestionsActivity.mAnimationShow);
                        }

                            // Same redundancy test as above: when there is no separate more-info
                            // to toggle, the topic row is shown directly with the answer.
                            if (mQuestion.getMoreInfo() == null || mQuestion.getMoreInfo().length() == 0 || mQuestion.getAnswer() == null || mQuestion.getMoreInfo().equals(mQuestion.getAnswer().getBody())) {
                                showTopic(true);
                            }
                    }
                });
            }

        } else if (mQuestion.getQuestionType() == IQuestion.QuestionType.choice) {
            // Choice questions run the same redundancy test but show the topic row at once, since
            // the choices themselves are on screen.
            if (mQuestion.getMoreInfo() == null || mQuestion.getMoreInfo().length() == 0 || mQuestion.getAnswer() == null || mQuestion.getMoreInfo().equals(mQuestion.getAnswer().getBody())) {
                showTopic(true);
            }

            // Choice pages never use the top snooze button; only the one under the rating is
            // offered, under the same set and storage conditions.
            if (snooze_button != null) {
                snooze_button.setVisibility(View.GONE);
                if (questionSet.canSnooze(mfIndex) && TheApp.getInstance().getFirebaseStorage().isReady()) {
                    snooze_button_underrating.setVisibility(View.VISIBLE);
                    snooze_button_underrating.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snooze();

                        }
                    });
                }
                else
                    snooze_button_underrating.setVisibility(View.GONE);
            }


            layout_choice_answer.setVisibility(View.VISIBLE);
            if (layout_show_answer != null) {
                layout_show_answer.setVisibility(View.GONE);
            }

            // An answered choice question shows its stored score; an unanswered one hides the
            // rating and resets it to 0.
            if (mQuestion.isAnswered()) {
                if (snooze_button != null) {
                    snooze_button_underrating.setVisibility(View.GONE);
                }
                if (question_rating != null) {
                    question_rating.setVisibility(View.VISIBLE);
                    question_rating_title.setVisibility(View.VISIBLE);
                    question_rating.setRating(mQuestion.getRecall().getScore());
                }

            }
            else {
                if (question_rating != null) {
                    question_rating.setVisibility(View.GONE);
                    question_rating_title.setVisibility(View.GONE);
                    question_rating.setRating(0);
                }

            }
            // The subclass adapter serves both as the list's data source and as its item click
            // handler.
            mAdapter = createChoiceAnswerAdapter();
            list_choice_answer.setAdapter(mAdapter);
            list_choice_answer.setOnItemClickListener(mAdapter);

        }

        // getActivity() can be null once the fragment is detached, so the progress call is
        // guarded.
        if (isQuestionsActivityExists()) getPagerActivity().updateProgress();

        if (question_rating != null) {
            // setScore returns null when no recall was stored, and then nothing on screen changes.
            // On success the choices are locked, the rating redrawn, progress and the
            // last-question check refreshed, the lower snooze button hidden and the subclass hook
            // run.
            question_rating.setOnRateClickedListener(new RateQuestionView.OnRateClickedListener() {
                @Override
                public void onRateClicked(int score) {
                    Recall recall = mQuestion.setScore(mfQuestionSetId, score, null, false);
                    if (recall != null) {
                        if (mAdapter != null) {
                            mAdapter.setAdapterType(ChoiceAnswerAdapter.AdapterType.LOCKED);
                        }
                        question_rating.setRating(score);
                        if (isQuestionsActivityExists()) {
                            getPagerActivity().updateProgress();
                            getPagerActivity().onLastQuestion(null);
                        }
                        if (snooze_button != null) {
                            snooze_button_underrating.setVisibility(View.GONE);
                        }

                        onRatingSetted();
                    }
                }
            });
        }


        return rootView;
    }

    /**
     * Empty hook run only after a rating has been stored successfully; subclasses override it to
     * react to the new score.
     */
    protected void onRatingSetted() {

    }

    protected abstract void onCreateLastPageView(LayoutInflater inflater, ViewGroup container, IQuestionSet questionSet);

    protected abstract int get_layout_fragment();

    /**
     * Sets the choice list to the given pixel height at full width, using LinearLayout params, so
     * the list's parent is expected to be a LinearLayout.
     */
    @Override
    public void onHeightChanged(int height) {
        if (list_choice_answer != null) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
            list_choice_answer.setLayoutParams(lp);
        }

    }

    /**
     * Replaces the choice list with the more-info text and its attachments, and reads it aloud.
     * The toggle gets its own listener that brings the list back, hides the attachments and plays
     * the hide-down animation on the more-info area.
     */
    @Override
    public void onMoreInfoClicked(IAnswer pa, int position) {
        showTopic(true);
        list_choice_answer.setVisibility(View.GONE);
        layout_recall_answer.setVisibility(View.VISIBLE);

        wv_answer.setHtml(MORE_INFO + mQuestion.getMoreInfo());
        TTS.getInstance().stop().speak(mQuestion.getMoreInfo());
        wv_answer.updateView();
        layout_recall_answer.startAnimation(QuestionsActivity.mAnimationShow);
        if (layout_more_info_attachments != null) {
            layout_more_info_attachments.setVisibility(View.VISIBLE);
        }

        show_hide_more_info.setVisibility(View.VISIBLE);
        show_hide_more_info.setText(R.string.hide_more_info);
        isShowMoreInfo = true;
        show_hide_more_info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isShowMoreInfo = false;
                list_choice_answer.setVisibility(View.VISIBLE);
                if (layout_more_info_attachments != null) {
                    layout_more_info_attachments.setVisibility(View.GONE);
                }
                // The hide-down animation is first bound to layout_recall_answer through
                // setAnimator, and that call's result is what gets started.
                layout_recall_answer.startAnimation(QuestionsActivity.mAnimationHideDown.setAnimator(layout_recall_answer));
                TTS.getInstance().stop();
            }
        });

    }

    /**
     * Pages that never bound a question, such as the finish page or an early exit, report false.
     */
    public boolean justSnoozed() {

        return mQuestion == null ? false : mQuestion.justSnoozed();
    }

    protected abstract ChoiceAnswerAdapter createChoiceAnswerAdapter();

    /**
     * Clears the layout before adding, so calling this again for the same layout does not
     * duplicate items. A tap opens the image viewer for the attachment at the tapped index in the
     * captured array.
     */
    protected void addAttachments(final WaterFallLayout layout, final Attachment[] attachments) {
        layout.clear();
        for (Attachment att : attachments) {
            layout.addAttachment(att);
        }

        layout.setOnItemClickListener(new WaterFallLayout.OnItemClickListener() {
            @Override
            public void OnItemClick(int index) {
                ImageViewActivity.show(getActivity(), attachments[index].getBitmapFile(), attachments[index].getCaption(), attachments[index].getCitation());
            }
        });

        // The layout needs a measured width; retry later if the question view is not laid out yet.
        TheApp.getInstance().runOnUiThread(new Runnable() {
            // If the question view has no width yet, one retry runs a second later. If the width
            // is still zero then, prepare receives zero.
            @Override
            public void run() {
                if (wv_question.getWidth() != 0) {
                    layout.prepare(wv_question.getWidth());
                }
                else {
                    TheApp.getInstance().runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.prepare(wv_question.getWidth());
                        }
                    }, 1000);

                }
            }
        });
    }



    /**
     * True while the fragment is attached; guards calls that reach the host activity.
     */
    protected boolean isQuestionsActivityExists() {
        return getActivity() != null;
    }

    protected PagerActivity getPagerActivity() {
        return (PagerActivity)getActivity();
    }

    /**
     * Returns the question's own order, which can differ from mfIndex, and needs mQuestion to have
     * been bound.
     */
    public int getIndex() {
        return mQuestion.getOrder();
    }

    /**
     * Slides the whole page down by 1.2 times its height while tilting it 35 degrees around its
     * top-right corner, accelerating over 300 ms. Only when that ends does it ask
     * QuestionsActivity to snooze this index, and only if the fragment is still attached.
     */
    protected void snooze()
    {
        // The argument true makes every child animation share the set's accelerate interpolator.
        AnimationSet animationSnooze = new AnimationSet(true);
        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.2f);
        animationSnooze.addAnimation((ta));
        RotateAnimation ra = new RotateAnimation(0, -35.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animationSnooze.addAnimation((ra));
        animationSnooze.setInterpolator(new AccelerateInterpolator());
        animationSnooze.setDuration(300);
        animationSnooze.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    ((QuestionsActivity)getActivity()).snooze(mfIndex);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rootView.startAnimation(animationSnooze);

    }

    /**
     * Subclass switch that can suppress the topic row entirely, whatever showTopic is asked to do.
     */
    protected abstract boolean isTopicVisible();

    /**
     * Shows the topic row only when asked, when the subclass allows it and when the question has a
     * topic. Tapping the row opens that topic with no review mode; every other case hides the row.
     */
    protected void showTopic(boolean show){
        if (show && isTopicVisible()) {
            Topic topic = mQuestion.getTopic();
            if (topic != null) {
                mTopicLayout.setVisibility(View.VISIBLE);
                mTopicLayout.startAnimation(QuestionsActivity.mAnimationShow);
                mTopicLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TopicViewActivity.show(getActivity(), topic.getId(), TopicViewFragment.ReviewType.NONE );
                    }
                });
            }
            else {
                mTopicLayout.setVisibility(View.GONE);
            }
        }
        else {
            mTopicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With no quotes the user goes straight to adding a note with a count of 0. Otherwise the
     * quote list for the topic and concept opens, which needs both an attached activity and a
     * topic.
     */
    @Override
    public void OnQuoteClicked(int conceptsId, Collection<Quote> all_quotes,
                               int quotes_size) {

        if (all_quotes == null || all_quotes.size() == 0) {
            showAddNoteDialog(conceptsId, 0);
            return;
        }



        Topic topic = mQuestion.getTopic();
        PagerActivity activity = getPagerActivity();
        if (activity != null && topic != null) {
            QuoteListActivity.show(activity, topic.getId(), conceptsId, quotes_size );
        }

    }
    /**
     * Opens note creation once the topic's content is local. It first checks the question's topic
     * object, then the stored topic with the same id, and otherwise requests the topic details
     * from the server and opens the screen only if that succeeds.
     */
    private void showAddNoteDialog(final int concept_selected_id, final int quotes_count) {
        final Topic topic = mQuestion.getTopic();
        PagerActivity activity = getPagerActivity();
        if (activity != null && topic != null) {

            if (topic.isDownloaded()) {
                CreateNoteActivity.show(getActivity(), topic.getId(), concept_selected_id, quotes_count, true );
            }
            else {
                Topic topic_ = Topic.findTopicById(topic.getId());
                if (topic_.isDownloaded()) {
                    CreateNoteActivity.show(getActivity(), topic_.getId(), concept_selected_id, quotes_count, true );
                }
                else {
                    ServerAPI.getInstance().getTopicDetails(topic, new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object someobj) {
                            if (isOk) {
                                CreateNoteActivity.show(getActivity(), topic.getId(), concept_selected_id, quotes_count, true );
                            }
                        }
                    });
                }
            }



        }


    }

    /**
     * Builds a citation overlay inside the activity's dialog_placeholder, clearing whatever it
     * held before. Tapping the overlay root closes it through removeCustomDialog.
     */
    @Override
    public void OnCitationClicked(ArrayList<NoteIndicator.CitationGroup> v) {

        TheApp.getInstance().getAnalytics().trackCitationView();

        final PagerActivity activity = getPagerActivity();
        if (activity == null) return;

        activity.dialog_placeholder.removeAllViews();
        activity.dialog_placeholder.setVisibility(View.VISIBLE);

        View dialog_citations = getActivity().getLayoutInflater().inflate(R.layout.dialog_citations, null);

        activity.dialog_placeholder.addView(dialog_citations);
        final LinearLayout dialog_citations_panel = (LinearLayout) dialog_citations.findViewById(R.id.dialog_citations_panel);


        dialog_citations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.removeCustomDialog();
            }
        });

        dialog_citations.setVisibility(View.VISIBLE);

        if (new Prefs().isNightMode()) {
            dialog_citations_panel.setBackgroundResource(R.drawable.shadow_background_night);
        }

        // Citations without a link sort first.
        Collections.sort(v, new Comparator<NoteIndicator.CitationGroup>() {
            @Override
            public int compare(NoteIndicator.CitationGroup c1, NoteIndicator.CitationGroup c2) {
                String link1 = c1.getlink();
                String link2 = c2.getlink();
                if (link1 == null || link2 == null) {
                    return link1 == null ? (link2 == null ? 0 : -1) : 1;
                }
                return link1.compareTo(link2);
            }
        });

        // Each group adds a bold title and a message to the panel. Messages with a non-empty link
        // get the link color and open the link in a browser when tapped, logging a separate
        // analytics event depending on the group's status flag.
        for (NoteIndicator.CitationGroup c : v) {


            TextView dialog_citations_title = new FontBoldTextView(getContext());
            TextView dialog_citations_msg = new FontTextView(getContext());

            dialog_citations_panel.addView(dialog_citations_title);
            dialog_citations_panel.addView(dialog_citations_msg);

            dialog_citations_title.setText(c.getTitle());
            dialog_citations_msg.setText(c.getMsg());
            String link = c.getlink();
            Boolean wkstatus = c.getWkHealthLibraryStatus();
            if (link != null && link.length() > 0) {
                dialog_citations_msg.setTextColor(TheApp.getColorResId(R.color.textColor_link));
                dialog_citations_msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (wkstatus){
                            TheApp.getInstance().getAnalytics().trackWkCitationClickEvent();
                        }
                        else{
                            TheApp.getInstance().getAnalytics().trackNonWkCitationClickEvent();
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        getContext().startActivity(browserIntent);

                    }
                });
            }

            // Night mode sets the message color after the link color, so in night mode linked
            // messages also turn gray.
            if (new Prefs().isNightMode()) {
                dialog_citations_title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                dialog_citations_msg.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            }

        }

    }

    /**
     * Opens the resource screen for the concept tag the indicator reports.
     */
    @Override
    public void OnResourcesClicked(int conceptTagId) {
        ConceptResourceActivity.show(getActivity(), conceptTagId);
    }
}
