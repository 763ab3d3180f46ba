/*
 * Backs a list view of quotes, showing each quote's date, highlighted title and HTML body, plus an
 * edit button that hands the quote to a listener. update replaces the whole list and re-sorts it
 * so that quotes tagged with the selected concept come first. getView recycles row views through a
 * ViewHolder stored in each view's tag. Row colors depend on whether a quote carries the selected
 * concept and on the night-mode preference, which is read again for every row.
 */
package me.firecracker.common.Network.annotator;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.HtmlUtils;

import org.json.JSONException;

public class QuoteListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Quote> mQuotes;

    private int mTopicId;
    private int mConceptId;
    private Comparator<Quote> mComparator;
    private OnEditQuoteListener mOnEditQuoteListener;

    public interface OnEditQuoteListener {
        public void OnEditQuote(Quote quote);
    }

    /**
     * Sorting the still-empty list changes nothing; the same call also assigns mComparator, which
     * update reuses on every refresh.
     */
    public QuoteListAdapter(Context context, int topic_id, int conceptId, OnEditQuoteListener onEditQuoteListener) {
        mContext = context;
        mQuotes = new ArrayList<>();

        mTopicId = topic_id;
        mConceptId = conceptId;
        mOnEditQuoteListener = onEditQuoteListener;
        Collections.sort(mQuotes, mComparator = new Comparator<Quote>() {
            @Override
            public int compare(Quote lhs, Quote rhs) {
                try {
                    boolean lcon = lhs.getConcepts().contains(mConceptId);
                    boolean rcon = rhs.getConcepts().contains(mConceptId);

                    if (lcon && !rcon)
                        return -1;
                    else if (!lcon && rcon)
                        return 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });
    }

    /**
     * Copies the incoming quotes into the adapter's own list, so later adds or removes on the
     * caller's collection don't reach it; a null collection simply empties the list.
     */
    public void update (Collection<Quote> quotes) {
        mQuotes.clear();
        if (quotes != null)
            mQuotes.addAll(quotes);
        Collections.sort(mQuotes, mComparator);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mQuotes == null ? 0 : mQuotes.size();
    }

    @Override
    public Object getItem(int position) {
        return mQuotes.get(position);
    }

    /**
     * Row ids are positions, so an id changes whenever update re-sorts the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder = null;
        View view = null;

        // Reuses a recycled row only if it carries a ViewHolder tag; otherwise inflates row_quote
        // and caches its child views in a new holder.
        if (convertView == null || null == convertView.getTag()) {
            LayoutInflater li = LayoutInflater.from(mContext);
            view = li.inflate(R.layout.row_quote, parent, false);

            holder = new ViewHolder();
            holder.root = view;

            view.setTag(holder);

            holder.date = (TextView) holder.root.findViewById(R.id.date);
            holder.title = (TextView) holder.root.findViewById(R.id.title);
            holder.text = (WebView)holder.root.findViewById(R.id.text);
            holder.edit_note = (TextView)holder.root.findViewById(R.id.edit_note);
        } else {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        Quote quote = (Quote) getItem(position);

        holder.date.setText(quote.getDateString());

        holder.text.getSettings().setJavaScriptEnabled(true);
        // Row width in density-independent units minus two half margins. For example, a 1080 px
        // screen at density 3 gives 0.95*1080/3 = 342, and a 24 px margin leaves 342 - 48 = 294,
        // truncated to an int.
        int need_width = (int) (0.95f * TheApp.getCurrentDisplayWidth() / TheApp.getDisplayDensity()
                - mContext.getResources().getDimension(R.dimen.border_margin_half) * 2);
        // The body was already sized to 200 by getTextHtml and is sized again here to need_width;
        // with a null base URL the HTML is loaded as plain data.
        holder.text.loadDataWithBaseURL(null, HtmlUtils.fixVideoFrame(HtmlUtils.imgToWidth(quote.getTextHtml(), need_width), need_width), "text/html", "utf-8", null);

        // Looks the quote up again at click time by the captured position. If the list has shrunk
        // since the row was bound, the index error is caught and the click does nothing.
        holder.edit_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mOnEditQuoteListener != null) {
                        mOnEditQuoteListener.OnEditQuote(mQuotes.get(position));
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });

        boolean isSelectedConcept = false;
        try {
            isSelectedConcept = quote.getConcepts().contains(mConceptId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both branches paint a background span over the whole quote text: the selected concept
        // gets blue with white text, and other quotes get gray with dark text.
        if (isSelectedConcept) {
            String s = quote.getQuote();
            Spannable spannable = new SpannableStringBuilder(s);
            spannable.setSpan( new BackgroundColorSpan(TheApp.getColorResId(R.color.annotator_blue_color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(spannable);
            holder.title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        } else {
            String s = quote.getQuote();
            Spannable spannable = new SpannableStringBuilder(s);
            spannable.setSpan( new BackgroundColorSpan(TheApp.getColorResId(R.color.annotator_gray_color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(spannable);
            holder.title.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
        }

        //NightMode
        Prefs pref = new Prefs();
        // Runs after the concept colors, so it overrides them: in night mode the title is always
        // white, whatever its highlight.
        if (pref.isNightMode()) {
            holder.date.setTextColor(TheApp.getColorResId(R.color.textColor_gray));
            holder.title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        }

        return view;
    }

    /**
     * Holds a row's child views so a reused row can skip findViewById.
     */
    private static class ViewHolder {
        public View root;

        public TextView date;
        public TextView title;
        public WebView text;
        public TextView edit_note;
    }
}
