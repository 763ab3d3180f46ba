/*
 * Contract for a storage layer that syncs data with Firebase: snooze states, task progress, weekly
 * topics, the default product tree and the recall streak. It also fixes the two prefixes that
 * DefaultProductTree puts before an id to mark its product type.
 */
package me.firecracker.common.Network;

import java.util.ArrayList;
import java.util.Set;

import me.firecracker.common.Model.RecallStatus;

import org.json.JSONObject;

public interface IFirebaseStorage {
    /**
     * The parser tests the hy prefix before the c prefix. If one prefix were ever made a prefix of
     * the other, that order would decide the type.
     */
    String highYieldProductPrefix = "hy", courseProductPrefix = "c";

    public interface OnWeeklyTopicsUpdatedListener {
        public void OnWeeklyTopicsUpdated();
    }

    boolean isReady();
    void setOnWeeklyTopicsUpdatedListener(OnWeeklyTopicsUpdatedListener listener);

    boolean updateSnoozeStates();
    void updateTasksProgress(int examId);
    void updateTasksProgress(Set<Integer> examIds);

    JSONObject todoProgressForAssignmentId(int assignmentId);
    JSONObject answeredFromTodoProgressForAssignment(int assignmentId);

    void pushWeeklyTopic(Set<Integer> topicIds);
    ArrayList<Integer> getWeeklyTopics();

    void pushSnoozeState(SnoozeState state);
    SnoozeState snoozeStateForAssignmentId(int assignmentId);
    SnoozeState createSnoozeState(int assignmentId, int currentIndex, int[] index, int[] snoozed);

    DefaultProductTree getDefaultProductTree();
    void writeDefaultProductTree(DefaultProductTree dpt);

    void sync();
    void pushCVStreak(RecallStatus recallStatus);
    JSONObject cvStreakDays();
    int cvStreakCount();
    int cvPeersStreak();


    void unauth();
}
