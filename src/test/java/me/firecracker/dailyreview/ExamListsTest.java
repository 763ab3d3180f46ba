package me.firecracker.dailyreview;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.exam.AvailableExamsActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My exams (in progress, completed) and the exams open to start. */
@RunWith(RobolectricTestRunner.class)
public class ExamListsTest extends WithServer {
    @Test
    public void myExamsByStateThenTheExamsLeftToStart() {
        MainActivity main = TestHost.signIn(ExamSteps.DTP_USER, "secret123");
        ExamSteps.openExams(main);
        // The adaptive exam has asked 10 questions of its pool of 11; the row shows the pool once the
        // exam's blocks have come, else the questions asked, whichever request ends first.
        String shown = ExamSteps.shown(main);
        assertTrue(shown, shown.matches(".*In progress \\| Completed \\| Adaptive Practice \\| 1 blocks \\| 1[01] questions \\| 20 minutes.*"));
        assertFalse(shown, shown.contains("Endocrine and Heart Failure Check"));

        ExamSteps.tap(main, "Completed");
        shown = ExamSteps.shown(main);
        assertTrue(shown, shown.contains("Endocrine and Heart Failure Check | 2 of 3 | Correct | Took 4 min"));
        assertFalse(shown, shown.contains("Adaptive Practice"));

        ExamSteps.tap(main, "Start new exam");
        AvailableExamsActivity available = ExamSteps.opened(AvailableExamsActivity.class).get();
        ListView list = available.findViewById(R.id.list);
        TestHost.waitFor("available exams", () -> list.getCount() > 0);
        // Exams the user has a session of, and exams only to-dos give, are not offered.
        assertEquals(1, list.getCount());
        assertTrue(ExamSteps.shown(available).contains("Cardiovascular and Renal Practice Exam | 2 blocks | 6 questions | 10 minutes"));
    }
}
