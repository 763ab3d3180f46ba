/*
 * Once both cases' questions are loaded, changes the choice on the extra case's second question
 * and checks how that question's recall and the case's overall status follow. It then sets wrong
 * answers on both cases and checks that the dashboard rows change after a pause and resume. The
 * Question and Recall objects come from the user's live assignment, so each change carries over to
 * the next assert.
 */
package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.Question;
import me.firecracker.common.Model.Recall;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.ui.main.MainActivity;

import static me.firecracker.dailyreview.CaseSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A case answer's status (correct, incorrect, unanswered), a to-do's status from its cases,
 * and the dashboard rows that show it.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseAnswerStatusTest extends WithServer {
    /**
     * The extra case, read alongside CaseSteps' DAILY_CASE.
     */
    private static final int EXTRA_CASE = 305;
    @Test
    public void statusFollowsTheChosenAnswers() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("cases", () -> loaded(EXTRA_CASE) && loaded(DAILY_CASE));
        Assignment extra = assignment(EXTRA_CASE);
        // Case 205 is answered correctly on the server, case 206 not yet.
        assertEquals(RecallStatus.correct, extra.getCVQuestionStatus());
        // Index 1 reads the second question alone, while the no-argument form gives the case's
        // overall status.
        assertEquals(RecallStatus.unanswered, extra.getCVQuestionStatus(1));

        Question second = extra.getQuestionById(206);
        // Choice 2062 makes the recall incorrect and pulls the whole case to incorrect; 2061 then
        // restores correct on both.
        Recall recall = second.updateCVRecall(EXTRA_CASE, 2062);
        assertEquals(RecallStatus.incorrect, recall.getStatus(EXTRA_CASE));
        assertEquals(RecallStatus.incorrect, extra.getCVQuestionStatus());
        second.updateCVRecall(EXTRA_CASE, 2061);
        assertEquals(RecallStatus.correct, recall.getStatus(EXTRA_CASE));
        assertEquals(RecallStatus.correct, extra.getCVQuestionStatus());
        // Choice 2051 leaves this recall unanswered, yet the case's overall status stays correct
        // rather than dropping.
        second.updateCVRecall(EXTRA_CASE, 2051);
        assertEquals(RecallStatus.unanswered, recall.getStatus(EXTRA_CASE));
        assertEquals(RecallStatus.correct, extra.getCVQuestionStatus());

        assertNotNull(text(main, string(R.string.diagnose_solve_todays_patient_case_initial)));
        assignment(DAILY_CASE).getQuestionById(CASE_QUESTION).updateCVRecall(DAILY_CASE, WRONG_CHOICE);
        second.updateCVRecall(EXTRA_CASE, 2062);
        // The main screen's rows show the new answers only after it is paused and resumed.
        backTo(main);
        assertNotNull(text(main, string(R.string.diagnose_solve_todays_patient_case_incorrect)));
        assertNotNull(text(main, string(R.string.task_list_getahead_cv_solved)));
    }
}
