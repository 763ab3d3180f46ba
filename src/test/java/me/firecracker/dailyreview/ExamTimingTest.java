package me.firecracker.dailyreview;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.ui.exam.ExamDetailsActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.ExamServer;

import static me.firecracker.dailyreview.ExamSteps.DTP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Exam rule, timing: the countdown is the block's minutes less the time since its start, not
 * counting closed pauses; at zero the block ends on its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamTimingTest extends WithServer {
    private static final int ADAPTIVE_EXAM = 6;
    @Test
    public void countdownLeavesOutPausesAndEndsTheBlockAtZero() {
        MainActivity main = TestHost.signIn(ExamSteps.DTP_USER, "secret123");
        ExamSteps.openExams(main);
        long before = ExamServer.startedSecondsAgo(server, DTP_ID, ADAPTIVE_EXAM, 0);
        ActivityController<ExamPagerActivity> pager = continueAdaptive(main);
        long after = ExamServer.startedSecondsAgo(server, DTP_ID, ADAPTIVE_EXAM, 0);
        // 20 minutes, started some minutes ago, with one closed pause of a minute (seed).
        int left = ExamSteps.secondsShown(pager.get());
        assertTrue(left + " s left", left >= 20 * 60 - after + 60 - 1 && left <= 20 * 60 - before + 60);
        pager.get().onBackPressed();
        pager.pause().stop().destroy();

        // Twenty minutes later: the exams list brings the start as the server holds it.
        ExamServer.passMinutes(server, DTP_ID, ADAPTIVE_EXAM, 0, 20);
        int block = ExamServer.blockIds(server, DTP_ID, ADAPTIVE_EXAM).get(0);
        ExamSteps.openExams(main);
        TestHost.waitFor("start from the server", () -> System.currentTimeMillis()
                - ExamStore.getInstance().findExamBlockSessionById(block).getStartedAt().getTime() > 20 * 60 * 1000);
        pager = continueAdaptive(main);
        assertTrue(pager.get().isFinishing());
        assertTrue(ExamSteps.shown(ExamSteps.opened(ExamResultsActivity.class).get()).contains("Adaptive Practice"));
        TestHost.waitFor("block ended on the server", () -> ExamServer.ended(server, DTP_ID, ADAPTIVE_EXAM, 0));
        assertEquals(0, ExamSteps.secondsShown(pager.get()));
    }

    /** Exams, the adaptive exam in progress, Continue. */
    private static ActivityController<ExamPagerActivity> continueAdaptive(MainActivity main) {
        ExamSteps.tapRow((ListView) main.findViewById(R.id.exam_list), 0);
        ExamDetailsActivity details = ExamSteps.opened(ExamDetailsActivity.class).get();
        ExamSteps.tap(details, "Continue exam");
        return ExamSteps.opened(ExamPagerActivity.class);
    }
}
