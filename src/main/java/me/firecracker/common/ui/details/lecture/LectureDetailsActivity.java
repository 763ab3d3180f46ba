/*
 * Shows the lecture details of one assignment, which is picked by the id in the launch intent. The
 * screen opens for a result and slides up. It closes at once if the id, the current user or the
 * assignment can't be found.
 */
package me.firecracker.common.ui.details.lecture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.ui.details.ADetailsActivity;

/**
 * ADetailsActivity supplies inflateViews and the mFragment field used below.
 */
public class LectureDetailsActivity extends ADetailsActivity {

    static public int REQUEST_ID = 2019;

    /**
     * Passes only the assignment id under "QUESTION_SET_ID", so onCreate must find the assignment
     * again through the current user. The result comes back under REQUEST_ID.
     */
    static public void show(Activity context,  Assignment assignment){
            Intent intent = new Intent( context, LectureDetailsActivity.class );
            intent.putExtra("QUESTION_SET_ID", assignment.getId());
            context.startActivityForResult(intent, REQUEST_ID);

            context.overridePendingTransition(R.anim.show_translate_up,0);
    }
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lecture_details);
        inflateViews();
        // -1 is the default returned when the extra is absent, so it counts as "no assignment".
        int assignment_id = getIntent().getIntExtra("QUESTION_SET_ID", -1);
        if( assignment_id == -1){
            finish();
            return;
        }

        // Yields null when nobody is logged in or the user has no assignment with this id, and
        // either case ends the activity.
        Assignment sd = ServerAPI.getInstance().getCurrentUser() != null ? ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id) : null;
        if( sd == null){
            finish();
            return;
        }

        // The fragment is declared in the layout, so it exists once setContentView has run.
        mFragment = (LectureDetailsFragment)getSupportFragmentManager().findFragmentById( R.id.fragment_view );
        mFragment.show(sd);
    }
}
