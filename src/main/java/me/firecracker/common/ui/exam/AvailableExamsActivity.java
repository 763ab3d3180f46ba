/*
 * Screen that lists the exams the exam store offers, with a placeholder in place of the list when
 * there are none. onCreate binds the store's adapter, sets the visibility once, registers itself
 * as the store's update listener and asks the store to refresh from the server. Each later update
 * callback checks the adapter count again. The listener is cleared in onDestroy, and tapping a row
 * opens the details screen for that row's id.
 */
package me.firecracker.common.ui.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.ui.FCActivity;

public class AvailableExamsActivity extends FCActivity implements ExamStore.OnExamSessionsUpdatedListener {

    //Views
    private ProgressBar mProgressBar;
    private ListView mList;
    private View mExamsEmpty;
    private View rootView;

    /**
     * Does nothing for a null activity; otherwise it starts this screen with a slide-up enter
     * animation and no exit animation for the caller.
     */
    public static void show(Activity ctx) {
        if (ctx != null ) {
            Intent i = new Intent(ctx,
                    AvailableExamsActivity.class);
            ctx.startActivity(i);
            ctx.overridePendingTransition(R.anim.show_translate_up, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_exams);


        rootView = findViewById(R.id.root);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.net_progress);
        mExamsEmpty = rootView.findViewById(R.id.exams_placeholder);
        mList = (ListView) findViewById(R.id.list);

        ExamAdapter adapter = ExamStore.getInstance().getAvailableExamsAdapter();
        mList.setAdapter(adapter);
        // Called directly once so the placeholder or the list is correct before the store's first
        // callback.
        OnExamSessionsUpdated();
        ExamStore.getInstance().setOnAvailableExamUpdated(this);
        // The progress bar is passed only while the adapter has no rows; when rows are already
        // present, null is passed.
        ExamStore.getInstance().updateAvailableExamsFromServer(adapter.getCount() == 0 ? mProgressBar : null);


        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the adapter's getItemId, which for the exam adapter is the exam's id,
                // or -1 past the end, narrowed to int.
                ExamDetailsActivity.show(AvailableExamsActivity.this, (int) id, getString(R.string.exam_title));
            }
        });

        updateNightMode();
    }


    @Override
    protected void onDestroy() {
        // Clears the store's listener so later updates no longer reach this finished activity.
        ExamStore.getInstance().setOnAvailableExamUpdated(null);
        super.onDestroy();
    }

    /**
     * Prefs are read anew on each call; the root gets the night colour or plain white.
     */
    private void updateNightMode() {
        if (rootView != null) {
            Prefs prefs = new Prefs();
            if (prefs.isNightMode()) {
                rootView.setBackgroundResource(R.color.night_bg);
            } else {
                rootView.setBackgroundResource(android.R.color.white);
            }
        }
    }

    @Override
    public void OnExamSessionsUpdated() {
        // Reads the count from the adapter set on the list: zero shows the placeholder and hides
        // the list, and any other count does the reverse.
        if (mList.getAdapter().getCount() > 0) {
            mExamsEmpty.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        } else {
            mExamsEmpty.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
        }
    }
}
