/*
 * Draws a vertical strip of note icons for one concept of a topic and turns taps on it into
 * listener callbacks. init stores the topic and concept ids, builds four shared background
 * drawables and registers the view with that topic's AnnotatorStore. onAnnotatorDataChanged then
 * pulls citations and quotes from the store, groups citations by title and invalidates. onMeasure
 * caches every icon centre, and both onDraw and onTouchEvent rely on those values: with citations
 * the strip shows citation, resources and quote icons, without them only resources and quote,
 * moved up one slot.
 */
package me.firecracker.common.ui.annotator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import me.firecracker.common.Network.annotator.AnnotatorStore;
import me.firecracker.common.Network.annotator.Citation;
import me.firecracker.common.Network.annotator.IAnnotatorDataListener;
import me.firecracker.common.Network.annotator.Quote;
import me.firecracker.common.Network.annotator.Range;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.utils.ImageUtils;

public class NoteIndicator extends AppCompatTextView implements IAnnotatorDataListener {

    /**
     * Static and shared by all instances, so each drawable is created once, by whichever
     * instance's init runs first.
     */
    private static Drawable mCitationBg = null;
    private static Drawable mQuoteBg = null;
    private static Drawable mResourcesBg = null;
    /**
     * Held weakly so this view does not keep the web view alive; once it is collected
     * showSelection does nothing.
     */
    private WeakReference<QuestionWebView> mWebView;
    private static Drawable mSeparatorBg = null;
    private ArrayList<CitationGroup> mCitations;
    private int mTopicId, mConceptsId, mMyQuotesSize;
    int separator_width, border, iconWidth, iconWidth_2, centerX, centerCitationY, centerQuoteY, centerResourcesY, centerSeparator0Y, centerSeparator1Y;
    private Collection<Quote> mAllQuotes;
    /**
     * Weak reference: the caller must keep its own strong reference to the listener, or taps stop
     * being reported without any error.
     */
    private WeakReference<OnNoteClickedListener> mOnNoteClickedListener;


    public NoteIndicator(Context context, int topic_id, int concepts_id) {
        super(context);
        init(topic_id, concepts_id);

    }

    /**
     * These constructors skip init, so the view gets no store data until init is called with its
     * ids, and onDraw falls back to plain text drawing while the shared drawables are still null.
     */
    public NoteIndicator(Context context) {
        super(context);
    }

    public NoteIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Sets the ids every store lookup uses, so it must run before data can arrive. On API 21 and
     * later each background is wrapped in a RippleDrawable built from a red and blue
     * pressed-colour selector; earlier versions use the plain drawable resource.
     */
    public void init(int topic_id, int concepts_id) {
        mTopicId = topic_id;
        mConceptsId = concepts_id;

        if (mCitationBg == null) {
            if (TheApp.isAPI21OrLater())
                mCitationBg = new RippleDrawable(ImageUtils.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.note_citation_bg), null);
            else
                mCitationBg = TheApp.getDrawableResId(R.drawable.note_citation_bg);
        }

        if (mQuoteBg == null) {
            if (TheApp.isAPI21OrLater())
                mQuoteBg = new RippleDrawable(ImageUtils.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.note_quote_bg), null);
            else
                mQuoteBg = TheApp.getDrawableResId(R.drawable.note_quote_bg);
        }

        if (mResourcesBg == null) {
            if (TheApp.isAPI21OrLater())
                mResourcesBg = new RippleDrawable(ImageUtils.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.note_resources_bg), null);
            else
                mResourcesBg = TheApp.getDrawableResId(R.drawable.note_resources_bg);
        }


        if (mSeparatorBg == null) {
            if (TheApp.isAPI21OrLater())
                mSeparatorBg = new RippleDrawable(ImageUtils.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.note_separator_bg), null);
            else
                mSeparatorBg = TheApp.getDrawableResId(R.drawable.note_separator_bg);
        }

        setClickable(true);
        AnnotatorStore.getInstance(mTopicId).setDataListener(this);
    }


    @Override
    public void onAnnotatorDataChanged() {
        ArrayList<Citation> all_citations = new ArrayList<>();
        mAllQuotes = new HashSet<>();

        ArrayList<Citation> citations = AnnotatorStore.getInstance(mTopicId).getCitations(mConceptsId);
        if (citations != null)
            all_citations.addAll(citations);

        ArrayList<Quote> quote = AnnotatorStore.getInstance(mTopicId).getQuotes(mConceptsId);
        // If the store has no quote list for the concept, the previous count is kept rather than
        // reset to zero.
        if (quote != null)
            mMyQuotesSize = quote.size();

        // The quotes later handed to the quote callback are all quotes of the topic, while
        // mMyQuotesSize counts only this concept's.
        mAllQuotes = AnnotatorStore.getInstance(mTopicId).getAllQuotes();

        mCitations = new ArrayList<>();

        // group citations sharing the same title
        for (Citation c : all_citations) {
            boolean isFound = false;
            for (CitationGroup cg : mCitations)
                if (cg.isSame(c)) {
                    cg.addCitation(c);
                    isFound = true;
                    break;
                }
            if (!isFound) {
                CitationGroup cg = new CitationGroup();
                cg.addCitation(c);
                mCitations.add(cg);
            }
        }
        // Requests a redraw so onDraw can switch between the three-icon and two-icon layouts.
        invalidate();
    }


    /**
     * Collects the ranges of every quote on this concept, skipping quotes that have none, and asks
     * the web view to highlight them all in one call.
     */
    private void showSelection() {
        if (mWebView != null && mWebView.get() != null) {
            ArrayList<Quote> quotes = AnnotatorStore.getInstance(mTopicId).getQuotes(mConceptsId);
            final ArrayList<Range> ranges = new ArrayList<>();
            for (Quote q : quotes) {
                ArrayList<Range> r = q.getRanges();
                if (r != null)
                    ranges.addAll(r);
            }
            mWebView.get().showSelection(ranges);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is a tenth of the smaller display side, halved on tablets. At 1080: width 108,
        // border 27, icon 54, half 27, height 3*54+4*27 = 270; centres are citation 54, separators
        // 90 and 180, resources 135 and quote 216, so the icons span 27-81, 108-162 and 189-243.
        int width = (int) (((float) TheApp.getDisplayMinWidth()) * 0.1f);
        if (TheApp.isTabletScreen(TheApp.getSavedContext()))
            width /= 2;

        separator_width = (int) getResources().getDimension(R.dimen.separator_width) / 2;
        border = (int) (width * 0.25f);
        iconWidth = width - 2 * border;
        iconWidth_2 = iconWidth / 2;
        int height = 3 * iconWidth + 4 * border;
        centerX = width / 2;
        centerCitationY = centerX;
        centerSeparator0Y = height / 3;
        centerResourcesY = height / 2;
        centerSeparator1Y = height * 2 / 3;
        centerQuoteY = height - centerX;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCitationBg != null && mQuoteBg != null && mResourcesBg != null && mSeparatorBg != null) {
            TextPaint textPaint = getPaint();
            // Night mode switches the label colour from white to the primary colour; text size is
            // 30% of the width, e.g. 32.4 px at width 108.
            boolean isNight = new Prefs().isNightMode();
            textPaint.setColor(TheApp.getColorResId(isNight ? R.color.colorPrimary : R.color.textColor_white));
            textPaint.setTextSize(((float) getWidth()) * 0.30f);
            textPaint.drawableState = getDrawableState();

            int left = centerX - iconWidth_2;
            int right = centerX + iconWidth_2;

            // With citations the three slots hold the citation icon labelled C, resources, and the
            // quote icon with this concept's count, with full-width separators at a third and two
            // thirds of the height.
            if (mCitations != null && mCitations.size() > 0) {
                if (mCitationBg != null) {
                    mCitationBg.setBounds(left, centerCitationY - iconWidth_2, right, centerCitationY + iconWidth_2);
                    mCitationBg.draw(canvas);
                    ImageUtils.drawTextCentred(canvas, "C", centerX, centerCitationY, textPaint);


                    mSeparatorBg.setBounds(0, centerSeparator0Y - separator_width, getWidth(), centerSeparator0Y + separator_width);
                    mSeparatorBg.draw(canvas);

                    mResourcesBg.setBounds(left, centerResourcesY - iconWidth_2, right, centerResourcesY + iconWidth_2);
                    mResourcesBg.draw(canvas);

                    mSeparatorBg.setBounds(0, centerSeparator1Y - separator_width, getWidth(), centerSeparator1Y + separator_width);
                    mSeparatorBg.draw(canvas);

                    mQuoteBg.setBounds(left, centerQuoteY - iconWidth_2, right, centerQuoteY + iconWidth_2);
                    mQuoteBg.draw(canvas);
                    ImageUtils.drawTextCentred(canvas, mMyQuotesSize + "", centerX, centerQuoteY, textPaint);
                }
            } else {
                // Without citations the resources icon moves into the citation slot and the quote
                // icon into the resources slot, with one separator between them, and the bottom
                // slot stays empty.
                mResourcesBg.setBounds(left, centerCitationY - iconWidth_2, right, centerCitationY + iconWidth_2);
                mResourcesBg.draw(canvas);

                mSeparatorBg.setBounds(0, centerSeparator0Y - separator_width, getWidth(), centerSeparator0Y + separator_width);
                mSeparatorBg.draw(canvas);

                mQuoteBg.setBounds(left, centerResourcesY - iconWidth_2, right, centerResourcesY + iconWidth_2);
                mQuoteBg.draw(canvas);
                ImageUtils.drawTextCentred(canvas, mMyQuotesSize + "", centerX, centerResourcesY, textPaint);
            }
        } else
            super.onDraw(canvas);
    }

    public void setWebView(QuestionWebView webView) {
        mWebView = new WeakReference<>(webView);
    }

    public interface OnNoteClickedListener {
        void OnCitationClicked(ArrayList<CitationGroup> c);

        void OnQuoteClicked(int concepts_id, Collection<Quote> quotes, int quotesCount);

        void OnResourcesClicked(int concepts_id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release (action value 1, MotionEvent.ACTION_UP) is dispatched, and only while
        // the listener is still reachable; the event is passed to the default handling in every
        // case.
        if (mOnNoteClickedListener != null && mOnNoteClickedListener.get() != null && event.getAction() == 1) {
            int y = (int) event.getY();
            // Hit testing uses only y, with each icon's lower edge as the boundary; at width 108,
            // y below 81 hits citations, below 162 resources, and anything lower the quote icon.
            if (mCitations != null && mCitations.size() > 0) {
                if (y < centerCitationY + iconWidth_2)
                    mOnNoteClickedListener.get().OnCitationClicked(mCitations);
                else if (y < centerResourcesY + iconWidth_2)
                    mOnNoteClickedListener.get().OnResourcesClicked(mConceptsId);
                else
                    mOnNoteClickedListener.get().OnQuoteClicked(mConceptsId, mAllQuotes, mMyQuotesSize);
            } else {
                // Matches the two-icon layout: y below 81 in the example hits resources, and
                // everything lower, including the empty bottom slot, hits quotes.
                if (y < centerCitationY + iconWidth_2)
                    mOnNoteClickedListener.get().OnResourcesClicked(mConceptsId);
                else
                    mOnNoteClickedListener.get().OnQuoteClicked(mConceptsId, mAllQuotes, mMyQuotesSize);
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnNoteClickedListener(OnNoteClickedListener l) {
        mOnNoteClickedListener = new WeakReference<>(l);
    }

    /**
     * Citations sharing one title, shown as a single entry; title, link and library status come
     * from the first citation, and each of those getters returns null for an empty group.
     */
    public class CitationGroup {
        private ArrayList<Citation> citations;

        private CitationGroup() {
            citations = new ArrayList<>();
        }

        private void addCitation(Citation citation) {
            citations.add(citation);
        }

        private boolean isSame(Citation citation) {
            // An empty group matches any citation, and titles are compared with equals, so
            // matching is case-sensitive.
            return citations.size() == 0 ? true : citations.get(0).getTitle().equals(citation.getTitle());
        }

        public String getTitle() {
            return citations.size() == 0 ? null : citations.get(0).getTitle();
        }

        public String getMsg() {
            // Joins the messages of all citations with single spaces, e.g. "a" and "b" give "a b";
            // an empty group gives an empty string.
            String result = "";
            for (Citation c : citations) {
                if (result.length() != 0)
                    result += " ";
                result += c.getMsg();
            }
            return result;
        }

        public String getlink() {
            return citations.size() == 0 ? null : citations.get(0).getLink();
        }

        public Boolean getWkHealthLibraryStatus() {
            return citations.size() == 0 ? null : citations.get(0).getwkhealthlibraryStatus();
        }
    }
}
