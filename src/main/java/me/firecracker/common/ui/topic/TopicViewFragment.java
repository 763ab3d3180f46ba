/*
 * Shows one study topic inside a host activity. It draws a breadcrumb path, the topic name, the
 * concept texts with note indicators, and image attachments; it also lets the user set a review
 * mark on the topic and start review questions. A caller hands in the topic and a review mode
 * through show(), which stores them and calls showTopic(). showTopic() sets up the headers and
 * then either renders at once through updateContent() or first downloads the topic details. The
 * mark menu, the review button and updateMarks() all read the current mark from TopicsMarksStore,
 * so the screen follows that store after every change. A citation popup is drawn inside an
 * in-layout placeholder rather than a system dialog, and onBackPressed() lets the host close it.
 */
package me.firecracker.common.ui.topic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.Attachment;
import me.firecracker.common.Model.FeedbackInfo;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.product.Product;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Concept;
import me.firecracker.common.Model.topic.ConceptBlock;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.annotator.AnnotatorStore;
import me.firecracker.common.Network.annotator.Quote;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.analytics.AnalyticsEvent;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.FontBoldTextView;
import me.firecracker.common.ui.FontTextView;
import me.firecracker.common.ui.ImageViewActivity;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.ui.annotator.ConceptResourceActivity;
import me.firecracker.common.ui.annotator.CreateNoteActivity;
import me.firecracker.common.ui.annotator.NoteIndicator;
import me.firecracker.common.ui.annotator.QuoteListActivity;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.views.ScreenHeader;
import me.firecracker.common.ui.waterfall.WaterFallLayout;
import me.firecracker.common.utils.TTS;
import me.firecracker.common.utils.TextUtils;

public class TopicViewFragment extends Fragment implements NoteIndicator.OnNoteClickedListener {
    /**
     * Selects how review is offered. NONE and READ_ONLY hide the review button, READ_ONLY also
     * disables mark editing, and SINGLE_TOPIC_ASSIGNMENT swaps in a second header that shows
     * assignment progress instead of mark colors.
     */
    public enum ReviewType {
        NONE,
        NORMAL,
        SINGLE_TOPIC_ASSIGNMENT,
        READ_ONLY
    }

    /**
     * Web view that renders the breadcrumb path built by updatePath(); taps on its external links
     * are routed through the listener set there.
     */
    private QuestionWebView mPathParent;
    /**
     * Overlay shown while topic details download; updateContent() hides it two seconds after
     * rendering.
     */
    private View mProgress;
    private ScrollView mScrollView;
    private TextView mTopicName;
    private LinearLayout mContentParent;
    /**
     * Container that hosts the citation popup; while it is visible, a tap on it or the back key
     * clears and hides it.
     */
    private LinearLayout dialog_placeholder;

    private TextView btn_do_review;
    private View layout_do_review;
    private Topic mTopic;
    private View mRootView;
    /**
     * Starts as the normal header from the layout, but showTopic() replaces it with the
     * single-assignment header in SINGLE_TOPIC_ASSIGNMENT mode.
     */
    private ScreenHeader mScreenHeader;
    private View mTopicHeader;
    private View mMarksLayout;
    private ImageView mTopicMark;
    private QuadrupleProgressBar mReviewProgress;
    private View mTotalReviewLayout;
    private TextView mTotalReview0Count;
    private TextView mTotalReview12Count;
    private TextView mTotalReview3Count;
    private TextView mTotalReview45Count;

    /**
     * Set by show(); until then NONE, which hides the review button.
     */
    private ReviewType mReviewType = ReviewType.NONE;
    /**
     * -1 means no assignment; the single-assignment paths check for this before looking the
     * assignment up.
     */
    private int mSingleTopicAssignmentId = -1;
    /**
     * Whether the topic header with its feedback button is shown; applied in showTopic().
     */
    private boolean mWithHeader;

    /**
     * Binds every view field from the inflated layout, wires the placeholder and review button
     * clicks, then applies night mode. updateNightMode() ends in showTopic(), so a topic passed to
     * show() before the view existed is rendered here.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_topic_view, container, false);

        // Tapping the empty area of the placeholder around a popup closes the popup.
        dialog_placeholder = (LinearLayout) mRootView.findViewById(R.id.dialog_placeholder_fragment);
        dialog_placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCustomDialog();
            }
        });

        mPathParent = (QuestionWebView) mRootView.findViewById(R.id.path_parent);
        mContentParent = (LinearLayout) mRootView.findViewById(R.id.content_parent);

        mProgress = mRootView.findViewById(R.id.progress_layout);

        mTopicName = (TextView) mRootView.findViewById(R.id.topic_name);

        mScrollView = (ScrollView) mRootView.findViewById(R.id.scroll_view);

        layout_do_review = mRootView.findViewById(R.id.layout_do_review);
        btn_do_review = (TextView) mRootView.findViewById(R.id.btn_do_review);
        btn_do_review.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDoReview(v);
                    }
                }
        );
        mMarksLayout = mRootView.findViewById(R.id.marks_layout);
        mTopicMark = (ImageView) mRootView.findViewById(R.id.mark_pointer);
        mTopicHeader = mRootView.findViewById(R.id.topic_header);
        mScreenHeader = (ScreenHeader) mRootView.findViewById(R.id.screen_header);

        mReviewProgress = (QuadrupleProgressBar) mRootView.findViewById(R.id.total_review_progress);
        mTotalReviewLayout = mRootView.findViewById(R.id.total_review_layout);
        mTotalReview0Count = (TextView) mRootView.findViewById(R.id.total_review0_count);
        mTotalReview12Count = (TextView) mRootView.findViewById(R.id.total_review12_count);
        mTotalReview3Count = (TextView) mRootView.findViewById(R.id.total_review3_count);
        mTotalReview45Count = (TextView) mRootView.findViewById(R.id.total_review45_count);

        // Must run after all fields are bound, because it calls showTopic(), which uses the
        // header, scroll and progress views.
        updateNightMode();

        return mRootView;
    }

    /**
     * Reads the night mode preference on each call and recolors the root, the loading overlay and
     * the topic name. It then re-renders the whole topic, so calling it after the preference
     * changes redraws the content as well.
     */
    public void updateNightMode() {
        boolean isNight = new Prefs().isNightMode();
        if (mRootView != null) {
            // The root and the loading overlay get the same background, so the overlay blends with
            // the page in both modes.
            mRootView.findViewById(R.id.root).setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
            mRootView.findViewById(R.id.progress_layout).setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
        }
        if (mTopicName != null) {
            mTopicName.setTextColor(TheApp.getColorResId(isNight ? R.color.textColor_white : R.color.colorPrimary));
        }

        // With no topic set yet, showTopic() only adjusts headers and the review button
        // visibility.
        showTopic();
    }

    public void show(Topic topic, ReviewType reviewType, boolean withHeader) {
        show(topic, reviewType, -1, withHeader);
    }

    /**
     * Stores the topic and mode, then renders. The annotator store is reset first so notes loaded
     * for a previous topic do not carry over; showTopic() later asks for the instance keyed by the
     * new topic id.
     */
    public void show(Topic topic, ReviewType reviewType, int singleTopicAssignmentId, boolean withHeader) {
        mTopic = topic;
        AnnotatorStore.reset();

        mReviewType = reviewType;
        mSingleTopicAssignmentId = singleTopicAssignmentId;
        mWithHeader = withHeader;

        showTopic();
    }

    /**
     * Returns -1 when no topic has been shown yet.
     */
    public int getTopicId() {
        return mTopic != null ? mTopic.getId(): -1;
    }

    public Topic getTopic() {
        return mTopic;
    }

    /**
     * Fills the assignment progress bar and counters, only in SINGLE_TOPIC_ASSIGNMENT mode with a
     * real assignment id that the current user still has. Otherwise the progress views keep
     * whatever they last showed.
     */
    private void updateProgress() {
        if (mReviewType == ReviewType.SINGLE_TOPIC_ASSIGNMENT) {
            if (mSingleTopicAssignmentId != -1) {
                User user = User.getCurrentUser();
                Assignment assignment = user.getAssignmentById(mSingleTopicAssignmentId);
                if (assignment != null) {
                    AssignmentProgressValue progress = assignment.progress();

                    mReviewProgress.setProgress(progress.total,
                            progress.score1_2,
                            progress.score3,
                            progress.score4_5
                    );

                    mTotalReviewLayout.setVisibility(View.VISIBLE);
                    // The first counter is the items not yet ready, e.g. total 10 and ready 7
                    // shows "3"; the other three show the score groups as given.
                    mTotalReview0Count.setText("" + (progress.total - progress.ready));
                    mTotalReview12Count.setText("" + progress.score1_2);
                    mTotalReview3Count.setText("" + progress.score3);
                    mTotalReview45Count.setText("" + progress.score4_5);
                }
            }
        }
    }

    /**
     * Prepares the headers and review button for the current mode, then renders the topic or
     * downloads it first. It also runs from updateNightMode() in onCreateView(), possibly before
     * show(), so every topic-dependent step is guarded by the null checks below.
     */
    private void showTopic() {
        // Single-assignment mode hides the normal header and retargets mScreenHeader to the
        // single-assignment header, so later calls such as updateMarks() work on that header.
        if (mReviewType == ReviewType.SINGLE_TOPIC_ASSIGNMENT) {
            mRootView.findViewById(R.id.screen_header).setVisibility(View.GONE);
            mScreenHeader = (ScreenHeader) mRootView.findViewById(R.id.screen_header_single);
            mRootView.findViewById(R.id.second_header).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.anti_second_header).setVisibility(View.GONE);
            updateProgress();
        } else {
            // The three mark colors are passed in the same 3, 2, 1 order in which updateMarks()
            // passes the mark counts to setProgress().
            mScreenHeader.setColors(
                    TheApp.getColorResId(R.color.mark_3),
                    TheApp.getColorResId(R.color.mark_2),
                    TheApp.getColorResId(R.color.mark_1)
            );
        }

        if (mScrollView != null) {
            // Each newly shown topic starts at the top of the scroll view.
            mScrollView.smoothScrollTo(0, 0);
        }

        if (mTopicHeader != null) {
            mTopicHeader.setVisibility(mWithHeader ? View.VISIBLE : View.GONE);
            if (mWithHeader) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof FCActivity) {
                   ((FCActivity)activity).setFeedbackButton(mTopicHeader.findViewById(R.id.feedback), new FeedbackInfo() {
                       @Override
                       protected void init() {
                           initFeedbackButton(getTopic());
                       }
                   });
                }
            }
        }

        if (layout_do_review != null) {
            // The review button row is shown only for NORMAL and SINGLE_TOPIC_ASSIGNMENT.
            layout_do_review.setVisibility(mReviewType == ReviewType.NONE || mReviewType == ReviewType.READ_ONLY ? View.GONE : View.VISIBLE);
        }

        if (mTopic != null && mPathParent != null)
        {
            if (mTopic.isDownloaded()) {
                updateContent();
            } else {
                // Before going to the network, the topic is looked up again by id in case a stored
                // copy with details already exists; mTopic is replaced by that copy.
                mTopic = Topic.findTopicById(mTopic.getId());
                if (!mTopic.isDownloaded()) {
                    // Shows the loading overlay for the download; updateContent() hides it.
                    mProgress.setVisibility(View.VISIBLE);
                    final ServerAPI.OnResponseListener callback = new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object someobj) {
                            if (isOk) {
                                updateContent();
                            } else {
                                // If the details cannot be loaded, the host activity is closed
                                // rather than showing an empty topic.
                                final Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        }
                    };
                    ServerAPI.getInstance().getTopicDetails(mTopic, callback);
                } else {
                    updateContent();
                }
            }

            if (TTS.isON()) {
                TheApp.getInstance().getAnalytics().trackTTSEvent(AnalyticsEvent.ReadToMeUsedEventType.topic);
            }

            // Obtains the annotator store keyed by this topic's id, after show() reset it;
            // updateContent() later queries the same instance for quotes without a concept.
            AnnotatorStore.getInstance(mTopic.getId());
        }
    }

    /**
     * Refreshes assignment progress on return, for example after answering questions in the
     * questions screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateProgress();
    }

    /**
     * Starts review for the shown topic. In single-assignment mode it opens the questions of that
     * assignment directly. Otherwise an unmarked topic (mark kind 0) makes the user pick a mark
     * first; a marked topic asks the server to create a task and opens its questions when an
     * Assignment comes back.
     */
    public void onDoReview(View v) {
        if (mTopic == null) {
            return;
        }
        if (mReviewType == ReviewType.SINGLE_TOPIC_ASSIGNMENT && mSingleTopicAssignmentId != -1) {
            QuestionsActivity.show((Activity)getContext(), mSingleTopicAssignmentId);
        } else {
            Mark cur_mark = TopicsMarksStore.getInstance().getMark(mTopic.getId());
            if (cur_mark.kind == 0) {
                // topic is not marked yet: ask the user to mark it first
                mScrollView.smoothScrollTo(0, 0);
                showHideMarkMenu(true);
                return;
            }

            // The button stays disabled while the request is pending, so repeated taps cannot send
            // several create requests. It is re-enabled when the response arrives, whether or not
            // it succeeded.
            btn_do_review.setEnabled(false);
            ServerAPI.OnResponseListener complete_listener = new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    // Only an Assignment result opens the questions; a failure or any other result
                    // just re-enables the button.
                    if (isOk && someobj != null && someobj instanceof Assignment) {
                        Assignment created = (Assignment) someobj;
                        QuestionsActivity.show(getActivity(), created.getId());
                    }
                    btn_do_review.setEnabled(true);
                }
            };

            ServerAPI.getInstance().createSSSTask(mTopic, complete_listener);
        }
    }

    /**
     * Sets the review button label from the mode and the current mark. Single-assignment mode also
     * restyles the button blue with white text; otherwise the label asks to mark first when the
     * mark kind is 0. Runs after every mark change so the label follows the store.
     */
    private void updateButtonDoReview() {
        if (mTopic != null) {
            if (mReviewType == ReviewType.SINGLE_TOPIC_ASSIGNMENT && mSingleTopicAssignmentId != -1) {
                btn_do_review.setText(R.string.do_topic_questions);
                btn_do_review.setBackgroundResource(R.drawable.blue_button_background);
                btn_do_review.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            } else {
                final Mark cur_mark = TopicsMarksStore.getInstance().getMark(mTopic.getId());
                if (cur_mark.kind == 0) {
                    btn_do_review.setText(R.string.mark_to_review);
                } else {
                    btn_do_review.setText(R.string.do_review_questions);
                }
            }
        }
    }

    private String updatePath()
    {
        Activity activity = getActivity();
        if (activity == null)
            return "";

        int product_id = mTopic.getProductId();
        String cur_path = "";
        // A product id of 0 or less means there is no product prefix, and the breadcrumb starts
        // with the topic path.
        if (product_id > 0) {
            Product cur_product = ProductStore.getInstance().getProductById(product_id);
            if (cur_product != null) {
                cur_path = cur_product.getNameAsStringHtml();
            }
        }
        String for_tts = "";
        String path_html = "";
        if (!TextUtils.isEmpty(cur_path)) {
            // The product becomes the first link; its target is just the product name.
            path_html += "<a style=\"text-decoration: none\" href='external://" + cur_path + "'>" + cur_path + "</a> <b>&gt;</b> ";
            cur_path += ">";
        }

        String[] path = mTopic.getPathSeparatedAsStringHtml();
        if (path.length > 0) {
            // The first segment is only added to cur_path here; it becomes a link text at i = 1 in
            // the loop below.
            cur_path += path[0] + ">";
        }

        // At step i, cur_path is extended with path[i] before the link is written, so the link
        // labelled path[i-1] targets the path through path[i].
        for (int i = 1; i < path.length; ++i)
        {
            cur_path += path[i];
            path_html += "<a style=\"text-decoration: none\" href='external://" + cur_path + "'>" + path[i - 1] + "</a>";

            if (i < path.length) {
                // The speech text collects the plain text of each segment after the first, markup
                // removed, e.g. segments A, B, C give "B. C. ".
                for_tts += Html.fromHtml(path[i]).toString() + ". ";
                path_html += " <b>&gt;</b> ";
                cur_path += ">";
            }
        }

        mPathParent.setHtml(path_html);
        mPathParent.updateView();

        // A tapped link's target goes back to the host. MainActivity navigates its product list to
        // it. TopicViewActivity returns it as the "topic_path" extra with result code 22 and
        // finishes.
        QuestionWebView.OnWebViewActionListener callback = new QuestionWebView.OnWebViewActionListener() {
            @Override
            public void OnExternalHref(String href) {
                if (href != null && href.length() > 0) {
                    final Activity activity = getActivity();
                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity)getActivity()).toProductList(href);
                    } else
                    if (activity != null && activity instanceof TopicViewActivity) {
                        Intent intent = new Intent();
                        intent.putExtra("topic_path", href);
                        activity.setResult(22, intent);
                        activity.finish();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        };
        mPathParent.setOnWebViewActionListener(callback);
        return for_tts;
    }

    private void addToBranch() {
        TheApp.getInstance().addTopicToBranch(getActivity(), mTopic);
    }

    /**
     * Renders the downloaded topic: breadcrumb, name, mark, then one row per concept and an
     * attachment grid per concept block, and finally records the topic through addToBranch(). It
     * returns early when the fragment has no activity, since it can be called from a network
     * callback after the fragment is detached.
     */
    private void updateContent() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        String for_tts = updatePath();
        if (TTS.isON()) {
            // Any speech still running from a previous topic is stopped before the breadcrumb,
            // name and concept texts are spoken in page order.
            TTS.getInstance().stop();
            TTS.getInstance().speak(for_tts);
        }

        if (mTopic != null && mTopic.getName() != null)
        {
            mTopicName.setText(mTopic.getName());
            if (TTS.isON()) {
                TTS.getInstance().speak(mTopic.getName() + ". ");
            }

            Mark cur_mark = TopicsMarksStore.getInstance().getMark(mTopic.getId());
            updateButtonDoReview();

            // One-hot mark array indexed by mark kind; e.g. kind 2 gives {0, 0, 1, 0}.
            // updateMarks() reads it to draw the pointer image and the header progress.
            int marks[] = new int[4];
            marks[cur_mark.kind] = 1;
            updateMarks(marks);
        }

        // Tapping the mark pointer toggles the mark menu, based on whether the marks layout is
        // visible right now.
        mTopicMark.setOnClickListener(
                new ImageView.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showHideMarkMenu(mMarksLayout.getVisibility() != View.VISIBLE);
                    }
                }
        );


        // Clears rows from an earlier render so that re-rendering, for example after a night mode
        // change, does not duplicate content.
        mContentParent.removeAllViews();
        LinearLayout.LayoutParams lp_border = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) TheApp.getDisplayDensity());
        lp_border.height = (int) TheApp.getDisplayDensity();
        LinearLayout.LayoutParams lp_image = new LinearLayout.LayoutParams(0, Attachment.ATTACHMENT_THUMB_HEIGHT);
        lp_image.weight = 1f;

        ArrayList<ConceptBlock> concept_blocks = mTopic.getConceptBlocks();
        if (concept_blocks != null)
        {
            // Notes not tied to any concept get their own first row, an empty web view plus an
            // indicator keyed with concept id -1, so they stay reachable.
            if (AnnotatorStore.getInstance(mTopic.getId()).isNoConceptQuotesExists()) {
                // empty row holding the indicator for notes not bound to any concept
                LinearLayout note_layout = new LinearLayout(getContext());
                note_layout.setOrientation(LinearLayout.HORIZONTAL);

                NoteIndicator note = new NoteIndicator(getActivity(), mTopic.getId(), -1);
                QuestionWebView webview = new QuestionWebView(getActivity());
                webview.setTextParams(TheApp.getColorResId(R.color.topic_text_color), false);
                webview.setFont("Merriweather-Light");
                webview.setZeroPadding();
                webview.setHtml("");
                webview.updateView();

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                webview.setLayoutParams(lp);

                note.setWebView(webview);
                note.setOnNoteClickedListener(this);

                note_layout.addView(webview);
                note_layout.addView(note);
                mContentParent.addView(note_layout);
            }

            for (int i = 0; i < concept_blocks.size(); ++i) {
                ArrayList<Concept> concepts = concept_blocks.get(i).getConcepts();
                // Each concept becomes a horizontal row: a web view with weight 1 takes the free
                // width, and its note indicator sits to the right. The indicator is linked to the
                // web view and reports clicks back to this fragment.
                for (final Concept concept : concepts) {
                    LinearLayout note_layout = new LinearLayout(getContext());
                    note_layout.setOrientation(LinearLayout.HORIZONTAL);

                    final NoteIndicator note = new NoteIndicator(getActivity(), mTopic.getId(), concept.getTagId());
                    QuestionWebView webview = new QuestionWebView(getActivity());
                    webview.setTextParams(TheApp.getColorResId(R.color.topic_text_color), false);
                    webview.setFont("Merriweather-Light");
                    webview.setZeroPadding();
                    // The web view shows the original HTML body, while speech uses getBody().
                    webview.setHtml(concept.getBodyOrig());
                    if (TTS.isON()) {
                        TTS.getInstance().speak(concept.getBody());
                    }
                    webview.updateView();

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.weight = 1;
                    webview.setLayoutParams(lp);

                    note.setWebView(webview);
                    note.setOnNoteClickedListener(this);

                    note_layout.addView(webview);
                    note_layout.addView(note);
                    mContentParent.addView(note_layout);
                }

                // A block's attachments follow all of its concept rows, in a single waterfall grid
                // with vertical padding.
                ArrayList<Attachment> attachments = concept_blocks.get(i).getAttachments();
                if (attachments.size() > 0) {
                    final WaterFallLayout attachment_layout = new WaterFallLayout(getActivity());
                    int vert_padding = (int) TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.border_margin);
                    attachment_layout.setPadding(0, vert_padding, 0, vert_padding);
                    addAttachments(attachment_layout, attachments);

                    mContentParent.addView(attachment_layout);
                }
            }
        }

        // The loading overlay is hidden two seconds after rendering, not right away, giving the
        // web views time to draw before the page is uncovered.
        TheApp.getInstance().runOnUiThreadDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                    }
                }, 2 * 1000);

        addToBranch();
    }

    /**
     * Fills the waterfall layout with the attachments and opens the image viewer, with caption and
     * citation, for the tapped index. The layout is cleared first so repeated calls do not stack
     * items. A null list leaves the layout empty and without a click listener.
     */
    private void addAttachments(final WaterFallLayout layout, final ArrayList<Attachment> attachments) {
        layout.clear();
        if (attachments != null) {
            for (Attachment att : attachments) {
                layout.addAttachment(att);
            }
            layout.setOnItemClickListener(new WaterFallLayout.OnItemClickListener() {
                @Override
                public void OnItemClick(int index) {
                    ImageViewActivity.show(getActivity(), attachments.get(index).getBitmapFile(),
                        attachments.get(index).getCaption(),
                        attachments.get(index).getCitation()
                    );
                }
            });
            // Layout preparation runs inside a runnable handed to the UI thread, and the width is
            // read only when it runs.
            TheApp.getInstance().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            layout.prepare(layout.getWidth());
                        }
                    }
            );
        }
    }

    @Override
    public void OnQuoteClicked(int conceptsId, Collection<Quote> all_quotes, int quotes_size) {
        if (all_quotes == null || all_quotes.size() == 0) {
            CreateNoteActivity.show(getActivity(), mTopic.getId(), conceptsId, 0, false);
        } else {
            QuoteListActivity.show(getActivity(), mTopic.getId(), conceptsId, quotes_size);
        }
    }

    @Override
    public void OnCitationClicked(final ArrayList<NoteIndicator.CitationGroup> citations)
    {
        TheApp.getInstance().getAnalytics().trackCitationView();

        // Any earlier popup is removed so only one is shown at a time.
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility(View.VISIBLE);

        View dialog_citations = getActivity().getLayoutInflater().inflate(R.layout.dialog_citations, null);
        dialog_placeholder.addView(dialog_citations);

        final LinearLayout dialog_citations_panel = (LinearLayout)(dialog_citations).findViewById(R.id.dialog_citations_panel);

        // Tapping the popup itself also closes it.
        dialog_citations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCustomDialog();
            }
        });
        dialog_citations.setVisibility(View.VISIBLE);

        if(new Prefs().isNightMode())
        {
            dialog_citations_panel.setBackgroundResource(R.drawable.shadow_background_night);
        }
        // Sorts by link in descending string order, with a null link treated as "", so groups
        // without a link come last, e.g. links "b", null, "a" order as "b", "a", null. The list
        // passed in is sorted in place.
        Collections.sort(citations, new Comparator<NoteIndicator.CitationGroup>() {
            @Override
            public int compare(NoteIndicator.CitationGroup c1, NoteIndicator.CitationGroup c2) {
                String l1 = c1.getlink() != null ? c1.getlink() : "";
                String l2 = c2.getlink() != null ? c2.getlink() : "";
                return l2.compareTo(l1);
            }
        });
        for (final NoteIndicator.CitationGroup c : citations) {
            FontBoldTextView dialog_citations_title = new FontBoldTextView(getContext());
            FontTextView dialog_citations_msg  = new FontTextView(getContext());
            dialog_citations_panel.addView(dialog_citations_title);
            dialog_citations_panel.addView(dialog_citations_msg);

            dialog_citations_title.setText(c.getTitle());
            dialog_citations_msg.setText(c.getMsg());
            final String link = c.getlink();
            final Boolean wkstatus = c.getWkHealthLibraryStatus();
            // Only a non-empty link gets link coloring and a click handler.
            if (link != null && link.length() > 0) {
                dialog_citations_msg.setTextColor(TheApp.getColorResId(R.color.textColor_link));
                dialog_citations_msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wkstatus) {
                            TheApp.getInstance().getAnalytics().trackWkCitationClickEvent();
                        }
                        else
                        {
                            TheApp.getInstance().getAnalytics().trackNonWkCitationClickEvent();
                        }
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        getContext().startActivity(browserIntent);
                    }
                });
            }
            // In night mode, these colors are applied after the link color, so a linked message is
            // also drawn gray on the night background.
            if(new Prefs().isNightMode())
            {
                dialog_citations_title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                dialog_citations_msg.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            }
        }
    }

    @Override
    public void OnResourcesClicked(int conceptTagId) {
        ConceptResourceActivity.show(getActivity(), conceptTagId);
    }

    /**
     * Clears and hides the placeholder; used by both tap handlers and onBackPressed().
     */
    private void removeCustomDialog() {
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility(View.GONE);
    }

    /**
     * For the host to call on back: returns true when it closed an open popup and the back press
     * is used up, and false when the host should handle back itself.
     */
    public boolean onBackPressed() {
        if (dialog_placeholder != null && dialog_placeholder.getVisibility() == View.VISIBLE) {
            removeCustomDialog();
            return true;
        }

        return false;
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Speech started by updateContent() is stopped when the fragment is paused.
        TTS.getInstance().stop();
    }

    public void hideSeparator() {
        mRootView.findViewById(R.id.separator).setVisibility(View.GONE);
    }

    /**
     * Shows or hides the mark menu and the vertical line next to it. Showing also initialises the
     * menu items and wires their click handlers inside a runnable passed to the UI thread, and the
     * handlers are set again each time the menu opens.
     */
    private void showHideMarkMenu(boolean isShow) {
        final View vertical_line = mRootView.findViewById(R.id.vertical_line);
        if (isShow) {
            TopicsMarksStore.animationMarkMenuShow(mMarksLayout);
            vertical_line.setVisibility(View.VISIBLE);
            TheApp.getInstance().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        final View marks_root = mRootView.findViewById(R.id.marks_layout);
                        TopicsMarksStore.initMenu(
                                (TextView)marks_root.findViewById(R.id.mark_urgent_text),
                                (TextView)marks_root.findViewById(R.id.mark_current_text),
                                (TextView)marks_root.findViewById(R.id.mark_past_text),
                                (TextView)marks_root.findViewById(R.id.mark_unmark_text),
                                (ImageView)mRootView.findViewById(R.id.mark_urgent),
                                (ImageView)mRootView.findViewById(R.id.mark_current),
                                (ImageView)mRootView.findViewById(R.id.mark_past),
                                (ImageView)mRootView.findViewById(R.id.mark_unmark)
                        );
                        final View mark_urgent_layout = mRootView.findViewById(R.id.mark_urgent_layout);
                        final View mark_current_layout = mRootView.findViewById(R.id.mark_current_layout);
                        final View mark_past_layout = mRootView.findViewById(R.id.mark_past_layout);
                        final View mark_unmark_layout = mRootView.findViewById(R.id.mark_unmark_layout);
                        final View indicator_cancel = mRootView.findViewById(R.id.indicator_cancel);
                        TopicsMarksStore.checkMenuWidth(mark_urgent_layout, mark_current_layout, mark_past_layout, mark_unmark_layout);

                        mark_urgent_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Items post mark kinds urgent = 1, current = 2, past = 3 and
                                // unmark = 0. After posting, each reads the mark back from the
                                // store, so the pointer, header and review button show what the
                                // store holds, then hides the menu.
                                TopicsMarksStore.getInstance().postMark(mTopic, 1);
                                final Mark cur_mark = TopicsMarksStore.getInstance().getMark(mTopic.getId());
                                int marks[] = new int[4];
                                marks[cur_mark.kind] = 1;
                                updateMarks(marks);
                                updateButtonDoReview();
                                TopicsMarksStore.animationMarkMenuHide(mMarksLayout);
                                vertical_line.setVisibility(View.INVISIBLE);
                            }
                        });
                        mark_current_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TopicsMarksStore.getInstance().postMark(mTopic, 2);
                                final Mark cur_mark = TopicsMarksStore.getInstance().getMark(mTopic.getId());
                                int marks[] = new int[4];
                                marks[cur_mark.kind] = 1;
                                updateMarks(marks);
                                updateButtonDoReview();
                                TopicsMarksStore.animationMarkMenuHide(mMarksLayout);
                                vertical_line.setVisibility(View.INVISIBLE);
                            }
                        });
                        mark_past_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TopicsMarksStore.getInstance().postMark(mTopic, 3);
                                final Mark cur_mark = TopicsMarksStore.getInstance().getMark(mTopic.getId());
                                int marks[] = new int[4];
                                marks[cur_mark.kind] = 1;
                                updateMarks(marks);
                                updateButtonDoReview();
                                TopicsMarksStore.animationMarkMenuHide(mMarksLayout);
                                vertical_line.setVisibility(View.INVISIBLE);
                            }
                        });
                        mark_unmark_layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TopicsMarksStore.getInstance().postMark(mTopic, 0);
                                final Mark cur_mark = TopicsMarksStore.getInstance().getMark(mTopic.getId());
                                int marks[] = new int[4];
                                marks[cur_mark.kind] = 1;
                                updateMarks(marks);
                                updateButtonDoReview();
                                TopicsMarksStore.animationMarkMenuHide(mMarksLayout);
                                vertical_line.setVisibility(View.INVISIBLE);
                            }
                        });
                        // Cancel only hides the menu and leaves the mark unchanged.
                        indicator_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TopicsMarksStore.animationMarkMenuHide(mMarksLayout);
                                vertical_line.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
        } else {
            TopicsMarksStore.animationMarkMenuHide(mMarksLayout);
            vertical_line.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies a one-hot mark array to the pointer image and, outside single-assignment mode, to
     * the header progress and colors. The pointer is disabled in READ_ONLY mode, so the mark menu
     * cannot be opened there.
     */
    private void updateMarks(int[] marks) {
        final boolean isEditable = mReviewType != ReviewType.READ_ONLY;
        mTopicMark.setImageBitmap(TopicsMarksStore.getMarkImage(marks, isEditable));
        mTopicMark.setEnabled(isEditable);

        if (mReviewType != ReviewType.SINGLE_TOPIC_ASSIGNMENT) {
            // Counts are passed in 3, 2, 1 order to match the mark color order set in showTopic();
            // e.g. kind 1 gives setProgress(0, 0, 1).
            mScreenHeader.setProgress(marks[3], marks[2], marks[1]);
        }

        if (mReviewType != ReviewType.SINGLE_TOPIC_ASSIGNMENT) {
            // The header's first color is then copied to the topic header. On API 21 and above it
            // also goes to the navigation and status bars, and to the toolbar when the host is
            // TopicViewActivity, so the whole screen shows the mark color.
            mTopicHeader.setBackgroundColor(mScreenHeader.getFirstColor());
            if (Build.VERSION.SDK_INT >= 21) {
                getActivity().getWindow().setNavigationBarColor(mScreenHeader.getFirstColor());
                getActivity().getWindow().setStatusBarColor(mScreenHeader.getFirstColor());
            }

            final Activity activity = getActivity();
            if (activity != null && activity instanceof TopicViewActivity) {
                TopicViewActivity topicViewActivity = (TopicViewActivity) activity;
                View toolbar_layout = topicViewActivity.findViewById(R.id.toolbar_layout);
                if (toolbar_layout != null) {
                    toolbar_layout.setBackgroundColor(mScreenHeader.getFirstColor());
                }
            }
        }
    }
}
