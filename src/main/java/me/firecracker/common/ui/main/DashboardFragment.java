/*
 * Shows one of three views for today's work: the task list when the current user has assignments
 * for today, otherwise either a mark-topics panel or a wait panel, chosen by a flag set through
 * showMarkTopicsPanel. All display changes go through updateUI, which reads the user from
 * ServerAPI, and both the night-mode hook and the flag setter simply re-run it. Clicks on a task
 * go to MainActivity, and the panel button forwards to the host activity's toProductList.
 */
package me.firecracker.common.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.details.OpenAssignmentActivity;

public class DashboardFragment extends Fragment implements INightContainer {
  private static final String LOG_TAG = "DashboardFragment";

  private View rootView;
  private TaskList mTaskList;

  private View mMarkTopicsPanel;
  private View mWaitPanel;

  /**
   * Consulted only when there are no assignments for today; the default false means the wait panel
   * is shown instead of the mark-topics panel.
   */
  private boolean isMarkTopicsPanel = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
    mTaskList = (TaskList) rootView.findViewById(R.id.task_list);
    mMarkTopicsPanel = rootView.findViewById(R.id.mark_topic_panel);

    mWaitPanel = rootView.findViewById(R.id.wait_panel);

    mTaskList.setOnTaskClicked(new TaskList.OnTaskClicked() {
      @Override
      public void onTaskClicked(Assignment assignment) {
        onTodayTaskClicked(assignment);
      }
    });

    View mark_topic_panel_button = rootView.findViewById(R.id.mark_topic_panel_button);
    // The button may be missing from the inflated layout, so the listener is attached only when it
    // exists.
    if (mark_topic_panel_button != null) {
      mark_topic_panel_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          toProductList(v);
        }
      });
    }

    return rootView;
  }

  private void toProductList(View v) {
    Context activity = getActivity();
    // Only MainActivity and OpenAssignmentActivity hosts are served; with any other host, or none,
    // the tap does nothing.
    if (activity != null && activity instanceof MainActivity) {
      ((MainActivity)activity).toProductList(v);
    } else if (activity != null && activity instanceof OpenAssignmentActivity) {
      ((OpenAssignmentActivity)activity).toProductList(v);
    }
  }

  public void updateUI() {
    // getActivity() is null while the fragment is detached, and no views are touched then.
    if (getActivity() != null) {
      boolean isTodayAssignmentsExists = false;

      // The user is checked for null before asking about assignments, so a signed-out state falls
      // into the no-tasks branch.
      if (ServerAPI.getInstance().getCurrentUser() != null
          && ServerAPI.getInstance().getCurrentUser().isTodayAssignmentsExists()) {
        isTodayAssignmentsExists = true;
      }


      // Exactly one of the three views ends up visible: with tasks, the list; without tasks, the
      // mark-topics panel if the flag is true, else the wait panel.
      if (isTodayAssignmentsExists) {
        ArrayList<Assignment> assignments = ServerAPI.getInstance().getCurrentUser().getAssignments();

        mTaskList.setVisibility(View.VISIBLE);
        mMarkTopicsPanel.setVisibility(View.GONE);
        mWaitPanel.setVisibility(View.GONE);
        mTaskList.updateUI(assignments);
      } else {
        mTaskList.setVisibility(View.GONE);
        if (isMarkTopicsPanel) {
          mMarkTopicsPanel.setVisibility(View.VISIBLE);
          mWaitPanel.setVisibility(View.GONE);
        } else {
          mMarkTopicsPanel.setVisibility(View.GONE);
          mWaitPanel.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  private void onTodayTaskClicked(Assignment assignment) {
    if (getActivity() instanceof MainActivity) {
      // Acts only when the host is MainActivity. The screen is refreshed before the assignment is
      // opened.
      MainActivity mainActivity = ((MainActivity) getActivity());
      mainActivity.updateUI();
      mainActivity.openAssignment(assignment);
    }
  }

  @Override
  public void updateNightMode() {
    // Nothing here depends on night mode directly, so a full refresh is enough.
    updateUI();
  }

  public void showMarkTopicsPanel(boolean isMarkTopicsPanel) {
    // The flag is stored before refreshing so that updateUI picks the matching panel right away.
    this.isMarkTopicsPanel = isMarkTopicsPanel;
    updateUI();
  }
}
