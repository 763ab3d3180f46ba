/*
 * Starts the practice exam and drives its first block through each step, waiting after each one
 * for the server to record it. It answers, moves and flags, then pauses and continues through the
 * details screen, and finally stops. A continue opens a new pager, so both the controller in run
 * and the local pager are replaced. The final answers list checks what the server kept.
 */
package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import server.ExamServer;

import static me.firecracker.dailyreview.ExamSteps.DTP_ID;
import static me.firecracker.dailyreview.ExamSteps.PRACTICE_EXAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A timed block: answer, flag, move, pause and continue, stop; the server gets each step. */
@RunWith(RobolectricTestRunner.class)
public class ExamPagerTest extends WithServer {
    @Test
    public void answerFlagPauseContinueAndStopABlock() {
        ExamSteps.Run run = ExamSteps.startPracticeExam();
        ExamPagerActivity pager = run.pager.get();
        ExamSteps.choose(pager, 0);
        // The first question's stored answer must be choice 0.
        TestHost.waitFor("answer on the server", () -> ExamServer.answers(server, DTP_ID, PRACTICE_EXAM, 0).get(0) == 0);

        ExamSteps.tap(pager, "Next");
        // Letting the move finish makes the flag land on the second question, index 1.
        TestHost.settle(300);
        pager.findViewById(R.id.flag_button).performClick();
        TestHost.waitFor("flag on the server", () -> ExamServer.marked(server, DTP_ID, PRACTICE_EXAM, 0, 1));
        assertTrue(ExamSteps.shown(pager).contains("2 of 3"));

        pager.findViewById(R.id.pause_button).performClick();
        assertTrue(pager.isFinishing());
        ExamSteps.backToDetails(run);
        // One pause recorded, not yet resumed; the same entry turns true on continue.
        TestHost.waitFor("pause on the server", () -> ExamServer.pausesResumed(server, DTP_ID, PRACTICE_EXAM, 0).equals(Collections.singletonList(false)));
        assertTrue(ExamServer.started(server, DTP_ID, PRACTICE_EXAM, 0));

        ExamSteps.tap(run.details.get(), "Continue exam");
        run.details.pause();
        // Continue starts a new pager, so the run's controller is replaced before use.
        run.pager = ExamSteps.opened(ExamPagerActivity.class);
        pager = run.pager.get();
        // The block reopens on the question it was paused on.
        assertTrue(ExamSteps.shown(pager).contains("2 of 3"));
        TestHost.waitFor("pause ended on the server", () -> ExamServer.pausesResumed(server, DTP_ID, PRACTICE_EXAM, 0).equals(Collections.singletonList(true)));

        pager.findViewById(R.id.stop_button).performClick();
        MessageDialog confirm = ExamSteps.opened(MessageDialog.class).get();
        // With one of three answered, two are reported unanswered.
        assertTrue(ExamSteps.shown(confirm).contains("You have 2 unanswered questions. Do you want to stop anyway?"));
        confirm.findViewById(R.id.button1).performClick();
        TestHost.waitFor("block ended on the server", () -> ExamServer.ended(server, DTP_ID, PRACTICE_EXAM, 0));
        assertTrue(pager.isFinishing());
        // -1 marks the two questions left unanswered after choice 0.
        assertEquals(Arrays.asList(0, -1, -1), ExamServer.answers(server, DTP_ID, PRACTICE_EXAM, 0));
    }
}
