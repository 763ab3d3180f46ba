/*
 * Fills a lecture screen for one assignment: two title views, a course-and-week breadcrumb, a mark
 * icon that sums up the lecture's topics, and a list of those topics. The host calls show after
 * onCreateView has bound the views. show loads mLecture and mTopics, then runs updatePath,
 * updateMarks and updateList in that order. Topic taps open the topic viewer, and mark changes
 * recount the icon. Adding or removing a to-do goes through ServerAPI, with the list disabled
 * until the reply arrives. Breadcrumb taps either switch MainActivity to a product list or send
 * the href back to whoever started LectureDetailsActivity.
 */
package me.firecracker.common.ui.details.lecture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.Lecture;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.StaticListView;
import me.firecracker.common.ui.details.ADetailsFragment;
import me.firecracker.common.ui.details.learn_topics.LectureTopicAdapter;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;
import me.firecracker.common.ui.topic_search.TopicSearchAdapter;
import me.firecracker.common.utils.StoreUtils;

public class LectureDetailsFragment extends ADetailsFragment {

    private TextView mLectureTitle1;
    private TextView mLectureTitle2;
    private TextView mLectureSubtitle;
    private QuestionWebView mPathParent;
    private ImageView mLectureMarkPointer;
    private StaticListView mTopicList;
    /**
     * Holds the lecture's topics that Topic.findTopicById could resolve. updateMarks and
     * updateList both read it.
     */
    private ArrayList<Topic> mTopics = new ArrayList<>();
    private LectureTopicAdapter mAdapter;
    private Lecture mLecture;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_lecture_details, container, false);


        mLectureTitle1 = rootView.findViewById(R.id.lecture_title);
        mLectureTitle2 = rootView.findViewById(R.id.lecture_title2);
        mLectureSubtitle = rootView.findViewById(R.id.lecture_subtitle);
        mPathParent = rootView.findViewById(R.id.path_parent);
        mLectureMarkPointer = rootView.findViewById(R.id.lecture_mark_pointer);
        mTopicList = rootView.findViewById(R.id.topic_list);

        return rootView;
    }

    @Override
    public void show(final Assignment assignment){
        super.show(assignment);
        // A null title means onCreateView hasn't bound the views yet. The same call is posted to
        // the UI thread and retried later rather than touching null views.
        if(mLectureTitle1 == null){
            final ADetailsFragment self = this;
            TheApp.getInstance().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    self.show(assignment);
                }
            } );
            return;
        }

        // An assignment without a lecture has nothing to show, so the host activity is closed.
        mLecture = assignment.getLecture();
        if(mLecture == null){
            getActivity().finish();
            return;
        }

        mLectureTitle1.setText(mLecture.getName());
        mLectureTitle2.setText(mLecture.getName());

        updatePath();

        // Ids that don't resolve to a known Topic are skipped, so the list can be shorter than the
        // id set.
        Set<Integer> topic_ids = mLecture.getTopicIds();
        for(Integer id: topic_ids){
            Topic topic = Topic.findTopicById(id);
            if(topic != null){
                mTopics.add(topic);
            }
        }

        updateMarks();
        updateList();
        updateNightMode(new Prefs().isNightMode());
    }

    @Override
    protected void updateUI() {

    }

    /**
     * Counts topics per mark kind into four buckets and turns the counts into the pointer image.
     * For example, kinds 0, 0 and 2 give {2,0,1,0}. A kind outside 0..3 is left out of the counts.
     */
    private void updateMarks(){
        int[] marks = new int[4];
        if(mTopics != null) {
            TopicsMarksStore store = TopicsMarksStore.getInstance();
            for (Topic topic : mTopics) {
                Mark mark = store.getMark(topic.getId());
                if (mark.kind >= 0 && mark.kind < marks.length)
                    ++marks[mark.kind];
            }
        }

        mLectureMarkPointer.setImageBitmap(TopicsMarksStore.getMarkImage(marks, false));
    }


    private void updatePath(){
        String path_html = "<a style=\"text-decoration: none\" href='external://"+mLecture.getCource()+"'>"+mLecture.getCource()+"</a>"+" <b>&gt;</b> ";
        path_html += "<a style=\"text-decoration: none\" href='external://"+mLecture.getCource()+"'>"+mLecture.getWeek()+"</a>";

        mPathParent.setHtml(path_html);
        mPathParent.updateView();
        mPathParent.setOnWebViewActionListener(new QuestionWebView.OnWebViewActionListener() {
            @Override
            public void OnExternalHref(String href) {
                // An empty or null href is ignored. Otherwise the action depends on which activity
                // hosts this fragment, and any other host does nothing.
                if(href != null && href.length() > 0) {
                    Activity activity = LectureDetailsFragment.this.getActivity();
                    if(activity != null && activity instanceof MainActivity) {
                        ((MainActivity) LectureDetailsFragment.this.getActivity()).toProductList(href);
                    }else if(activity != null && activity instanceof LectureDetailsActivity){
                        // Inside LectureDetailsActivity, the href goes back under "topic_path"
                        // with result code 22, and the activity closes so the caller can act on
                        // it.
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
        });

        // The subtitle repeats the course name shown in the breadcrumb.
        mLectureSubtitle.setText(mLecture.getCource());
    }

    /**
     * A new adapter is made on every call. When there are no topics, the list is neither filled
     * nor made visible, so it keeps whatever visibility the layout gave it.
     */
    private void updateList(){
        mAdapter = new LectureTopicAdapter();

        if(mTopics.size() > 0) {
            mTopicList.setVisibility(View.VISIBLE);

            mAdapter.show(mTopics.toArray(new Topic[mTopics.size()]));
            mAdapter.setOnTagItemClickListener( mTopicList, mOnTopicItemClickListener);
            mAdapter.setOnTopicMarksChangedListener(mOnTopicMarksChangedListener);
            mAdapter.setOnTopicAddToDoListener(mOnTopicAddToDoListener);

            mTopicList.setAdapter(mAdapter);
        }
    }

    public void updateNightMode(boolean isNight){
    }

    /**
     * Blocks both the list and the adapter while a to-do request is in flight. It relies on
     * updateList having created mAdapter.
     */
    private void showProgress(boolean show){
        mTopicList.setEnabled( !show);
        mAdapter.setEnabled( !show);
    }

    /**
     * Opens the topic in NORMAL review mode. A null topic does nothing.
     */
    private TopicSearchAdapter.OnTopicItemClickListener mOnTopicItemClickListener = new TopicSearchAdapter.OnTopicItemClickListener() {
        @Override
        public void onTopicItemClick( final Topic topic, String path){
            if(topic != null) {
                TopicViewActivity.show(getActivity(), topic.getId(), TopicViewFragment.ReviewType.NORMAL);
            }
        }
    };

    /**
     * A mark edited in the adapter changes the lecture's mix of marks, so the pointer image is
     * recounted.
     */
    private TopicSearchAdapter.OnTopicMarksChangedListener mOnTopicMarksChangedListener = new TopicSearchAdapter.OnTopicMarksChangedListener() {
        @Override
        public void OnTopicMarksChanged(Topic topic) {
            updateMarks();
        }
    };

    /**
     * Adding creates a refresh task for this one topic within the current assignment. Removing
     * deletes the task the user already has for that topic. Either way the list is disabled until
     * ServerAPI replies and is then redrawn, whether or not the reply succeeded.
     */
    private OnTopicAddToDoListener mOnTopicAddToDoListener = new OnTopicAddToDoListener() {
        @Override
        public void onAddTopic(Topic topic) {
            showProgress(true);
            ServerAPI.getInstance().createRefreshTask(mAssignment.getId(), StoreUtils.makeSet(topic.getId()), new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    showProgress(false);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onRemoveTopic(Topic topic) {

            showProgress(true);
            // Looks up the user's existing task for this topic and assignment, and passes it to
            // deleteAssignment.
            ServerAPI.getInstance().deleteAssignment( User.getCurrentUser().getTaskForTopic(topic, mAssignment.getId()), new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    showProgress(false);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public boolean canBeAdded(Topic topic) {
            // A topic can be added only while the current user has no task for it in this
            // assignment.
            return User.getCurrentUser().getTaskForTopic(topic, mAssignment.getId()) == null;
        }
    };
}
