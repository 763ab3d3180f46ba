/*
 * Hosts an ADetailsFragment and routes dialogs, back presses and child results through it. Back
 * first dismisses a visible custom dialog, then lets the fragment claim the press, and only then
 * falls back to the default. Results from launched activities can close this activity and pass an
 * assignment id or a topic path on to the activity that started it.
 */
package me.firecracker.common.ui.details;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import me.firecracker.common.R;
import me.firecracker.common.ui.FCActivity;

public class ADetailsActivity extends FCActivity {
    protected ADetailsFragment mFragment;

    @Override
    public void removeCustomDialog() {
        // Clears the activity's own dialog first, then gives the fragment the chance to clear its
        // own.
        super.removeCustomDialog();
        if (mFragment != null) mFragment.removeCustomDialog();
    }

    @Override
    public void onBackPressed() {
        if (dialog_placeholder != null && dialog_placeholder.getVisibility() == View.VISIBLE) {
            removeCustomDialog();
        } else if (mFragment != null && mFragment.onBackPressed()) {
            // the fragment has handled the back press
        } else {
            super.onBackPressed();
        }
    }

    public void closeAndOpenAssignment(int assignment_id) {
        //Opening new activity request received. --> close self
        Intent intent = new Intent();
        intent.putExtra("QUESTION_SET_ID", assignment_id);
        setResult(55, intent);
        finish();
        overridePendingTransition(0, R.anim.hide_translate_down);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1920 with RESULT_OK and an id extra closes this activity and hands the id
        // on under result code 55; from any other request, result code 22 carrying topic_path is
        // forwarded unchanged.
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
        super.onActivityResult(requestCode, resultCode, data);
    }
}
