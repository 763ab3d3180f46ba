/*
 * Contract for a details tab that can be shown or hidden, switch night mode and redraw from an
 * Assignment.
 */
package me.firecracker.common.ui.details;

import android.app.Activity;

import me.firecracker.common.Model.Assignment;

public interface ITab {
    void setVisibility(int visibility);
    void updateNightMode(boolean animate, boolean force);
    void updateUI(Activity activity, Assignment assignment);
}
