package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import server.ExamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** E3 an exam's details, and Start: a session on the server and its first block in the pager. */
@RunWith(RobolectricTestRunner.class)
public class ExamDetailsTest extends WithServer {
    @Test
    public void startCreatesTheSessionAndOpensItsFirstBlock() {
        ExamSteps.Run run = ExamSteps.startPracticeExam();
        String details = ExamSteps.shown(run.details.get());
        assertTrue(details, details.contains("Cardiovascular and Renal Practice Exam | 2 blocks | 6 questions | 10 minutes"
                + " | Cardiovascular and Renal Practice Exam Part 1 | 3 questions | 5 minutes"
                + " | Cardiovascular and Renal Practice Exam Part 2 | 3 questions | 5 minutes"));

        List<Integer> blocks = ExamServer.blockIds(server, ExamSteps.DTP_ID, ExamSteps.PRACTICE_EXAM);
        assertEquals(2, blocks.size());
        ExamPagerActivity pager = run.pager.get();
        assertEquals((int) blocks.get(0), pager.getIntent().getIntExtra("QUESTION_SET_ID", 0));
        assertEquals(0, pager.getIntent().getIntExtra(ExamPagerActivity.BLOCK_INDEX_KEY, -1));
        String shown = ExamSteps.shown(pager);
        assertTrue(shown, shown.contains("05:00 | 1 of 3"));
        assertTrue(shown, shown.contains("Isovolumetric contraction"));
    }
}
