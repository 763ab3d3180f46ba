package me.firecracker.common.ui.topic_search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.ui.StaticListView;

/**
 * Lists topic search results in pages of mLimit, with a header row before each run of topics that
 * share a path. One extra footer row is shown while fewer topics are loaded than the server's
 * total.
 */
public class TopicSearchAdapter extends BaseAdapter {

    /**
     * Page size for each request. Changing it affects only later requests.
     */
    private int mLimit = 30;
    private int mProductId = -1;
    private int total;
    private String mSearchText;
    private boolean mIsAutoLoadmore = false;
    private boolean mIsLoadingMore = false;
    private boolean mIsMarksEnabled = true;
    protected boolean mIsEnabled = true;
    private OnTopicItemClickListener mOnTopicItemClickListener;
    private OnTopicMarksChangedListener mOnTopicMarksChangedListener;

    public static class Item {
        public Item(Topic topic) {
            this.topic = topic;
        }

        public Item(String path, String path_title) {
            this.path = path;
            this.path_title = path_title;
        }

        public Topic topic;
        private String path;
        private String path_title;
    }

    protected ArrayList<Item> mItems;

    private Runnable mOnBegin;
    private Runnable mOnFinish;
    /**
     * Counts topic rows only, not path headers. It is the offset for the next page and is compared
     * against total.
     */
    protected int count;

    public void setLimit(int mLimit) {
        this.mLimit = mLimit;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public void setMarkEnable(boolean isEnabled) {
        mIsMarksEnabled = isEnabled;
    }

    public TopicSearchAdapter(Runnable onBegin, Runnable onFinish, boolean isAutoLoadmore) {
        mOnBegin = onBegin;
        mOnFinish = onFinish;
        mIsAutoLoadmore = isAutoLoadmore;
    }

    public void search(String search_text) {
        search(search_text, -1);
    }

    /**
     * Starts a fresh list. A null search text sends no request but still runs onBegin and
     * onFinish, so callers see a complete begin/finish pair.
     */
    public void search(String search_text, int productId) {
        clear();
        mSearchText = search_text;
        mProductId = productId;
        if (mOnBegin != null)
            mOnBegin.run();
        if (search_text == null) {
            if (mOnFinish != null)
                mOnFinish.run();
        } else {
            ServerAPI.getInstance().topicSearch(mSearchText, mProductId, 0, mLimit, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    // onFinish runs even when the response is not a search result, so the caller's
                    // loading state always ends.
                    if (someobj != null && someobj instanceof ServerAPI.TopicSearchResult) {
                        show((ServerAPI.TopicSearchResult) someobj);
                    }
                    if (mOnFinish != null)
                        mOnFinish.run();
                }
            });
        }
    }

    /**
     * The offset is the number of topics loaded so far. For example, after two pages of 30 the
     * request asks for offset 60, limit 30.
     */
    private void loadMore() {
        if (mIsLoadingMore)
            return;
        mIsLoadingMore = true;
        if (mOnBegin != null)
            mOnBegin.run();
        ServerAPI.getInstance().topicSearch(mSearchText, mProductId, count, mLimit, new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                mIsLoadingMore = false;
                if (someobj != null && someobj instanceof ServerAPI.TopicSearchResult) {
                    show((ServerAPI.TopicSearchResult) someobj);
                }
                if (mOnFinish != null)
                    mOnFinish.run();
            }
        });
    }

    /**
     * Each topic's path must be non-null. cur_path starts as null on every call, so each page
     * begins with its own header, even when it continues the previous page's path.
     */
    public void show(Topic[] topics) {
        if (mItems == null) {
            mItems = new ArrayList<Item>();
            count = 0;
        }
        if (topics != null && topics.length != 0) {
            String cur_path = null;
            for (Topic t : topics) {
                if (!t.getPath().equals(cur_path)) {
                    cur_path = t.getPath();
                    // The header title drops the last ">" segment; for example, "A>B>C" gives
                    // "A>B". A path without ">" gives an empty title.
                    int pos = cur_path.lastIndexOf(">");
                    String path_title = "";
                    if (pos != -1) {
                        path_title = cur_path.substring(0, pos);
                    }
                    mItems.add(new Item(cur_path, path_title));
                }
                mItems.add(new Item(t));
                count++;
            }

        }
    }

    private void show(ServerAPI.TopicSearchResult search_result) {
        if (search_result != null) {

            show(search_result.topics);

            // total is replaced by each response, so the footer depends on the latest reply.
            total = search_result.total;
        }
    }


    private void clear() {
        mItems = new ArrayList<Item>();
        total = 0;
        count = 0;
    }

    @Override
    public int getCount() {
        // The extra position past mItems is the footer row that loads the next page.
        return mItems == null ? 0 : isNeedShowMore() ? mItems.size() + 1 : mItems.size();
    }

    public int getItemCount() {
        return count;
    }

    public int getTotal() {
        return total;
    }

    public boolean isNeedShowMore() {
        return getItemCount() < total;
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int getRowLayoutResId() {
        return R.layout.row_topic;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View rowView;
        final ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView != null && convertView.getTag() != null) {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
            // Recycled rows may come from the footer, which sets the link colour, so the normal
            // colour is restored first.
            holder.name.setTextColor(TheApp.getColorResId(R.color.textColor_dark));
        } else {
            rowView = LayoutInflater.from(parent.getContext()).inflate(getRowLayoutResId(), parent, false);
            holder = new ViewHolder();
            holder.root = rowView;
            rowView.setTag(holder);

            holder.separator = holder.root.findViewById(R.id.separator);
            holder.name = (TextView) holder.root.findViewById(R.id.name);
            holder.path = (TextView) holder.root.findViewById(R.id.path);
            holder.mark_pointer = (ImageView) holder.root.findViewById(R.id.mark_pointer);
            holder.marks_layout = holder.root.findViewById(R.id.marks_layout);
            holder.progress = (QuadrupleProgressBar) holder.root.findViewById(R.id.topic_progress);
            holder.topic_panel = holder.root.findViewById(R.id.topic_panel);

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

        if (new Prefs().isNightMode()) {
            holder.name.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.path.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        }

        if (new Prefs().isNightMode())
            holder.root.setBackgroundResource(R.color.night_bg);
        else
            holder.root.setBackgroundResource(android.R.color.white);

        // Footer row. In auto mode, binding it requests the next page; otherwise a tap does so
        // through the item click listener.
        if (position >= mItems.size()) {
            holder.mark_pointer.setVisibility(View.GONE);
            holder.topic_panel.setVisibility(View.VISIBLE);
            holder.path.setVisibility(View.GONE);
            holder.name.setTextColor(TheApp.getColorResId(R.color.textColor_link));
            holder.progress.setVisibility(View.GONE);
            if (mIsAutoLoadmore) {
                holder.name.setText(R.string.loading);
                TheApp.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadMore();
                    }
                });
            } else {
                holder.name.setText(R.string.load_more);
            }
        } else if (mItems.get(position).path != null) {
            holder.mark_pointer.setVisibility(View.GONE);
            holder.path.setText(mItems.get(position).path_title);
            holder.topic_panel.setVisibility(View.GONE);
            holder.path.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.GONE);

            if (new Prefs().isNightMode())
                holder.root.setBackgroundResource(R.color.topic_search_bg_night);
            else
                holder.root.setBackgroundResource(R.color.topic_search_bg);
        } else {
            holder.mark_pointer.setVisibility(View.VISIBLE);
            holder.topic_panel.setVisibility(View.VISIBLE);
            holder.path.setVisibility(View.GONE);

            int[] marks = new int[4];

            Mark mark = TopicsMarksStore.getInstance().getMark(mItems.get(position).topic.getId());
            // A kind outside 0..3 leaves all counters at zero, giving the image for no mark.
            if (mark.kind >= 0 && mark.kind < marks.length) {
                marks[mark.kind]++;
            }

            holder.name.setText(mItems.get(position).topic.getName());
            int[] reviews = new int[4];
            mItems.get(position).topic.getReviews(reviews);
            // The first argument is the sum of all four counts. For example, reviews {2,1,0,3}
            // give setProgress(6, 1, 0, 3).
            holder.progress.setProgress(reviews[0] + reviews[1] + reviews[2] + reviews[3], reviews[1], reviews[2], reviews[3]);
            holder.progress.setVisibility(View.VISIBLE);

            holder.vertical_line.setVisibility(View.INVISIBLE);
            holder.mark_pointer.setVisibility(View.VISIBLE);
            holder.mark_pointer.setImageBitmap(TopicsMarksStore.getMarkImage(marks, mIsMarksEnabled));
            holder.mark_pointer.setEnabled(mIsMarksEnabled);
            View marks_root = holder.root.findViewById(R.id.marks_layout);
            TopicsMarksStore.initMenu((TextView) marks_root.findViewById(R.id.mark_urgent_text),
                    (TextView) marks_root.findViewById(R.id.mark_current_text),
                    (TextView) marks_root.findViewById(R.id.mark_past_text),
                    (TextView) marks_root.findViewById(R.id.mark_unmark_text),
                    holder.mark_urgent, holder.mark_current, holder.mark_past, holder.mark_unmark, mIsMarksEnabled);

            // Listeners are replaced on every bind. That keeps the captured position matching the
            // row's current item, and they read mItems when clicked.
            holder.mark_pointer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsEnabled) {
                        onMarkClicked(holder.marks_layout, holder.vertical_line, holder.mark_urgent_layout, holder.mark_current_layout,
                                holder.mark_past_layout, holder.mark_unmark_layout);
                    }
                }
            });


            holder.mark_urgent_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each menu entry posts its own code (1, 2, 3, or 0 for unmark), then closes
                    // the menu.
                    postMark(mItems.get(position).topic, 1);
                    TopicsMarksStore.animationMarkMenuHide(holder.marks_layout);
                    holder.vertical_line.setVisibility(View.INVISIBLE);
                }
            });

            holder.mark_current_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    postMark(mItems.get(position).topic, 2);
                    TopicsMarksStore.animationMarkMenuHide(holder.marks_layout);
                    holder.vertical_line.setVisibility(View.INVISIBLE);
                }
            });

            holder.mark_past_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    postMark(mItems.get(position).topic, 3);
                    TopicsMarksStore.animationMarkMenuHide(holder.marks_layout);
                    holder.vertical_line.setVisibility(View.INVISIBLE);
                }
            });

            holder.mark_unmark_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    postMark(mItems.get(position).topic, 0);
                    TopicsMarksStore.animationMarkMenuHide(holder.marks_layout);
                    holder.vertical_line.setVisibility(View.INVISIBLE);
                }
            });

            holder.indicator_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TopicsMarksStore.animationMarkMenuHide(holder.marks_layout);
                    holder.vertical_line.setVisibility(View.INVISIBLE);
                }
            });
        }

        return rowView;
    }

    protected void onMarkClicked(View marks_layout, View vertical_line, final View mark_urgent_layout,
                                 final View mark_current_layout, final View mark_past_layout,
                                 final View mark_unmark_layout) {
        if (marks_layout.getVisibility() == View.VISIBLE) {
            TopicsMarksStore.animationMarkMenuHide(marks_layout);
            vertical_line.setVisibility(View.INVISIBLE);
        } else {
            // The menu is made visible before the entries are measured and the show animation
            // starts.
            marks_layout.setVisibility(View.VISIBLE);
            vertical_line.setVisibility(View.VISIBLE);
            TheApp.getInstance().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TopicsMarksStore.checkMenuWidth(mark_urgent_layout, mark_current_layout, mark_past_layout, mark_unmark_layout);
                }
            });
            TopicsMarksStore.animationMarkMenuShow(marks_layout);
        }
    }

    private void postMark(Topic topic, int mark) {
        TopicsMarksStore.getInstance().postMark(topic, mark);
        // Redrawing makes getView read the new mark from the store and rebuild the mark image.
        notifyDataSetChanged();

        // The store is updated even when the adapter is disabled. Only the listener call depends
        // on mIsEnabled.
        if (mOnTopicMarksChangedListener != null && mIsEnabled) {
            mOnTopicMarksChangedListener.OnTopicMarksChanged(topic);
        }
    }

    public static class ViewHolder {
        public View root;
        public TextView name;
        public TextView path;
        public ImageView mark_pointer;
        public View marks_layout;
        public QuadrupleProgressBar progress;

        public View separator;
        public View vertical_line;
        public View topic_panel;

        public View mark_urgent_layout;
        public View mark_current_layout;
        public View mark_past_layout;
        public View mark_unmark_layout;

        public View indicator_cancel;

        public ImageView mark_urgent;
        public ImageView mark_current;
        public ImageView mark_past;

        public ImageView mark_unmark;

        protected ViewHolder() {
        }
    }

    public interface OnTopicItemClickListener {
        void onTopicItemClick(Topic topic, String path);
    }

    public interface OnTopicMarksChangedListener {
        void OnTopicMarksChanged(Topic topic);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // A position past the items is the footer, and tapping it loads the next page in
            // either mode. A header tap passes its path with a null topic.
            if (mItems.size() <= position) {
                loadMore();
            } else if (mOnTopicItemClickListener != null && position >= 0 && mIsEnabled) {
                if (mItems.get(position).topic != null) {
                    mOnTopicItemClickListener.onTopicItemClick(mItems.get(position).topic, null);
                } else if (mItems.get(position).path != null) {
                    mOnTopicItemClickListener.onTopicItemClick(null, mItems.get(position).path);
                }
            }
        }
    };

    public void setOnTagItemClickListener(ListView listview, OnTopicItemClickListener listener) {
        listview.setOnItemClickListener(mOnItemClickListener);
        mOnTopicItemClickListener = listener;
    }

    public void setOnTagItemClickListener(StaticListView listview, final OnTopicItemClickListener listener) {
        listview.setOnItemClickListener(new StaticListView.OnStaticItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // StaticListView has no AdapterView, so null is passed as parent and the position
                // doubles as the id. The shared listener uses neither.
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(null, v, position, position);
            }
        });
        mOnTopicItemClickListener = listener;
    }

    public void setOnTopicMarksChangedListener(OnTopicMarksChangedListener mOnTopicMarksChangedListener) {
        this.mOnTopicMarksChangedListener = mOnTopicMarksChangedListener;
    }
}
