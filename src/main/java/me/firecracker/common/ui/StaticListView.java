package me.firecracker.common.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

/**
 * Non-scrolling list for use inside a ScrollView: a vertical LinearLayout that holds a view for
 * every row of its adapter. The rows are rebuilt whenever the adapter reports a change.
 */
public class StaticListView extends LinearLayout {

    private ListAdapter mAdapter;
    private OnStaticItemClickListener mOnItemClickListener;
    private ScrollView mScroll;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public StaticListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public StaticListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public StaticListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    /**
     * May be called before setAdapter; the listener is read when a row is clicked.
     */
    public void setOnItemClickListener(OnStaticItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * The ScrollView that holds this list, used by smoothScrollToPosition.
     */
    public void setScroll(ScrollView scroll) {
        mScroll = scroll;
    }

    /**
     * Scrolls the ScrollView set with setScroll so the row at position is at its top. Posted, so
     * it works right after setAdapter, once the rows are laid out.
     */
    public void smoothScrollToPosition(final int position) {
        if (mScroll == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                View row = getChildAt(position);
                if (row != null) {
                    mScroll.smoothScrollTo(0, getTop() + row.getTop());
                }
            }
        });
    }

    private void rebuild() {
        // Old rows are not passed back as convert views, since they may have another view type.
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final View row = mAdapter.getView(i, null, this);
            final int position = i;
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is disabled while a request runs; LinearLayout does not pass that
                    // on to its children, so clicks are dropped here.
                    if (isEnabled() && mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(row, position);
                    }
                }
            });
            addView(row);
        }
    }

    public interface OnStaticItemClickListener {
        void onItemClick(View item_view, int position);
    }
}
