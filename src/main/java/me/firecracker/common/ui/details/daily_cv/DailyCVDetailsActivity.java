package me.firecracker.common.ui.details.daily_cv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.ui.details.ADetailsActivity;

/**
 * Details screen for one assignment. It hosts DailyCVDetailsFragment and receives the assignment
 * only as an id under "QUESTION_SET_ID".
 */
public class DailyCVDetailsActivity extends ADetailsActivity {

    //--------------------------------------------------------------------------
    // Public static object methods
    //--------------------------------------------------------------------------

    public static int REQUEST_ID = 15202;

    /**
     * A null assignment opens nothing. The caller gets this screen's result under REQUEST_ID.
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
        // -1 is the default for a missing extra, so the screen closes without showing anything.
        if (assignment_id == -1) {
            finish();
        } else {
            // The id is looked up again from the current user. If the user no longer holds that
            // assignment, the screen closes.
            Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id);
            if (assignment == null) {
                finish();
            } else {
                // This cast requires the layout's fragment_view to hold a DailyCVDetailsFragment.
                mFragment = (DailyCVDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_view);
                mFragment.show(assignment);
            }
        }
    }

    //--------------------------------------------------------------------------
    // Public object methods
    //--------------------------------------------------------------------------

    public void closeAndOpenAssignment(int assignment_id) {
        //Opening new activity request received. --> close self
        Intent intent = new Intent();
        intent.putExtra("QUESTION_SET_ID", assignment_id);
        // Result code 55 hands the id back to the caller and this screen closes.
        setResult(55, intent);
        finish();
        overridePendingTransition(0, R.anim.hide_translate_down);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 1920 result that carries an id triggers forwarding. Other result codes from 1920
        // are ignored here.
        if (requestCode == 1920) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.hasExtra("QUESTION_SET_ID")) {
                    int assignment_id = data.getIntExtra("QUESTION_SET_ID", -1);
                    closeAndOpenAssignment(assignment_id);
                }
            }
        } else if (resultCode == 22) {
            if (data != null && data.hasExtra("topic_path")) {
                String path = data.getStringExtra("topic_path");
                //Opening new activity request received. --> close self
                Intent intent = new Intent();
                intent.putExtra("topic_path", path);
                setResult(22, intent);
                finish();
            }
        }
        // Runs even after finish(), so results of requests made by the fragment still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
