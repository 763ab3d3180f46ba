/*
 * Shows the "coverage" tab of an assignment, which lists the distinct topics its questions touch,
 * sorted by topic path. Marks are hidden in this list, and a tap opens the topic read-only. The
 * three constructors all run init, which inflates the layout and sizes the list. updateUI then
 * rebuilds the adapter from the assignment's question info.
 */
package me.firecracker.common.ui.details.questions;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.ITab;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;
import me.firecracker.common.ui.topic_search.TopicSearchAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class CoverageView extends LinearLayout implements ITab {
    private ListView mTopicList;


    public CoverageView(Context context) {
        super(context);
        init();
    }

    public CoverageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoverageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * A zero height with weight 1 lets the list take the height left over after the other views in
     * its LinearLayout parent.
     */
    private void init(){
        inflate(getContext(), R.layout.fragment_coverage, this);

        mTopicList = (ListView)findViewById(R.id.topic_list);
        LayoutParams lp = new LayoutParams( LayoutParams.MATCH_PARENT, 0 );
        lp.weight = 1;
        mTopicList.setLayoutParams(lp);
    }

    @Override
    public void updateUI(Activity activity, Assignment assignment) {

        // Each question entry gives a topic_id. An entry without a readable topic_id is logged and
        // skipped. The HashSet merges repeats, so five questions on two topics yield two ids.
        JSONArray questionInfo = assignment.getQuestionsInfo();
        HashSet<Integer> topic_ids = new HashSet<Integer>();
        for(int i=0;i<questionInfo.length();++i) {
            try {
                int topic_id = questionInfo.getJSONObject(i).getInt("topic_id");
                topic_ids.add(topic_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ArrayList<Topic> topics = new ArrayList<>();
        Integer[] ids = topic_ids.toArray(new Integer[topic_ids.size()]);
        // Ids that don't resolve to a Topic are dropped.
        for(int i=0;i<ids.length;++i){
            int topic_id = ids[i];
            Topic topic = Topic.findTopicById(topic_id);
            if(topic != null){
                topics.add(topic);
            }
        }

        // HashSet order isn't stable, so the topics are sorted by path to give a fixed order on
        // screen.
        Collections.sort(topics, new Comparator<Topic>() {
            @Override
            public int compare(Topic t1, Topic t2) {
                return t1.getPath().compareTo(t2.getPath());
            }
        });


        // Each updateUI builds a new adapter and replaces the previous one.
        final TopicSearchAdapter adapter = new TopicSearchAdapter(null, null, false);
        adapter.setMarkEnable(false);
        adapter.show(topics.toArray(new Topic[topics.size()]));
        mTopicList.setAdapter(adapter);
        adapter.setOnTagItemClickListener( mTopicList, mOnTopicItemClickListener);
    }


    /**
     * The title turns white only when isFakeNight is set.
     */
    @Override
    public void updateNightMode(boolean isNight, boolean isFakeNight) {
        ((TextView)findViewById(R.id.title)).setTextColor(TheApp.getColorResId(!isFakeNight ? R.color.textcolor_title : R.color.textColor_white));
    }

    private TopicSearchAdapter.OnTopicItemClickListener mOnTopicItemClickListener = new TopicSearchAdapter.OnTopicItemClickListener() {
        @Override
        public void onTopicItemClick( final Topic topic, String path){
            if(topic != null) {
                // The view's context is cast to Activity, so this view must be inflated with an
                // Activity context.
                TopicViewActivity.show((Activity) getContext(), topic.getId(), TopicViewFragment.ReviewType.READ_ONLY );
            }
        }
    };

}
