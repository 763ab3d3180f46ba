package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.details.quiz.WeeklyQuizDetailsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.ExamServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The weekly diagnostic is loaded in the background; a weekly quiz to-do and a
 * daily-subject to-do open their details and then their block.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizTaskTest extends WithServer {
    private static final int STUDENT = 1;
    @Test
    public void quizAndDailySubjectTasksOpenTheirBlocks() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // Seed to-do 307: the weekly diagnostic of exam 1 gets a session, linked to the to-do.
        TestHost.waitFor("diagnostic session", () -> ExamServer.todoSessionId(server, 307) != 0);
        assertEquals(ExamServer.sessionId(server, STUDENT, 1), ExamServer.todoSessionId(server, 307));

        ExamSteps.tap(main, "Quiz: 2 more cases");
        WeeklyQuizDetailsActivity quiz = ExamSteps.opened(WeeklyQuizDetailsActivity.class).get();
        TestHost.waitFor("quiz details", () -> ExamSteps.shown(quiz).contains("Start Quiz"));
        assertTrue(ExamSteps.shown(quiz).contains("Let's answer some questions"));
        ExamSteps.tap(quiz, "Start Quiz");
        ExamPagerActivity pager = ExamSteps.opened(ExamPagerActivity.class).get();
        // Seed to-do 309: the week 1 quiz, exam 3.
        int quizSession = ExamServer.sessionId(server, STUDENT, 3);
        assertNotEquals(0, quizSession);
        // The to-do made the session when it loaded; Start asked again and got the same one.
        assertEquals(1, ExamServer.sessionCount(server, STUDENT, 3));
        assertEquals(quizSession, ExamServer.todoSessionId(server, 309));
        assertEquals((int) ExamServer.blockIds(server, STUDENT, 3).get(0), pager.getIntent().getIntExtra("QUESTION_SET_ID", 0));
        assertTrue(ExamSteps.shown(pager).contains("04:00 | 1 of 2"));

        ExamSteps.tap(main, "Cardiology: ");
        WeeklyQuizDetailsActivity subject = ExamSteps.opened(WeeklyQuizDetailsActivity.class).get();
        TestHost.waitFor("daily subject details", () -> ExamSteps.shown(subject).contains("Do Cases"));
        ExamSteps.tap(subject, "Do Cases");
        ExamPagerActivity cases = ExamSteps.opened(ExamPagerActivity.class).get();
        // Seed session 701 of the daily subject, in tutor mode: answers are submitted one by one.
        assertEquals((int) ExamServer.blockIds(server, STUDENT, 2).get(0), cases.getIntent().getIntExtra("QUESTION_SET_ID", 0));
        assertTrue(ExamSteps.shown(cases).contains("Solve cases | 1 of 2"));
    }
}
