/*
 * Checks that tapping the Cardiology daily-subject row, after the server marks session 701
 * finished, starts ExamResultsActivity and not the quiz details. The finished state is seeded
 * before sign-in, the test waits for the task list, then reads the started intent from
 * Robolectric's shadow and compares its extras as the sorted string OpenTaskTest.extras builds.
 */
package me.firecracker.dailyreview;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.MainScreenState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A daily subject whose exam block is finished opens its results, not the quiz details. */
@RunWith(RobolectricTestRunner.class)
public class OpenFinishedSubjectTest extends WithServer {
    @Before
    public void deviceInUserZone() {
        TaskRows.deviceInUserZone();
    }

    @Test
    public void finishedDailySubjectOpensItsResults() {
        // Done before sign-in, so the task list the app loads at sign-in already sees the block as
        // finished.
        MainScreenState.finishExamSession(server, 701);
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // Waiting on this row's text makes sure the list has loaded before any row is tapped.
        TestHost.waitFor("task rows", () -> TaskRows.texts(main).contains("2 more questions to refresh"));
        TaskRows.line(main, "Cardiology").performClick();
        TestHost.waitFor("results", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ExamResultsActivity.class.getName(), started.getComponent().getClassName());
        // Extras are compared as one sorted string, so exactly these two keys must be present; the
        // block session id is read from the server rather than hard-coded.
        assertEquals("ASSIGNMENT_ID=308, EXAM_BLOCK_SESSION_ID=" + MainScreenState.firstBlockSessionId(server, 701),
                OpenTaskTest.extras(started));
    }
}
