/*
 * Walks every to-do row of the seeded account and checks which activity each tap starts and with
 * which extras. A table pairs each row's text with the activity class name below the common ui
 * package and the expected extras. task finds a row by exact text, and extras renders an intent's
 * extras as a sorted key=value string; both are package-visible, and OpenFinishedSubjectTest
 * reuses extras.
 */
package me.firecracker.dailyreview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

import me.firecracker.common.ui.main.MainActivity;
import server.MainScreenState;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Each kind of to-do row opens the screen of its kind with that to-do. */
@RunWith(RobolectricTestRunner.class)
public class OpenTaskTest extends WithServer {
    @Before
    public void deviceInUserZone() {
        TaskRows.deviceInUserZone();
    }

    @Test
    public void eachRowOpensTheScreenOfItsKind() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("task rows", () -> TaskRows.texts(main).contains("2 more questions to refresh"));
        // The Cardiology row's expected extras depend on this server value, so it is fetched
        // before the table is built.
        int block = MainScreenState.firstBlockSessionId(server, 701);
        // Each entry is row text, class name after me.firecracker.common.ui., and extras as
        // extras() prints them; an empty string means the intent carries no extras, as for Learn
        // 10 more topics.
        String[][] rows = {
                {"4 more questions to review", "details.questions.ReviewAssignmentDetailsActivity", "QUESTION_SET_ID=301"},
                {"Refresh: Myocardial Infarction", "topic.TopicViewActivity",
                        "review_type=SINGLE_TOPIC_ASSIGNMENT, single_topic_assignment=303, topic_id=104, topic_tag_id=-1"},
                {"Solve today's patient case", "details.daily_cv.DailyCVDetailsActivity", "QUESTION_SET_ID=304"},
                {"Learn 10 more topics", "details.learn_topics.LearnTopicsActivity", ""},
                {"3 more questions to review", "details.questions.ReviewAssignmentDetailsActivity", "QUESTION_SET_ID=302"},
                {"Extra case solved", "details.daily_cv.DailyCVDetailsActivity", "QUESTION_SET_ID=305"},
                {"Progress exam: 3 more cases", "details.quiz.WeeklyQuizDetailsActivity", "EXAM_ID=1, QUESTION_SET_ID=307"},
                {"Cardiology: 2 more cases", "details.quiz.WeeklyQuizDetailsActivity", "EXAM_BLOCK_SESSION_ID=" + block + ", QUESTION_SET_ID=308"},
                {"Week 1 | Lecture 1: The Cardiac Cycle", "details.lecture.LectureDetailsActivity", "QUESTION_SET_ID=306"},
                {"Week 1 | Quiz: 2 more cases", "details.quiz.WeeklyQuizDetailsActivity", "EXAM_ID=3, QUESTION_SET_ID=309"},
                {"2 more questions to refresh", "details.questions.ReviewAssignmentDetailsActivity", "QUESTION_SET_ID=310"},
        };
        // getNextStartedActivity takes the intent off the queue, so each row's check sees only the
        // activity its own tap started.
        for (String[] row : rows) {
            task(main, row[0]).performClick();
            TestHost.waitFor("screen of " + row[0], () -> shadowOf(main).peekNextStartedActivity() != null);
            Intent started = shadowOf(main).getNextStartedActivity();
            // The row text is the assertion message, so a failure names the row that misrouted.
            assertEquals(row[0], "me.firecracker.common.ui." + row[1], started.getComponent().getClassName());
            assertEquals(row[0], row[2], extras(started));
        }
    }

    /**
     * Matches the whole text exactly; on a miss it fails listing every row text, which shows how
     * the seed data differs.
     */
    static View task(MainActivity main, String text) {
        for (View line : TaskRows.lines(main)) {
            if (TaskRows.isTask(line) && TaskRows.text(line).equals(text)) return line;
        }
        throw new AssertionError("no task \"" + text + "\" in " + TaskRows.texts(main));
    }

    /**
     * Example: extras QUESTION_SET_ID=307 and EXAM_ID=1 give "EXAM_ID=1, QUESTION_SET_ID=307", as
     * the TreeSet sorts the keys; an intent with no bundle gives an empty string.
     */
    static String extras(Intent intent) {
        Bundle b = intent.getExtras();
        StringBuilder sb = new StringBuilder();
        // A null bundle is replaced by an empty set, so the loop body, which reads b, never runs
        // then.
        for (String key : new TreeSet<>(b == null ? new TreeSet<String>() : b.keySet())) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(key).append('=').append(b.get(key));
        }
        return sb.toString();
    }
}
