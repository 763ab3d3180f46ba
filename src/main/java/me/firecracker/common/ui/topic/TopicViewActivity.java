package me.firecracker.common.ui.topic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import me.firecracker.common.Model.FeedbackInfo;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.R;
import me.firecracker.common.ui.FCActivity;

/**
 * Shows one topic in TopicViewFragment. The static show() overloads fill the extras that onCreate
 * reads; -1 means "not given" for every int extra.
 */
public class TopicViewActivity extends FCActivity {
    private TopicViewFragment mFragment;

    public static final String TOPIC_ID = "topic_id";
    public static final String SINGLE_TOPIC_ASSIGNMENT_ID = "single_topic_assignment";
    public static final String REVIEW_TYPE = "review_type";
    public static final String TOPIC_TAG_ID = "topic_tag_id";
    public static final int REQUEST_ID = 2300;
    public static final String TOPIC_PATH_KEY = "topic_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing topic id closes the screen at once, before any layout is set.
        int topic_id = intent.getIntExtra(TOPIC_ID, -1);
        int tag_id = intent.getIntExtra(TOPIC_TAG_ID, -1);

        if (topic_id == -1) {
            finish();
            return;
        }

        // No tag id passed, so it is derived from the topic id through ProductStore.
        if (tag_id == -1) {
            tag_id = ProductStore.getInstance().convertTopicIdToTagId(topic_id);
        }

        String reviewTypeStr = intent.getStringExtra(REVIEW_TYPE);
        TopicViewFragment.ReviewType reviewType = TopicViewFragment.ReviewType.NONE;
        // valueOf throws IllegalArgumentException for an unknown name. The show() methods always
        // write reviewType.name(), so any launcher must do the same.
        if (reviewTypeStr != null) {
            reviewType = TopicViewFragment.ReviewType.valueOf(reviewTypeStr);
        }

        // An id with no matching topic also closes the screen without showing anything.
        final Topic topic = Topic.findTopicById(topic_id);
        if (topic == null) {
            finish();
            return;
        }
        topic.setTagId(tag_id);

        // Only the single-assignment layout has a title view, so the text is set just in this
        // branch.
        if (reviewType == TopicViewFragment.ReviewType.SINGLE_TOPIC_ASSIGNMENT) {
            setContentView(R.layout.activity_single_topic_view);
            TextView topic_title = (TextView) findViewById(R.id.topic_title);
            topic_title.setText(getString(R.string.topic_refresh_title, topic.getName()));
        } else {
            setContentView(R.layout.activity_topic_view);
        }
        // One layout provides a toolbar and the other a plain back view, so a null toolbar selects
        // the back-button path.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        setFeedbackButton(findViewById(R.id.feedback), new FeedbackInfo() {
            @Override
            protected void init() {
                initFeedbackButton(mFragment.getTopic());
            }
        });
        // The fragment is declared in the layout, so this lookup works only after setContentView.
        mFragment = (TopicViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_topic_view);
        // The assignment id stays -1 when the launcher passed none.
        mFragment.show(topic, reviewType, intent.getIntExtra(SINGLE_TOPIC_ASSIGNMENT_ID, -1), false);
        mFragment.hideSeparator();
    }

    public static void show(Activity context, int topic_id, TopicViewFragment.ReviewType reviewType) {
        show(context, topic_id, -1, reviewType);
    }

    public static void show(Activity context, int topic_id, TopicViewFragment.ReviewType reviewType, int singleTopicAssignmentId) {
        show(context, topic_id, -1, reviewType, singleTopicAssignmentId);
    }

    public static void show(Activity context, int topic_id, int tag_id, TopicViewFragment.ReviewType reviewType) {
        show(context, topic_id, tag_id, reviewType, -1);
    }

    /**
     * A topic id of -1 is ignored here, matching the check in onCreate. The result returns to the
     * caller under REQUEST_ID (2300). The enter animation must be overridden right after
     * startActivityForResult to apply to this transition.
     */
    public static void show(Activity context, int topic_id, int tag_id, TopicViewFragment.ReviewType reviewType, int singleTopicAssignmentId) {
        if (topic_id == -1) {
            return;
        }
        Intent intent = new Intent(context, TopicViewActivity.class);
        intent.putExtra(TOPIC_ID, topic_id);
        intent.putExtra(TOPIC_TAG_ID, tag_id);
        intent.putExtra(REVIEW_TYPE, reviewType.name());
        intent.putExtra(SINGLE_TOPIC_ASSIGNMENT_ID, singleTopicAssignmentId);
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    public static void show(Fragment context, int topic_id, TopicViewFragment.ReviewType reviewType) {
        show(context, topic_id, -1, reviewType);
    }

    public static void show(Fragment context, int topic_id, TopicViewFragment.ReviewType reviewType, int singleTopicAssignmentId) {
        show(context, topic_id, -1, reviewType, singleTopicAssignmentId);
    }

    public static void show(Fragment context, int topic_id, int tag_id, TopicViewFragment.ReviewType reviewType) {
        show(context, topic_id, tag_id, reviewType, -1);
    }

    /**
     * The result goes to the fragment, but the transition is overridden on its host activity.
     */
    public static void show(Fragment context, int topic_id, int tag_id, TopicViewFragment.ReviewType reviewType, int singleTopicAssignmentId) {
        if (topic_id == -1) {
            return;
        }
        Intent intent = new Intent(context.getContext(), TopicViewActivity.class);
        intent.putExtra(TOPIC_ID, topic_id);
        intent.putExtra(TOPIC_TAG_ID, tag_id);
        intent.putExtra(REVIEW_TYPE, reviewType.name());
        intent.putExtra(SINGLE_TOPIC_ASSIGNMENT_ID, singleTopicAssignmentId);
        context.startActivityForResult(intent, REQUEST_ID);
        context.getActivity().overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // An IllegalStateException from back handling is swallowed, and the item still
                // counts as handled.
                try {
                    onBackPressed();
                    result = true;
                } catch (IllegalStateException e) {
                    result = true;
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back. mFragment is null if onCreate
        // returned early.
        if (mFragment == null || !mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
