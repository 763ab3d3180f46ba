/*
 * Shows one assignment, found by id among the current user's assignments, in a ControlPanel. It
 * finishes itself when the id, the user, the assignment or today's assignments are missing.
 * Callers start it through show, for a result under REQUEST_ID. When the panel asks for a refresh
 * task, the server creates one for the assignment's first topic; the new task is opened through
 * show and checkTaskForRefresh, assignments reload through NetworkUpdater's firstStep and
 * secondStep, and QuestionsActivity may open for it. updateUI runs on each resume and after
 * reloads.
 */
package me.firecracker.common.ui.details;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.main.ControlPanel;
import me.firecracker.common.ui.main.NetworkUpdater;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.utils.StoreUtils;

public class OpenAssignmentActivity extends FCActivity {
    /**
     * Request code under which show starts this activity, so the caller's onActivityResult
     * receives it.
     */
    public static int REQUEST_ID = 9257;

    private ControlPanel mControlPanel;

    private Assignment mCurrentTask;

    /**
     * Only the id travels, as an int extra; onCreate looks the assignment up again from the
     * current user.
     */
    public static void show(final Activity context, final Assignment assignment) {
        Intent intent = new Intent(context, OpenAssignmentActivity.class);
        intent.putExtra("QUESTION_SET_ID", assignment.getId());
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_assignment);

        int assignment_id = getIntent().getIntExtra("QUESTION_SET_ID", -1);

        // getIntExtra returns the -1 default when the extra is absent, so a launch without an id
        // closes at once.
        if (assignment_id == -1) {
            finish();
            return;
        }

        User currentUser = ServerAPI.getInstance().getCurrentUser();
        mCurrentTask = currentUser != null ? currentUser.getAssignmentById(assignment_id) : null;

        if (mCurrentTask == null) {
            finish();
            return;
        }

        // Back finishes without setting a result, so the caller receives RESULT_CANCELED.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mControlPanel = (ControlPanel) findViewById(R.id.control_panel);
        mControlPanel.setOnEventListener(new ControlPanel.OnEventListener() {
            @Override
            public void ClearCurrentTask() {
                // After this, later updateUI calls pass null as the current task to the panel.
                mCurrentTask = null;
            }

            @Override
            public void GetRefreshTask(final Assignment assignment, final boolean startQuestionActivity) {
                if (assignment != null) {
                    // Only the first topic's id is sent; with no topic, nothing is requested and
                    // nothing happens.
                    final Topic topic = assignment.getTopicByIndex(0);
                    if (topic != null) {
                        ServerAPI.getInstance().createRefreshTask(assignment.getId(), StoreUtils.makeSet(topic.getId()), new ServerAPI.OnResponseListener() {
                            @Override
                            public void OnResponse(boolean isOk, Object someobj) {
                                // The instanceof test also rejects null, so only a real Assignment
                                // passes.
                                if (isOk && someobj != null && someobj instanceof Assignment) {
                                    final Assignment created = (Assignment) someobj;
                                    // setCurrectTask starts another OpenAssignmentActivity for the
                                    // created task, on top of this one.
                                    setCurrectTask(created);
                                    checkTaskForRefresh(created);
                                    TheApp.getInstance().getAnalytics().trackCreateRefreshTaskEvent();
                                    // With questions already present, the question screen opens at
                                    // once while assignments reload in the background; otherwise
                                    // it opens only after the reload finishes, without checking
                                    // the count again.
                                    if (startQuestionActivity &&
                                            created != null && created.isKind(IQuestionSet.Kind.refresh) &&
                                            created.getQuestionsCount() != 0) {
                                        updateAssignmentsFromServer(null);
                                        QuestionsActivity.show(OpenAssignmentActivity.this, created.getId());
                                    } else {
                                        updateAssignmentsFromServer(new Runnable() {
                                            @Override
                                            public void run() {
                                                checkTaskForRefresh(created);
                                                if (startQuestionActivity &&
                                                        created != null && created.isKind(IQuestionSet.Kind.refresh)) {
                                                    QuestionsActivity.show(OpenAssignmentActivity.this, created.getId());
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        mControlPanel.setTopicLayout(findViewById(R.id.topic_layout), (TextView) findViewById(R.id.topic_title));
    }


    /**
     * Result 22 carries no Intent data; the View parameter fits the signature that a layout's
     * android:onClick requires.
     */
    public void toProductList(View v) {
        setResult(22);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * firstStep runs first; updateData then decides whether secondStep runs.
     */
    protected void updateAssignmentsFromServer(final Runnable onFinishNetworkUpdate) {
        NetworkUpdater.getInstance().firstStep(new Runnable() {
            @Override
            public void run() {
                updateData(onFinishNetworkUpdate);
            }
        });
    }

    public void updateData(Runnable onFinishNetworkUpdate) {
        if (ServerAPI.getInstance().getCurrentUser() != null) {
            // When today's data is not yet loaded, only firstStep is started again, with no
            // callback, so onFinishNetworkUpdate runs only on the secondStep path.
            if (User.getCurrentUser().isTodayNotUpdated()) {
                NetworkUpdater.getInstance().firstStep(null);
            } else {
                updateQuestions(onFinishNetworkUpdate);
            }

            // Runs right away in both branches, before the network steps it started have finished.
            updateUI();
        }
    }

    private void checkTaskForRefresh(Assignment task) {
        // && binds tighter than ||: the scan runs for a null task, or for a task that is not a
        // refresh and whose CV question is not unanswered. For example, a refresh task skips the
        // scan, while an answered non-refresh task leads to setCurrectTask for each unanswered
        // refresh assignment of the user.
        if (task == null ||
                !task.isKind(IQuestionSet.Kind.refresh) && task.getCVQuestionStatus() != RecallStatus.unanswered) {
            ArrayList<Assignment> assignments = ServerAPI.getInstance().getCurrentUser().getAssignments();
            for (Assignment a : assignments) {
                if (a.isKind(IQuestionSet.Kind.refresh) && a.getCVQuestionStatus() == RecallStatus.unanswered) {
                    setCurrectTask(a);
                }
            }
        }
    }

    private void setCurrectTask(Assignment assignment) {
        show(this, assignment);
    }

    private void updateQuestions(final Runnable onFinishNetworkUpdate) {
        NetworkUpdater.getInstance().secondStep(new Runnable() {
            @Override
            public void run() {
                updateUI();
                if (onFinishNetworkUpdate != null) {
                    onFinishNetworkUpdate.run();
                }
            }
        });
    }

    public void updateUI() {
        // Each check guards the next; if any fails, there is nothing to show and the activity
        // closes.
        if (ServerAPI.getInstance().getCurrentUser() != null &&
                ServerAPI.getInstance().getCurrentUser().getAssignments() != null &&
                ServerAPI.getInstance().getCurrentUser().isTodayAssignmentsExists()) {

            ArrayList<Assignment> assignments = ServerAPI.getInstance().getCurrentUser().getAssignments();

            mControlPanel.updateUI(assignments, mCurrentTask);

        } else {
            finish();
        }
    }
}
