package me.firecracker.dailyreview;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.exam.ExamDetailsActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.ExamServer;

import static me.firecracker.dailyreview.ExamSteps.DTP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Exam rule, the adaptive (CAT) block: each submitted answer brings the next question from the
 * server; after the 10th answer with a small standard error the app offers to end the block, and
 * once the pool is used up the session is finished.
 */
@RunWith(RobolectricTestRunner.class)
public class CatEndTest extends WithServer {
    private static final int ADAPTIVE_EXAM = 6;

    /** Both tests take the seeded block: the app's exam store, kept in the JVM, goes as on sign-out. */
    @After
    public void forgetExams() {
        ExamStore.getInstance().delete();
    }

    /** Signs in and continues the adaptive exam in progress; returns its pager. */
    private static ExamPagerActivity continueAdaptiveExam() {
        MainActivity main = TestHost.signIn(ExamSteps.DTP_USER, "secret123");
        ExamSteps.openExams(main);
        ExamSteps.tapRow((ListView) main.findViewById(R.id.exam_list), 0);
        ExamSteps.tap(ExamSteps.opened(ExamDetailsActivity.class).get(), "Continue exam");
        return ExamSteps.opened(ExamPagerActivity.class).get();
    }

    @Test
    public void tenthAnswerBringsTheNextQuestionAndTheOfferToEnd() {
        ExamPagerActivity pager = continueAdaptiveExam();
        // Seed: 9 of the pool's 11 questions answered, the 10th asked.
        assertTrue(ExamSteps.shown(pager).contains("10 of 10"));

        ExamSteps.choose(pager, 1);
        ExamSteps.tap(pager, "Submit");
        MessageDialog offer = ExamSteps.opened(MessageDialog.class).get();
        assertEquals(11, ExamServer.answers(server, DTP_ID, ADAPTIVE_EXAM, 0).size());
        assertTrue(ExamSteps.shown(pager).contains("10 of 11"));
        assertTrue(ExamSteps.shown(offer).contains("The score is too low"));
        // The submitted page shows the server's share of all answers under each choice: the seed
        // holds no other answer to this question, so B, just chosen, has them all.
        TestHost.waitFor("the submitted page's statistics", () -> ExamSteps.shown(pager).contains("CK-MB | 0% of students chose this | B"));
        assertTrue(ExamSteps.shown(pager).contains("Troponin I | 100% of students chose this | C | LDH | 0% of students chose this"));

        ExamSteps.tap(offer, "End Block");
        TestHost.waitFor("block ended on the server", () -> ExamServer.ended(server, DTP_ID, ADAPTIVE_EXAM, 0));
        // 6 of the 10 answers are right; the 11th question stays unanswered.
        ExamResultsActivity results = ExamSteps.opened(ExamResultsActivity.class).get();
        assertTrue(ExamSteps.shown(results).contains("6 | Correct | 4 | Incorrect | 1 | Unanswered"));
    }

    @Test
    public void flaggingWhileTheSubmitSyncsStillBringsTheNextQuestion() {
        ExamPagerActivity pager = continueAdaptiveExam();
        ExamSteps.choose(pager, 1);
        ExamSteps.tap(pager, "Submit");
        // Flagged before the submit's sync has come back: its own sync must not drop the submit's.
        pager.findViewById(R.id.flag_button).performClick();
        MessageDialog offer = ExamSteps.opened(MessageDialog.class).get();
        assertTrue(ExamSteps.shown(pager).contains("10 of 11"));
        assertTrue(ExamSteps.shown(offer).contains("The score is too low"));
    }

    @Test
    public void lastAnswerOfThePoolFinishesTheSession() {
        ExamPagerActivity pager = continueAdaptiveExam();
        ExamSteps.choose(pager, 1);
        ExamSteps.tap(pager, "Submit");
        ExamSteps.tap(ExamSteps.opened(MessageDialog.class).get(), "Continue");
        // The 11th question is the pool's last.
        pager.findViewById(R.id.exam_next).performClick();
        ExamSteps.choose(pager, 1);
        ExamSteps.tap(pager, "Submit");
        MessageDialog finished = ExamSteps.opened(MessageDialog.class).get();
        assertTrue(ExamSteps.shown(finished), ExamSteps.shown(finished).contains("Session finished | This block's question pool is used up."));

        ExamSteps.tap(finished, "Got It");
        TestHost.waitFor("block ended on the server", () -> ExamServer.ended(server, DTP_ID, ADAPTIVE_EXAM, 0));
        ExamResultsActivity results = ExamSteps.opened(ExamResultsActivity.class).get();
        assertTrue(ExamSteps.shown(results).contains("6 | Correct | 5 | Incorrect | 0 | Unanswered"));
    }
}
