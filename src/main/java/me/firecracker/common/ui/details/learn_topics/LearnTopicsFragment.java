/*
 * Lists the topics whose ids the Firebase storage gives as this week's, or shows an empty panel
 * when none of them resolve to known topics. onCreateView registers a storage listener, wires the
 * browse and search buttons, and then calls updateUI. updateUI builds a new adapter on every call
 * and finishes by applying the night-mode colours from Prefs. The buttons pass navigation to the
 * host activity through INavigationActivity, and tapping a topic opens it in TopicViewActivity.
 */
package me.firecracker.common.ui.details.learn_topics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.IFirebaseStorage;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.ADetailsFragment;
import me.firecracker.common.ui.main.INavigationActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;
import me.firecracker.common.ui.topic_search.TopicSearchAdapter;

/**
 * Shows the topics marked this week
 */
public class LearnTopicsFragment extends ADetailsFragment {

    private ListView mTopicList;
    private View mEmptyPanel;
    /**
     * A null topic is ignored; otherwise the topic opens by id with the NORMAL review type.
     */
    private TopicSearchAdapter.OnTopicItemClickListener mOnTopicItemClickListener = new TopicSearchAdapter.OnTopicItemClickListener() {
        @Override
        public void onTopicItemClick( Topic topic, String textFilter) {
            if (topic != null) {
                TopicViewActivity.show(getActivity(), topic.getId(), TopicViewFragment.ReviewType.NORMAL);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_learn_topics_details, container, false);

        mTopicList = (ListView) rootView.findViewById(R.id.topic_list);
        mEmptyPanel = rootView.findViewById(R.id.empty_panel);

        // When the storage reports new weekly topics, the list is rebuilt from the current ids.
        TheApp.getInstance().getFirebaseStorage().setOnWeeklyTopicsUpdatedListener( new IFirebaseStorage.OnWeeklyTopicsUpdatedListener() {
            @Override
            public void OnWeeklyTopicsUpdated() {
                updateUI();
            }
        });

        rootView.findViewById(R.id.browse_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must implement INavigationActivity or this cast throws; the
                // null check covers clicks that arrive after the fragment has been detached.
                INavigationActivity activity = (INavigationActivity) getActivity();
                if (activity != null)
                    activity.toProductList("");
            }
        });

        rootView.findViewById(R.id.search_topics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                INavigationActivity activity = (INavigationActivity) getActivity();
                if (activity != null)
                    activity.toSearch();
            }
        });

        // Fills the list right away from whatever weekly ids the storage already holds, without
        // waiting for the listener.
        updateUI();
        return rootView;
    }

    @Override
    protected void updateUI() {
        ArrayList<Topic> topics = new ArrayList<>();
        // A new adapter is built on every refresh and set only when there are topics, so the list
        // view keeps its old adapter while hidden.
        TopicSearchAdapter adapter = new TopicSearchAdapter( null, null, false);

        ArrayList<Integer> topic_ids = TheApp.getInstance().getFirebaseStorage().getWeeklyTopics();
        for(Integer id : topic_ids){
            // Ids with no matching topic are skipped, so a week whose ids all fail to resolve
            // shows the empty panel.
            Topic topic = Topic.findTopicById( id );
            if ( topic != null ) {
                topics.add( topic );
            }
        }

        if ( topics.size() == 0 ) {
            mTopicList.setVisibility(View.GONE);
            mEmptyPanel.setVisibility(View.VISIBLE);
        } else {
            mTopicList.setVisibility(View.VISIBLE);
            mEmptyPanel.setVisibility(View.GONE);

            adapter.show( topics.toArray( new Topic[ topics.size() ]));
            adapter.setOnTagItemClickListener(mTopicList, mOnTopicItemClickListener);

            mTopicList.setAdapter( adapter);
        }

        // Colours are reapplied after each refresh because updateNightMode sets them directly on
        // views in rootView.
        updateNightMode( new Prefs().isNightMode());
    }

    public void updateNightMode( boolean isNight ) {
        // With one flag, the background and the text colours follow the same night setting.
        updateNightMode( isNight, isNight);
    }
    /**
     * isNight chooses only the background colour and isFakeNight chooses only the two text
     * colours, so callers can switch to light text on a day background.
     */
    public void updateNightMode( boolean isNight, boolean isFakeNight ) {

        // Updating the color of BG
        rootView.findViewById(R.id.white_panel).setBackgroundColor( TheApp.getColorResId( isNight ? R.color.night_bg : R.color.bg_white));

        // Updating the text colors
        TextView tv = (TextView) rootView.findViewById(R.id.topic_marked_this_week);
        tv.setTextColor( TheApp.getColorResId( isFakeNight ? R.color.textColor_white : R.color.colorPrimary));

        tv = (TextView) rootView.findViewById(R.id.empty_panel_text);
        tv.setTextColor( TheApp.getColorResId( isFakeNight ? R.color.textColor_white : R.color.textColor_dark));
    }

}
