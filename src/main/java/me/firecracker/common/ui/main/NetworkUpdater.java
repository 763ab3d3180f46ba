/*
 * Runs a staged refresh of server data. firstStep fetches today's assignments and then calls
 * secondStep. secondStep queues the caller's callback, collects empty assignments of certain
 * review kinds and asks each to update its questions, syncs Firebase storage, fetches preferences
 * and loads exams. Two boolean flags block a repeat today-assignments fetch or exam load while one
 * is in flight. The same onFinish goes into both callback lists: one is drained when an assignment
 * update responds, the other when exams load successfully, so a callback may run once for each.
 */
package me.firecracker.common.ui.main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;

public class NetworkUpdater {
    /**
     * Created lazily by getInstance without locking.
     */
    private static NetworkUpdater mInstance = null;

    /**
     * In-flight guards, cleared in the matching response callbacks.
     */
    private boolean mIsExamsLoadRunned = false;
    private boolean mIsTodayAssignmentsUpdateRunned = false;

    /**
     * Assignments waiting for a question update, keyed by id; while a request is open the id sits
     * in mAssignmentsForUpdateRunned instead, so an assignment is queued at most once at a time.
     */
    private HashMap<Integer, Assignment> mAssignmentsForUpdate = new HashMap<>();
    private HashSet<Integer> mAssignmentsForUpdateRunned = new HashSet<>();

    private ArrayList<Runnable> mOnFinishAssignments = new ArrayList<>();
    private ArrayList<Runnable> mOnFinishExams = new ArrayList<>();

    /*Singleton*/
    private NetworkUpdater() {
    }

    public static NetworkUpdater getInstance() {
        if (mInstance == null)
            mInstance = new NetworkUpdater();
        return mInstance;
    }

    /**
     * While a fetch is in flight the call is skipped, so that caller's onFinish is neither queued
     * nor run. The response's isOk is ignored, and secondStep follows either way.
     */
    public void firstStep(final Runnable onFinish) {
        if (!mIsTodayAssignmentsUpdateRunned) {
            mIsTodayAssignmentsUpdateRunned = true;
            ServerAPI.getInstance().getTodayAssignments(new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    mIsTodayAssignmentsUpdateRunned = false;
                    secondStep(onFinish);
                }
            }, true);
        }
    }

    public void secondStep(Runnable onFinish) {
        // Both lists are guarded by the mOnFinishAssignments lock, which runOnFinishExams also
        // takes.
        synchronized (mOnFinishAssignments) {
            mOnFinishAssignments.add(onFinish);
            mOnFinishExams.add(onFinish);
        }
        synchronized (mAssignmentsForUpdate) {
            User user = ServerAPI.getInstance().getCurrentUser();
            if(user==null)
                return;
            // Walks indices downward and re-reads getCurrentUser on each pass, skipping the
            // remaining indices if the user turns null mid-loop.
            for (int i = user.getAssignmentCount() - 1; i >= 0; i--) {
                if(ServerAPI.getInstance().getCurrentUser()!=null) {
                    Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentByIndex(i);
                    if(assignment == null)
                        continue;
                    // Only assignments with zero questions and one of the five listed kinds are
                    // queued, and only when their id is neither queued nor already updating.
                    if (assignment.getQuestionsCount() == 0 && assignment.isKind(IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead, IQuestionSet.Kind.refresh, IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
                        if (mAssignmentsForUpdate.get(assignment.getId()) == null && !mAssignmentsForUpdateRunned.contains(assignment.getId()))
                            mAssignmentsForUpdate.put(assignment.getId(), assignment);
                    }
                }
            }
        }
        // Runs even when nothing was queued, in which case the assignment callbacks are drained at
        // once.
        runAssignmentsUpdate();

        TheApp.getInstance().getFirebaseStorage().sync();

        ServerAPI.getInstance().getPreferences(null);

        // If an exam load is already running, this call's onFinish still waits in mOnFinishExams
        // for that load's result.
        if (!mIsExamsLoadRunned) {
            mIsExamsLoadRunned = true;
            ExamStore.getInstance().loadTests(new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    mIsExamsLoadRunned = false;
                    // After a failed load the queued exam callbacks stay listed until a later
                    // successful load; the main screen is refreshed either way.
                    if (isOk) {
                        runOnFinishExams();
                    }
                    TheApp.getInstance().updateUIMainScreen();
                }
            });
        }
    }

    private void runAssignmentsUpdate(){
        synchronized (mAssignmentsForUpdate) {
            if (mAssignmentsForUpdate.size() != 0) {
                // Takes whichever key the HashMap iterator yields first until the map is empty;
                // each response drains the whole callback list, so callbacks run after the first
                // assignment answers rather than after all.
                while(mAssignmentsForUpdate.size() > 0){
                    final Assignment assignment = mAssignmentsForUpdate.get(mAssignmentsForUpdate.keySet().iterator().next());
                    mAssignmentsForUpdate.remove(assignment.getId());
                    mAssignmentsForUpdateRunned.add(assignment.getId());
                    assignment.updateQuestions(new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object someobj) {
                            mAssignmentsForUpdateRunned.remove(assignment.getId());
                            runOnFinishAssignments();
                        }
                    });
                }
            } else {
                runOnFinishAssignments();
            }
        }
    }

    private void runOnFinishAssignments() {
        // Copies and clears under the lock and runs outside it, so callbacks added while these run
        // wait for the next drain.
        ArrayList<Runnable> onFinishes = new ArrayList<>();
        synchronized (mOnFinishAssignments) {
            for (Runnable r: this.mOnFinishAssignments){
                onFinishes.add(r);
            }
            mOnFinishAssignments.clear();
        }
        for (Runnable r:onFinishes){
            r.run();
        }
    }

    private void runOnFinishExams() {
        ArrayList<Runnable> onFinishes = new ArrayList<>();
        // Locks mOnFinishAssignments, the same lock secondStep holds when adding to
        // mOnFinishExams.
        synchronized (mOnFinishAssignments) {
            for (Runnable r: this.mOnFinishExams){
                onFinishes.add(r);
            }
            mOnFinishExams.clear();
        }
        for (Runnable r:onFinishes){
            r.run();
        }
    }

}
