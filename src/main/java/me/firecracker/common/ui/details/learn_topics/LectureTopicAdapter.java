package me.firecracker.common.ui.details.learn_topics;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.lecture.OnTopicAddToDoListener;
import me.firecracker.common.ui.topic_search.TopicSearchAdapter;

public class LectureTopicAdapter extends TopicSearchAdapter {

    public LectureTopicAdapter() {
        super(null, null, false);
    }

    @Override
    public void show(Topic[] tags) {
        // The list is created once and then only grows, so repeated calls append rather than
        // replace. count tracks its size.
        if (mItems == null) {
            mItems = new ArrayList<>();
            count = 0;
        }
        // Null or empty input leaves the current items as they are.
        if ( tags == null || tags.length == 0 ) return;

        for (Topic t : tags) {
            mItems.add(new Item(t));
            count++;
        }
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.row_lecture_topic;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View rowView = super.getView( position, convertView, parent);
        // The row's tag must be a ViewHolder, or this cast fails.
        final ViewHolder holder = (ViewHolder) rowView.getTag();

        // Don't show user's progress for lecture topics
        holder.progress.setVisibility( View.GONE);
        holder.separator.setVisibility( View.GONE);

        final Topic topic = mItems.get( position ).topic;

        // Button to mark the topic or to add/remove it
        TextView add_topic_button = (TextView) holder.root.findViewById(R.id.add_topic_button);

        // Mark kind 0 means the topic has no mark.
        final boolean marked = topic.getMark().kind != 0;
        // The label has three cases: not marked, marked and reported as addable by the listener,
        // and otherwise.
        if ( !marked ) { // If topic has no mark, then show marking button inside a widget
            add_topic_button.setTextColor( TheApp.getColorResId( R.color.textColor_link));
            add_topic_button.setText(R.string.mark_topic);
        } else if (mOnTopicAddToDoListener != null && mOnTopicAddToDoListener.canBeAdded(topic)) {
            add_topic_button.setTextColor(TheApp.getColorResId(R.color.textColor_link));
            add_topic_button.setText(R.string.add_to_do);
        } else {
            add_topic_button.setTextColor( TheApp.getColorResId( R.color.rateRed));
            add_topic_button.setText(R.string.remove);
        }

        // marked is fixed when the row is bound, but canBeAdded is checked again on click, so the
        // action can differ from the label until the row is redrawn.
        add_topic_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !marked  ) {
                    onMarkClicked(holder.marks_layout, holder.vertical_line, holder.mark_urgent_layout, holder.mark_current_layout, holder.mark_past_layout, holder.mark_unmark_layout);
                } else if (mOnTopicAddToDoListener != null && mOnTopicAddToDoListener.canBeAdded(topic)) {
                    // Add and remove are blocked while the adapter is disabled, but marking is
                    // not.
                    if (mOnTopicAddToDoListener != null && mIsEnabled)
                        mOnTopicAddToDoListener.onAddTopic(topic);
                } else {
                    if (mOnTopicAddToDoListener != null && mIsEnabled)
                        mOnTopicAddToDoListener.onRemoveTopic(topic);
                }
            }
        });

        return rowView;
    }

    private OnTopicAddToDoListener mOnTopicAddToDoListener;
    public void setOnTopicAddToDoListener( OnTopicAddToDoListener listener){
        mOnTopicAddToDoListener = listener;
    }
}
