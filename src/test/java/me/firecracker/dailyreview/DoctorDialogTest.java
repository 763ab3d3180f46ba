/*
 * Signs in, opens a solved case from the dashboard and walks its "What next?" dialog both ways.
 * Refresh must create a refresh set for the case's topics and open it in the question pager. Get
 * ahead must create a case set, close the case screen and have the dashboard start the case screen
 * on that new set. The ActivityController of the case screen is kept, so it can be brought back
 * after the pager and reused for the second path.
 */
package me.firecracker.dailyreview;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import server.ReviewServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The doctor dialog after a case: refresh the case's topics, or get ahead with more cases. */
public class DoctorDialogTest extends WithServer {
    @Test
    public void refreshOpensTheNewTaskAndGetAheadOpensTheNewCases() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // The controller, not just the activity, is kept so ReviewSteps.back can return to this
        // screen after the pager.
        ActivityController<DailyCVDetailsActivity> cases = ReviewSteps.open(main, "Extra case solved", DailyCVDetailsActivity.class);
        DailyCVDetailsActivity cv = cases.get();
        Views.tap(cv, "Results");
        Views.tap(cv, "What next?");
        TestHost.settle(1000);
        assertNotNull(Views.find(cv.getWindow().getDecorView(), "Sweet!"));

        // Refresh: both topics of the cases, 2 + 1 review questions.
        QuestionsActivity q = ReviewSteps.open(cv, "Refresh 3 questions", QuestionsActivity.class).get();
        assertEquals("3 questions to go", ReviewSteps.text(q, R.id.quest_to_go));
        List<Integer> refreshes = ReviewServer.todos(server, 1, "refresh");
        // The newest refresh set is taken as the last in the list, the one this tap created.
        int refresh = refreshes.get(refreshes.size() - 1);
        assertEquals(305, ReviewServer.related(server, refresh));
        // Three questions, two from one topic and one from the other, matching "3 questions to
        // go".
        assertEquals(Arrays.asList(115, 116, 119), ReviewServer.questions(server, refresh));
        ReviewSteps.back(q, cases);

        // Get ahead: two more cases from the marked topics; the dashboard opens them.
        Views.tap(cv, "What next?");
        Views.tap(cv, "Get ahead");
        TestHost.settle(500);
        assertNotNull(Views.find(cv.getWindow().getDecorView(), "2 available"));
        Views.tap(cv, "Get ahead with 2 cases");
        TestHost.waitFor("the new cases", () -> ReviewServer.todos(server, 1, "get_ahead_cv").size() == 2);
        // The case screen finishes itself once the sets exist; returning its result before then
        // would be too early.
        TestHost.waitFor("the case screen to close", cv::isFinishing);
        int created = ReviewServer.todos(server, 1, "get_ahead_cv").get(1);
        assertEquals(Arrays.asList(201, 202), ReviewServer.questions(server, created));
        // Handing the result to the dashboard is what makes it start the next screen checked
        // below.
        TestHost.returnResult(cv, main);
        TestHost.settle(500);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DailyCVDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // The -1 default makes a missing extra fail the comparison instead of passing silently.
        assertEquals(created, opened.getIntExtra("QUESTION_SET_ID", -1));
    }
}
