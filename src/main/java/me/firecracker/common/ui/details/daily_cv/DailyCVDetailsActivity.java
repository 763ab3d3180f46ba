/*
 * Opens a details screen for a single assignment. show puts the assignment id into the launching
 * intent and starts this activity for a result. onCreate looks that id up again among the current
 * user's assignments and hands the match to the embedded fragment, finishing at once when either
 * step fails.
 */
package me.firecracker.common.ui.details.daily_cv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.ui.details.ADetailsActivity;

public class DailyCVDetailsActivity extends ADetailsActivity {

    //--------------------------------------------------------------------------
    // Public static object methods
    //--------------------------------------------------------------------------

    public static int REQUEST_ID = 15202;

    /**
     * Does nothing when assignment is null. The caller gets the result back under REQUEST_ID, and
     * the new screen slides in with the upward-translate animation while the outgoing screen gets
     * none (0).
     */
    static public void show(final Activity context, Assignment assignment) {
        if (assignment != null) {
            Intent intent = new Intent(context, DailyCVDetailsActivity.class);
            intent.putExtra("QUESTION_SET_ID", assignment.getId());
            context.startActivityForResult(intent, REQUEST_ID);
            context.overridePendingTransition(R.anim.show_translate_up, 0);
        }
    }

    //--------------------------------------------------------------------------
    // Activity lifecycle
    //--------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_cv_details);
        inflateViews();

        // Get Question-Set-ID
        int assignment_id = getIntent().getIntExtra("QUESTION_SET_ID", -1);
        // -1 is the default returned when the extra is absent, so a launch without a
        // QUESTION_SET_ID extra closes immediately.
        if (assignment_id == -1) {
            finish();
        } else {
            // The id is resolved again against the current user's assignments; with no current
            // user or no matching id the lookup yields null.
            Assignment assignment = ServerAPI.getInstance().getCurrentUser() != null ? ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id) : null;
            if (assignment == null) {
                finish();
            } else {
                // The fragment is found in the layout set above, so setContentView must come
                // first; the cast requires R.id.fragment_view to hold a DailyCVDetailsFragment.
                mFragment = (DailyCVDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_view);
                mFragment.show(assignment);
            }
        }
    }
}
