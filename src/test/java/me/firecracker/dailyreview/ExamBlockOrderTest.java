/*
 * Starts the practice exam, stops its first block without answers, and returns to the details
 * screen, which must show part 1 as completed. Continue must open the second block, index 1, with
 * the server's second block id. Answering one question there and stopping leads to the results
 * screen, and the server must record the last block as ended. stop() holds the confirm sequence
 * both stops share.
 */
package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import server.ExamServer;

import static me.firecracker.dailyreview.ExamSteps.DTP_ID;
import static me.firecracker.dailyreview.ExamSteps.PRACTICE_EXAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Exam rules: blocks are taken in the server's order, the next unfinished one first; stopping
 * the last block shows the results, where unanswered questions count as neither right nor wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamBlockOrderTest extends WithServer {
    @Test
    public void continueOpensTheNextBlockAndTheLastShowsTheScore() {
        ExamSteps.Run run = ExamSteps.startPracticeExam();
        // Stops with nothing answered, so the first block ends with all three unanswered.
        stop(run.pager.get());
        TestHost.waitFor("first block ended", () -> ExamServer.ended(server, DTP_ID, PRACTICE_EXAM, 0));
        ExamSteps.backToDetails(run);
        assertTrue(ExamSteps.shown(run.details.get()).contains("Part 1 | Completed | Cardiovascular and Renal Practice Exam Part 2 | 3 questions"));

        ExamSteps.tap(run.details.get(), "Continue exam");
        // The details screen is paused before the pager is taken, as happens when a started
        // activity comes to the front.
        run.details.pause();
        run.pager = ExamSteps.opened(ExamPagerActivity.class);
        ExamPagerActivity pager = run.pager.get();
        // The pager's set id must equal the server's second block id, proving order follows the
        // server.
        assertEquals((int) ExamServer.blockIds(server, DTP_ID, PRACTICE_EXAM).get(1), pager.getIntent().getIntExtra("QUESTION_SET_ID", 0));
        assertEquals(1, pager.getIntent().getIntExtra(ExamPagerActivity.BLOCK_INDEX_KEY, -1));
        assertTrue(ExamSteps.shown(pager).contains("Papillary muscle rupture"));

        ExamSteps.choose(pager, 0);
        stop(pager);
        ExamResultsActivity results = ExamSteps.opened(ExamResultsActivity.class).get();
        // Six questions across both blocks: the one chosen counts correct, none wrong, five
        // unanswered (1 + 0 + 5 = 6).
        assertTrue(ExamSteps.shown(results).contains("1 | Correct | 0 | Incorrect | 5 | Unanswered"));
        TestHost.waitFor("last block ended", () -> ExamServer.ended(server, DTP_ID, PRACTICE_EXAM, 1));
    }

    /**
     * Clicks stop, confirms with the dialog's first button, then lets 300 ms pass for the block to
     * end and the next screen to start.
     */
    private static void stop(ExamPagerActivity pager) {
        pager.findViewById(R.id.stop_button).performClick();
        ExamSteps.opened(MessageDialog.class).get().findViewById(R.id.button1).performClick();
        TestHost.settle(300);
    }
}
