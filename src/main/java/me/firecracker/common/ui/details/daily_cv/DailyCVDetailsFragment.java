/*
 * Shows one assignment split into two tabs, a task-details view and a results view, which two
 * header buttons switch by toggling visibility and text colour. onCreateView inflates and wires
 * the views: the task view's callbacks jump to results or open the questions screen, and the
 * results view's callbacks add or remove a per-topic task on the server, then redraw when the
 * response arrives. updateUI acts only once mAssignment is non-null. It picks the buttons and
 * title from the assignment kind and its recall status, refreshes only the visible tab and
 * reapplies night mode. mCurrentTab is the shared state that decides which tab each refresh
 * touches.
 */
package me.firecracker.common.ui.details.daily_cv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.details.ADetailsFragment;
import me.firecracker.common.ui.details.lecture.OnTopicAddToDoListener;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.main.NetworkUpdater;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.utils.StoreUtils;

public class DailyCVDetailsFragment extends ADetailsFragment {

    //--------------------------------------------------------------------------
    // Private types
    //--------------------------------------------------------------------------

    private enum Tab {
        TaskDetails,
        Result,
    }

    //--------------------------------------------------------------------------
    // Private data-members
    //--------------------------------------------------------------------------

    private TextView mTitle;
    private TextView mTabTaskDetailsButton;
    private TextView mTabResultsButton;
    private TaskDetailsView mTabTaskDetails;
    private ResultsView mTabResults;

    /**
     * Starts on task details; updateUI and updateNightMode read it so that only the visible tab is
     * refreshed.
     */
    private Tab mCurrentTab = Tab.TaskDetails;

    //--------------------------------------------------------------------------
    // Public object methods
    //--------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_daily_cv_details, container, false);
        mTitle = (TextView)rootView.findViewById(R.id.title);
        mTabTaskDetailsButton = (TextView)rootView.findViewById(R.id.tab_task_details_button);
        mTabResultsButton = (TextView)rootView.findViewById(R.id.tab_results_button);
        mTabTaskDetails = (TaskDetailsView)rootView.findViewById(R.id.tab_task_details);
        // Task-tab callbacks: toResults switches to the results tab and redraws, and
        // openTaskActivity launches the questions screen with this assignment's id.
        mTabTaskDetails.setOnEventListener(new TaskDetailsView.OnEventListener() {
            @Override
            public void toResults() {
                DailyCVDetailsFragment.this.toResults(true);
            }

            @Override
            public void openTaskActivity() {
                DailyCVDetailsFragment.this.openTaskActivity();
            }
        });
        mTabResults = (ResultsView)rootView.findViewById(R.id.tab_results);
        // Results-tab callbacks that manage tasks tied to this assignment; both server calls
        // dereference mAssignment, so it must be set before a topic is added or removed.
        mTabResults.setOnTopicAddToDoListener(new OnTopicAddToDoListener() {
            @Override
            public void onAddTopic(final Topic topic) {
                // The topic's spinner stays on until the server answers. The listener clears it
                // and redraws the results whatever isOk is, so a failed request still ends the
                // spinner.
                mTabResults.showProgress(topic, true);
                // Asks for a refresh task bound to this assignment's id, for a one-element set
                // holding the topic id.
                ServerAPI.getInstance().createRefreshTask(mAssignment.getId(),
                        StoreUtils.makeSet(topic.getId()),
                        new ServerAPI.OnResponseListener() {
                            @Override
                            public void OnResponse(boolean isOk, Object someobj) {
                                mTabResults.showProgress(topic, false);
                                mTabResults.updateUI(getActivity(), mAssignment);
                            }
                        });
            }

            @Override
            public void onRemoveTopic(final Topic topic) {
                mTabResults.showProgress(topic, true);
                // The task to delete is found on the current user by topic and this assignment's
                // id; it follows the same spinner-then-redraw pattern as adding.
                ServerAPI.getInstance().deleteAssignment(User.getCurrentUser().getTaskForTopic(topic, DailyCVDetailsFragment.this.mAssignment.getId()),
                        new ServerAPI.OnResponseListener() {
                            @Override
                            public void OnResponse(boolean isOk, Object someobj) {
                                mTabResults.showProgress(topic, false);
                                mTabResults.updateUI(getActivity(), mAssignment);
                            }
                        });
            }

            @Override
            public boolean canBeAdded(Topic topic) {
                // A topic can be added only while the user has no task for it under this
                // assignment, so an existing task blocks a duplicate add.
                return User.getCurrentUser().getTaskForTopic(topic, mAssignment.getId()) == null;
            }
        });

        // Setup events
        mTabTaskDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of toResults: selects the task tab, swaps visibility and highlight
                // colours, then redraws.
                mCurrentTab = Tab.TaskDetails;
                mTabTaskDetails.setVisibility(View.VISIBLE);
                mTabResults.setVisibility(View.GONE);
                mTabTaskDetailsButton.setTextColor(TheApp.getColorResId(R.color.colorLight));
                mTabResultsButton.setTextColor(TheApp.getColorResId(R.color.colorAccentUnselected));
                updateUI();
            }
        });
        mTabResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toResults(true);
            }
        });

        // Adjust Night-Mode
        updateNightMode(new Prefs().isNightMode());
        return rootView;
    }

    /**
     * updateUI passes false here, so that switching tabs from inside updateUI does not call
     * updateUI again in a loop.
     */
    private void toResults(boolean updateUI) {
        mCurrentTab = Tab.Result;
        mTabTaskDetails.setVisibility(View.GONE);
        mTabResults.setVisibility(View.VISIBLE);

        mTabTaskDetailsButton.setTextColor(TheApp.getColorResId(R.color.colorAccentUnselected));
        mTabResultsButton.setTextColor(TheApp.getColorResId(R.color.colorLight));
        if (updateUI) {
            updateUI();
        }
    }

    private void openTaskActivity() {
        QuestionsActivity.show(this, mAssignment.getId());
    }

    @Override
    protected void updateUI() {
        // Nothing is drawn before an assignment is set, and the views keep their layout defaults.
        if (mAssignment != null) {

            RecallStatus cv_status = mAssignment.getCVQuestionStatus();

            // A get-ahead CV has no separate details tab. The single results button is labelled
            // task details while the CV is unanswered and task results afterwards, and the results
            // tab is forced active.
            if (mAssignment.isKind(IQuestionSet.Kind.get_ahead_cv)) {
                // Get-Ahead CV
                mTabTaskDetailsButton.setVisibility(View.GONE);
                if (cv_status == RecallStatus.unanswered) {
                    mTabResultsButton.setText(R.string.task_details);
                } else {
                    mTabResultsButton.setText(R.string.task_results);
                }
                toResults(false);
            } else {
                // Daily-CV
                if (cv_status == RecallStatus.unanswered) {
                    // For a daily CV, the results tab button appears only after the CV question
                    // has been answered.
                    mTabResultsButton.setVisibility(View.GONE);
                } else {
                    mTabResultsButton.setVisibility(View.VISIBLE);
                }
            }

            // Only the visible tab is refreshed; the hidden one catches up when it is switched to,
            // because both switch paths call updateUI.
            if (mCurrentTab == Tab.TaskDetails) {
                mTabTaskDetails.updateUI(getActivity(), mAssignment);
            } else if (mCurrentTab == Tab.Result) {
                mTabResults.updateUI(getActivity(), mAssignment);
            }

            // A daily CV gets a fixed title. Any other kind is titled by cv_status: for example,
            // get_ahead_cv with unanswered shows the not-solved title, and any other status shows
            // the solved one.
            if (mAssignment.isKind(IQuestionSet.Kind.daily_cv)) {
                mTitle.setText(R.string.diagnose_patient_case);
            } else {
                if (cv_status == RecallStatus.unanswered) {
                    mTitle.setText(R.string.task_list_getahead_cv_not_solved);
                } else {
                    mTitle.setText(R.string.task_list_getahead_cv_solved);
                }
            }
            // Reapplied after every redraw, because updateNightMode also touches only the current
            // tab, which toResults may just have changed.
            updateNightMode(new Prefs().isNightMode());
        }
    }

    public void updateNightMode(boolean isNight) {
        // The single-argument form sets the fake-night flag equal to the real night flag.
        updateNightMode(isNight, isNight);
    }
    /**
     * The background goes on the root view, and tab styling is passed only to the current tab's
     * view, so the hidden tab is restyled on the next updateUI.
     */
    public void updateNightMode(boolean isNight, boolean isFakeNight) {

        rootView.setBackgroundColor(TheApp.getColorResId(isNight ? R.color.night_bg : R.color.bg_white));

        if (mCurrentTab == Tab.TaskDetails) {
            mTabTaskDetails.updateNightMode(isNight, isFakeNight);
        } else if (mCurrentTab == Tab.Result) {
            mTabResults.updateNightMode(isNight, isFakeNight);
        }
    }

    protected void updateAssignmentsFromServer(final Runnable onFinishNetworkUpdate) {
        // Runs NetworkUpdater's firstStep and calls the optional callback when that step
        // completes; passing null runs nothing extra.
        NetworkUpdater.getInstance().firstStep(new Runnable() {
            @Override
            public void run() {
                if (onFinishNetworkUpdate != null) {
                    onFinishNetworkUpdate.run();
                }
            }
        });
    }

    //--------------------------------------------------------------------------
    // Activity lifecycle
    //--------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DailyCVDetailsActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only request code 2143 is handled. Result codes 2 and 3 both open the doctor dialog for
        // this assignment, and any other code does nothing here.
        if (requestCode == 2143) {
            if (resultCode == 2) {
                MainActivity.ShowDoctorDialog((FCActivity)getActivity(), mAssignment);
            } else if (resultCode == 3) {
                MainActivity.ShowDoctorDialog((FCActivity)getActivity(), mAssignment);
            }
        }
        // The superclass still receives the result after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--------------------------------------------------------------------------
    // Events
    //--------------------------------------------------------------------------

    @Override
    public void removeCustomDialog() {
        // After the superclass handling, assignments are refetched from the server with no
        // follow-up callback.
        super.removeCustomDialog();

        // Update from Server
        updateAssignmentsFromServer(null);
    }
}
