/*
 * Starts the practice exam and checks the details text and the pager it opens. The second test
 * then removes the session's last block on the server and closes both screens. After that the exam
 * list and details must report only the part that is left. The exam store is deleted after each
 * test, since it lives in the JVM and would carry one test's exams into the next.
 */
package me.firecracker.dailyreview;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.ui.exam.ExamDetailsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import server.ExamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An exam's details, and Start: a session on the server and its first block in the pager. */
@RunWith(RobolectricTestRunner.class)
public class ExamDetailsTest extends WithServer {
    /** Both tests start the practice exam: the app's exam store, kept in the JVM, goes as on sign-out. */
    @After
    public void forgetExams() {
        // Without this, a started exam stays in the store and the next test's lists would show it.
        ExamStore.getInstance().delete();
    }

    @Test
    public void startCreatesTheSessionAndOpensItsFirstBlock() {
        ExamSteps.Run run = ExamSteps.startPracticeExam();
        String details = ExamSteps.shown(run.details.get());
        // Totals are the parts' sums: 3 + 3 = 6 questions and 5 + 5 = 10 minutes.
        assertTrue(details, details.contains("Cardiovascular and Renal Practice Exam | 2 blocks | 6 questions | 10 minutes"
                + " | Cardiovascular and Renal Practice Exam Part 1 | 3 questions | 5 minutes"
                + " | Cardiovascular and Renal Practice Exam Part 2 | 3 questions | 5 minutes"));

        List<Integer> blocks = ExamServer.blockIds(server, ExamSteps.DTP_ID, ExamSteps.PRACTICE_EXAM);
        assertEquals(2, blocks.size());
        ExamPagerActivity pager = run.pager.get();
        // The pager must open the first of the session's server blocks, at index 0.
        assertEquals((int) blocks.get(0), pager.getIntent().getIntExtra("QUESTION_SET_ID", 0));
        assertEquals(0, pager.getIntent().getIntExtra(ExamPagerActivity.BLOCK_INDEX_KEY, -1));
        String shown = ExamSteps.shown(pager);
        // 05:00 is the first block's 5 minutes; "1 of 3" is its first question.
        assertTrue(shown, shown.contains("05:00 | 1 of 3"));
        assertTrue(shown, shown.contains("Isovolumetric contraction"));
    }

    /** A session holding fewer parts than the exam has lists the parts it holds. */
    @Test
    public void aSessionHoldingOnlyItsFirstPartShowsThatPart() {
        ExamSteps.Run run = ExamSteps.startPracticeExam();
        // The block is dropped after start, then both screens are destroyed so reopening must load
        // the session again.
        ExamServer.dropLastBlock(server, ExamSteps.DTP_ID, ExamSteps.PRACTICE_EXAM);
        run.pager.pause().stop().destroy();
        run.details.stop().destroy();

        ExamSteps.openExams(run.main);
        // The list is waited on because it fills only after the server answers.
        TestHost.waitFor("the practice exam with one part", () -> ExamSteps.shown(run.main).contains("Cardiovascular and Renal Practice Exam | 1 blocks"));
        ListView list = run.main.findViewById(R.id.exam_list);
        // The row is found by its title and tapped by its position in the list.
        ExamSteps.tapRow(list, list.getPositionForView(ExamSteps.find(list, "Cardiovascular and Renal Practice Exam")));
        String details = ExamSteps.shown(ExamSteps.opened(ExamDetailsActivity.class).get());
        assertTrue(details, details.contains("Cardiovascular and Renal Practice Exam | 1 blocks | 3 questions | 5 minutes"
                + " | Cardiovascular and Renal Practice Exam Part 1 | 3 questions | 5 minutes"));
        // Checked separately so a leftover part 2 anywhere in the text fails.
        assertFalse(details, details.contains("Part 2"));
    }
}
