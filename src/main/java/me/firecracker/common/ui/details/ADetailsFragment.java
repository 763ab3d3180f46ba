/*
 * Base for detail fragments that show one Assignment: show stores it and posts updateUI to the UI
 * thread through TheApp, and onResume redraws as well. The dialog and back hooks do nothing by
 * default; returning true from onBackPressed tells the host activity the press was handled.
 */
package me.firecracker.common.ui.details;

import android.support.v4.app.Fragment;
import android.view.View;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.TheApp;

public abstract class ADetailsFragment extends Fragment {

    protected Assignment mAssignment;
    protected View rootView;

    public void show(Assignment assignment) {
        mAssignment = assignment;
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateUI();
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    public void onResume() {
        super.onResume();
        updateUI();
    }

    public void removeCustomDialog() {
    }

    public boolean onBackPressed() {
        return false;
    }

    protected abstract void updateUI();
}
