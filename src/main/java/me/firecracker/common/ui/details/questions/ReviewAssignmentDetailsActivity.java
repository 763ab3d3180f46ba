/*
 * Shows the review details of one assignment, which is picked by the id in the launch intent, and
 * hands the assignment to ReviewAssignmentDetailsFragment. If the assignment's marks have changed,
 * an in-screen dialog first offers to update the task. Update calls updateAssignments and, on
 * success, NetworkUpdater.firstStep before closing the dialog. Cancel calls
 * User.resetMarksChanged(true) and shows the assignment again.
 */
package me.firecracker.common.ui.details.questions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.User;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.ADetailsActivity;
import me.firecracker.common.ui.main.NetworkUpdater;

public class ReviewAssignmentDetailsActivity extends ADetailsActivity {

    static public int REQUEST_ID = 15202;

    /**
     * Set in onCreate, and read again by clearUpdateTaskPanel to redraw the fragment.
     */
    private Assignment mAssignment;

    /**
     * A null assignment opens nothing.
     */
    static public void show(Activity context, Assignment assignment){
        if(assignment != null) {
            Intent intent = new Intent( context, ReviewAssignmentDetailsActivity.class );
            intent.putExtra("QUESTION_SET_ID", assignment.getId());
            context.startActivityForResult(intent, REQUEST_ID);

            context.overridePendingTransition(R.anim.show_translate_up,0);
        }
    }
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_details);
        inflateViews();
        // -1 is the default returned when the extra is absent.
        int assignment_id = getIntent().getIntExtra("QUESTION_SET_ID", -1);
        if( assignment_id == -1){
            finish();
            return;
        }

        User user = ServerAPI.getInstance().getCurrentUser();
        if( user == null){
            finish();
            return;
        }

        mAssignment = user.getAssignmentById(assignment_id);
        if( mAssignment == null){
            finish();
            return;
        }
        // The dialog is placed over the content, and the fragment below is still filled.
        if(mAssignment.isMarksChanged()){
            ShowMarksChangedDialog();
        }

        mFragment = (ReviewAssignmentDetailsFragment)getSupportFragmentManager().findFragmentById( R.id.fragment_view );
        mFragment.show(mAssignment);
    }

    /**
     * Clears any earlier view from dialog_placeholder, then inflates dialog_marks_changed to fill
     * it. The dialog's buttons are looked up by the ids that TheApp.RM() returns.
     */
    public void ShowMarksChangedDialog(){
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility(View.VISIBLE);

        View dialog = getLayoutInflater().inflate(R.layout.dialog_marks_changed, null);
        dialog_placeholder.addView(dialog);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.setLayoutParams(lp);
        dialog.setVisibility(View.VISIBLE);

        final View update_task_button = dialog_placeholder.findViewById( TheApp.RM().get_id_update_task_button() );
        update_task_button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {

                // While the update runs, the button is swapped for a progress view, and both are
                // restored before the dialog is removed.
                final View update_task_progress = dialog_placeholder.findViewById( TheApp.RM().get_id_update_task_progress() );

                update_task_button.setVisibility( View.GONE );
                update_task_progress.setVisibility( View.VISIBLE );
                updateTask(new Runnable() {
                    @Override
                    public void run() {
                        update_task_button.setVisibility( View.VISIBLE );
                        update_task_progress.setVisibility( View.GONE );
                        removeCustomDialog();
                    }
                });
            }
        });

        // Cancel calls clearUpdateTaskPanel before removing the dialog.
        final View update_task_cancel = dialog_placeholder.findViewById( TheApp.RM().get_id_update_task_cancel() );
        update_task_cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                clearUpdateTaskPanel();
                removeCustomDialog();
            }
        });

    }

    /**
     * When the reply has isOk set, User.resetMarksChanged(false) runs, then
     * NetworkUpdater.firstStep, and only after that step completes does onFinish run. An error
     * response runs onFinish straight away. A response without isOk runs neither branch.
     */
    public void updateTask(final Runnable onFinish){
        ServerAPI.getInstance().updateAssignments(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                if(isOk){
                    User.resetMarksChanged(false);
                    NetworkUpdater.getInstance().firstStep(new Runnable() {
                        @Override
                        public void run() {
                            if(onFinish != null) onFinish.run();
                        }
                    });
                }
            }
        }, new ServerAPI.OnErrorResponseListener() {
            @Override
            public void OnErrorResponse(int http_rc) {
                if(onFinish != null) onFinish.run();
            }
        });
    }

    /**
     * Relies on onCreate having set mFragment and mAssignment.
     */
    public void clearUpdateTaskPanel(){
        User.resetMarksChanged(true);
        mFragment.show(mAssignment);
    }
}
