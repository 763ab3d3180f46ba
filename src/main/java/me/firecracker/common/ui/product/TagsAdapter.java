/*
 * Supplies list rows for section titles, product tags and topics. Each row shows a four-part
 * review bar, a small round case chart and, for markable rows, a pop-up menu for setting a mark.
 * getView inflates row_tag once per recycled view and caches its children in a ViewHolder stored
 * as the view's tag. On every bind it sets visibilities from the item's content first and then
 * from its ItemMode. Menu choices go through postMark to TopicsMarksStore and then call
 * notifyDataSetChanged, so the rows rebind. Row taps and progress updates reach the caller only
 * after setOnTagItemClickListener has installed the internal StaticListView listener and stored
 * the callback.
 */
package me.firecracker.common.ui.product;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import me.firecracker.common.Model.product.ProductTag;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.refresh.CasesProgressValue;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.ui.StaticListView;

public class TagsAdapter extends BaseAdapter {
    /**
     * Holds the children found once when a row is inflated; it is kept as the row view's tag so
     * recycled rows skip the lookups.
     */
    private static class ViewHolder {
        View root;
        View vertical_placeholder;
        TextView name;
        QuadrupleProgressBar progress;
        ProductRoundProgressBarSmall progressCV;
        ImageView mark_pointer;
        View marks_layout;
        View mark_urgent_layout, mark_current_layout, mark_past_layout, mark_unmark_layout;
        ImageView mark_urgent, mark_current, mark_past, mark_unmark;
        View indicator_cancel;
        View indicator_pointer;
        View indicator_lines;
        View vertical_line;
    }

    /**
     * Each constructor sets exactly one of name, tag and topic. getView checks them in that order,
     * so name takes precedence if several are set later through the public fields.
     */
    public static class Item {
        public Item(Spanned name, ItemMode item_mode) {
            this.name = name;
            this.item_mode = item_mode;
        }

        public Item(ProductTag tag, ItemMode item_mode) {
            this.tag = tag;
            this.item_mode = item_mode;
        }

        public Item(Topic topic, ItemMode item_mode) {
            this.topic = topic;
            this.item_mode = item_mode;
        }

        protected ItemMode item_mode;

        public Spanned name;
        public ProductTag tag;
        public Topic topic;
    }

    /**
     * Title hides both progress bars and the mark pointer. ItemUnmarkable shows progress without
     * the mark pointer. ItemMarkable adds the pointer and its mark menu.
     */
    public enum ItemMode {
        Title,
        ItemUnmarkable,
        ItemMarkable
    }

    /**
     * This tag is passed back as the parent in onTagItemClick and as the argument of every
     * updateProgress call, whichever row triggered it.
     */
    private ProductTag mCurrentTag;
    private Item[] mItems;
    /**
     * A tag row shows the vertical placeholder only when its level equals this value.
     */
    private int mStartingLevel;

    public TagsAdapter(Item[] items, int starting_level, final ProductTag current_tag) {
        mItems = items;
        mStartingLevel = starting_level;
        mCurrentTag = current_tag;
    }

    @Override
    public int getCount() {
        // A null item array yields an empty list.
        return mItems == null ? 0 : mItems.length;
    }

    public ProductTag getCurrentTag() {
        return mCurrentTag;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    /**
     * The Spanned text is compared with equals against topic names first, then tag names. Title
     * rows never match, and no match returns 0, the same result as a match on the first row.
     */
    public int findItemIndexByText(Spanned text) {
        for (int i = 0; i < mItems.length; i++) {
            Item item = mItems[i];
            if (item.topic != null && item.topic.getName().equals(text) ||
                    item.tag != null && item.tag.getName().equals(text)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View rowView;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        // Rows inflated here always carry their holder as the tag, so only views without one are
        // re-inflated.
        if (convertView != null && convertView.getTag() != null) {//To reuse the convertView.
            // reuse convertView
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        } else {
            // get new view
            holder = new ViewHolder();
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tag, parent, false);
            holder.root = rowView;
            rowView.setTag(holder);
            holder.vertical_placeholder = holder.root.findViewById(R.id.vertical_placeholder);
            holder.indicator_pointer = holder.root.findViewById(R.id.indicator_pointer);
            holder.indicator_lines = holder.root.findViewById(R.id.indicator_lines);
            holder.name = (TextView) holder.root.findViewById(R.id.name);
            holder.progress = (QuadrupleProgressBar) holder.root.findViewById(R.id.tag_progress);
            holder.progressCV = (ProductRoundProgressBarSmall) holder.root.findViewById(R.id.progress_cv);
            holder.mark_pointer = (ImageView) holder.root.findViewById(R.id.mark_pointer);

            holder.marks_layout = holder.root.findViewById(R.id.marks_layout);
            holder.mark_urgent_layout = holder.root.findViewById(R.id.mark_urgent_layout);
            holder.mark_current_layout = holder.root.findViewById(R.id.mark_current_layout);
            holder.mark_past_layout = holder.root.findViewById(R.id.mark_past_layout);
            holder.mark_unmark_layout = holder.root.findViewById(R.id.mark_unmark_layout);
            holder.mark_urgent = (ImageView) holder.root.findViewById(R.id.mark_urgent);
            holder.mark_current = (ImageView) holder.root.findViewById(R.id.mark_current);
            holder.mark_past = (ImageView) holder.root.findViewById(R.id.mark_past);
            holder.mark_unmark = (ImageView) holder.root.findViewById(R.id.mark_unmark);

            holder.indicator_cancel = holder.root.findViewById(R.id.indicator_cancel);

            holder.vertical_line = holder.root.findViewById(R.id.vertical_line);
        }

        // Four counters indexed by mark kind. A tag fills them itself; a topic increments the slot
        // of its single mark, so kind 2 gives [0,0,1,0], and kinds outside 0..3 are ignored. The
        // counts later choose the mark pointer image.
        int[] marks = new int[4];
        if (mItems[position].tag != null) {
            mItems[position].tag.getMarks(marks);
            // The urgent option is hidden for tags and shown for topics; a reused row needs this
            // reset on every bind.
            holder.mark_urgent_layout.setVisibility(View.GONE);
        } else if (mItems[position].topic != null) {
            holder.mark_urgent_layout.setVisibility(View.VISIBLE);
            Mark mark = TopicsMarksStore.getInstance().getMark(mItems[position].topic.getId());
            if (mark.kind >= 0 && mark.kind < marks.length)
                marks[mark.kind]++;
        }

        // Because rows are recycled, each branch sets the visibility of every view whose state can
        // differ between row types.
        if (mItems[position].name != null) { // title
            holder.vertical_placeholder.setVisibility(View.GONE);
            holder.name.setText(mItems[position].name);
            holder.progress.setVisibility(View.GONE);
            holder.progressCV.setVisibility(View.GONE);
        } else if (mItems[position].tag != null) { // list of subtags
            if (mItems[position].tag.getLevel() != mStartingLevel)
                holder.vertical_placeholder.setVisibility(View.GONE);
            else
                holder.vertical_placeholder.setVisibility(View.VISIBLE);
            holder.indicator_pointer.setVisibility(View.VISIBLE);
            holder.indicator_lines.setVisibility(View.GONE);

            holder.progress.setVisibility(View.VISIBLE);
            // The bar receives the total of all four review counts plus counts 1 to 3; reviews
            // [2,1,3,4] give setProgress(10, 1, 3, 4).
            int[] reviews = new int[4];

            mItems[position].tag.getReviews(reviews);
            int p0 = reviews[0];
            int p1 = reviews[1];
            int p2 = reviews[2];
            int p3 = reviews[3];
            holder.progress.setProgress(p0 + p1 + p2 + p3,
                    reviews[1],
                    reviews[2],
                    reviews[3]);
            // progressCV
            holder.progressCV.setVisibility(View.VISIBLE);

            // The case counts go to the round chart in its unanswered, incorrect, correct order.
            CasesProgressValue cv = new CasesProgressValue();
            mItems[position].tag.getCVs(cv);
            holder.progressCV.setProgress(cv.unanswered, cv.incorrect, cv.correct);
            holder.name.setText(mItems[position].tag.getName());
        } else if (mItems[position].topic != null) { // topic
            holder.vertical_placeholder.setVisibility(View.GONE);
            holder.indicator_pointer.setVisibility(View.GONE);
            holder.indicator_lines.setVisibility(View.VISIBLE);

            holder.progress.setVisibility(View.VISIBLE);
            int[] reviews = new int[4];
            mItems[position].topic.getReviews(reviews);
            int p0 = reviews[0];
            int p1 = reviews[1];
            int p2 = reviews[2];
            int p3 = reviews[3];
            holder.progress.setProgress(p0 + p1 + p2 + p3,
                    reviews[1],
                    reviews[2],
                    reviews[3]);
            // progressCV
            holder.progressCV.setVisibility(View.VISIBLE);
            CasesProgressValue cv = new CasesProgressValue();
            mItems[position].topic.getCVs(cv);
            holder.progressCV.setProgress(cv.unanswered, cv.incorrect, cv.correct);
            holder.name.setText(mItems[position].topic.getName());
        }

        // The night-mode preference is read on every bind, so a mode change shows up on the next
        // refresh.
        int nameColor = TheApp.getColorResId(new Prefs().isNightMode() ? R.color.textColor_white : R.color.textColor_dark);
        holder.name.setTextColor(nameColor);

        // The mode is applied after the content, so a Title row hides the bars even if the content
        // branch above made them visible.
        if (mItems[position].item_mode == ItemMode.Title) {
            holder.mark_pointer.setVisibility(View.GONE);
            holder.indicator_pointer.setVisibility(View.GONE);
            holder.indicator_lines.setVisibility(View.GONE);
            holder.vertical_line.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
            holder.progressCV.setVisibility(View.GONE);
        } else if (mItems[position].item_mode == ItemMode.ItemUnmarkable) {
            holder.mark_pointer.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the line's space in the layout while it is hidden.
            holder.vertical_line.setVisibility(View.INVISIBLE);
        } else {
            holder.vertical_line.setVisibility(View.INVISIBLE);
            holder.mark_pointer.setVisibility(View.VISIBLE);
            holder.mark_pointer.setImageBitmap(TopicsMarksStore.getMarkImage(marks));
            // The four label TextViews are found inside the marks layout on each bind and handed
            // to TopicsMarksStore together with the holder's icons.
            final View marks_root = holder.root.findViewById(R.id.marks_layout);
            TopicsMarksStore.initMenu((TextView) marks_root.findViewById(R.id.mark_urgent_text),
                    (TextView) marks_root.findViewById(R.id.mark_current_text),
                    (TextView) marks_root.findViewById(R.id.mark_past_text),
                    (TextView) marks_root.findViewById(R.id.mark_unmark_text),
                    holder.mark_urgent, holder.mark_current, holder.mark_past, holder.mark_unmark);

            // Listeners are replaced on every bind, so a recycled row always acts on its current
            // position and item.
            final ViewHolder holder1 = holder;
            holder.mark_pointer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pointer toggles the menu: hide it with an animation if it is showing,
                    // otherwise make it visible before the width check and the show animation run.
                    if (holder1.marks_layout.getVisibility() == View.VISIBLE) {
                        TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                        holder1.vertical_line.setVisibility(View.INVISIBLE);
                    } else {
                        holder1.marks_layout.setVisibility(View.VISIBLE);
                        holder1.vertical_line.setVisibility(View.VISIBLE);
                        TheApp.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TopicsMarksStore.checkMenuWidth(holder1.mark_urgent_layout,
                                        holder1.mark_current_layout,
                                        holder1.mark_past_layout,
                                        holder1.mark_unmark_layout);
                            }
                        });
                        TopicsMarksStore.animationMarkMenuShow(holder1.marks_layout);
                    }
                }
            });
            // Menu kinds: urgent 1, current 2, past 3, unmark 0, the same indices as the marks
            // counters. Each choice posts the mark, hides the menu and the line, and reports
            // progress for mCurrentTag.
            holder.mark_urgent_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mItems[position], 1);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                    if (mOnTagItemClickListener != null)
                        mOnTagItemClickListener.updateProgress(mCurrentTag);
                }
            });
            holder.mark_current_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mItems[position], 2);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                    if (mOnTagItemClickListener != null)
                        mOnTagItemClickListener.updateProgress(mCurrentTag);
                }
            });
            holder.mark_past_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mItems[position], 3);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                    if (mOnTagItemClickListener != null)
                        mOnTagItemClickListener.updateProgress(mCurrentTag);
                }
            });
            holder.mark_unmark_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postMark(mItems[position], 0);
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                    if (mOnTagItemClickListener != null)
                        mOnTagItemClickListener.updateProgress(mCurrentTag);
                }
            });
            // Cancel only hides the menu, yet it still asks the listener to refresh progress.
            holder.indicator_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TopicsMarksStore.animationMarkMenuHide(holder1.marks_layout);
                    holder1.vertical_line.setVisibility(View.INVISIBLE);
                    if (mOnTagItemClickListener != null)
                        mOnTagItemClickListener.updateProgress(mCurrentTag);
                }
            });
        }
        return rowView;
    }

    /**
     * The analytics event is logged on every call. Only tag or topic items post a mark and trigger
     * notifyDataSetChanged, which rebinds rows so the pointer image reflects the new mark; a
     * name-only item just logs.
     */
    private void postMark(Item item, int kind) {
        TheApp.getInstance().getAnalytics().markChangedEvent(kind);
        if (item.tag != null) {
            ProductTag tag = item.tag;
            TopicsMarksStore.getInstance().postMark(tag, kind);
            notifyDataSetChanged();
        } else if (item.topic != null) {
            Topic topic = item.topic;
            TopicsMarksStore.getInstance().postMark(topic, kind);
            notifyDataSetChanged();
        }
    }

    /**
     * Taps are forwarded only when a callback is set, the position lies inside the array and the
     * row is not a Title. Any row without a tag goes to onTopicClick, which receives null when the
     * row holds only a name.
     */
    private StaticListView.OnStaticItemClickListener mOnItemClickListener = new StaticListView.OnStaticItemClickListener() {
        @Override
        public void onItemClick(View item_view, int position) {
            if (mOnTagItemClickListener != null &&
                    position >= 0 &&
                    mItems.length > position &&
                    mItems[position].item_mode != ItemMode.Title) {
                ProductTag tag = mItems[position].tag;
                if (tag != null)
                    mOnTagItemClickListener.onTagItemClick(mCurrentTag, tag);
                else {
                    Topic topic = mItems[position].topic;
                    mOnTagItemClickListener.onTopicClick(topic);
                }
            }
        }
    };
    private OnTagItemClickListener mOnTagItemClickListener;

    /**
     * Installs the internal click listener on the given list and stores the callback that also
     * receives every updateProgress call from the mark menu.
     */
    public void setOnTagItemClickListener(StaticListView listview, OnTagItemClickListener listener) {
        listview.setOnItemClickListener(mOnItemClickListener);
        mOnTagItemClickListener = listener;
    }

    public interface OnTagItemClickListener {
        void onTagItemClick(ProductTag parent, ProductTag tag);

        void onTopicClick(Topic topic);

        void updateProgress(ProductTag tag);
    }
}
