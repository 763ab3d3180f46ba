package me.firecracker.common.ui.details;

import android.view.View;

import me.firecracker.common.ui.FCActivity;

public class ADetailsActivity extends FCActivity {
    protected ADetailsFragment mFragment;

    @Override
    public void removeCustomDialog() {
        super.removeCustomDialog();
        if (mFragment != null) mFragment.removeCustomDialog();
    }

    /**
     * Back first dismisses a visible custom dialog, then lets the fragment consume the press, and
     * only otherwise closes the activity.
     */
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
}
