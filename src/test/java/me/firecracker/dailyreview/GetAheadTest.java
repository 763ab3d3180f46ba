/*
 * With every question of to-dos 301 and 302 answered, the review row shows none left and its
 * details screen offers get-ahead. Asking for 2 adds a get_ahead to-do holding two questions.
 * Asking for 5 shows "1 available" and an "Oops!" dialog, and adds nothing. The second test passes
 * the results back and checks that the main screen opens the newest get_ahead to-do.
 */
package me.firecracker.dailyreview;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import me.firecracker.common.ui.GetAheadActivity;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.ReviewServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** With every review done, get ahead with extra questions, and the new to-do opens; asking for more than there are gets the app's message. */
public class GetAheadTest extends WithServer {
    /**
     * Fills in the count, posts it and settles 1500 ms before the caller inspects the screen and
     * the server.
     */
    private static GetAheadActivity ask(ReviewAssignmentDetailsActivity d, int count) {
        GetAheadActivity ga = ReviewSteps.open(d, "Get ahead", GetAheadActivity.class).get();
        ((EditText) ga.findViewById(R.id.count)).setText(String.valueOf(count));
        ga.findViewById(R.id.post_ahead).performClick();
        TestHost.settle(1500);
        return ga;
    }

    @Test
    public void createsTheExtraTaskAndRefusesMoreThanAvailable() {
        ReviewServer.answerAll(server, 301, 4);
        ReviewServer.answerAll(server, 302, 3);
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        ActivityController<ReviewAssignmentDetailsActivity> details = ReviewSteps.open(main, "0 more questions to review", ReviewAssignmentDetailsActivity.class);
        ReviewAssignmentDetailsActivity d = details.get();
        assertEquals("Review answers", ReviewSteps.text(d, R.id.review_questions_button));

        GetAheadActivity ga = ask(d, 2);
        assertTrue(ga.isFinishing());
        // There are 2 get_ahead to-dos after one request, so one already existed. The new one is
        // at index 1 and must hold the 2 questions asked for.
        List<Integer> aheads = ReviewServer.todos(server, 1, "get_ahead");
        assertEquals(2, aheads.size());
        assertEquals(2, ReviewServer.questions(server, aheads.get(1)).size());

        ga = ask(d, 5);
        assertNotNull(Views.find(ga.getWindow().getDecorView(), "1 available"));
        MessageDialog message = TestHost.startedBy(ga, MessageDialog.class);
        assertEquals("Oops!", ReviewSteps.text(message, R.id.txtHeader));
        assertEquals("Mark topics", ReviewSteps.text(message, R.id.button1));
        // The count is still 2, so the refused request created no to-do.
        assertEquals(2, ReviewServer.todos(server, 1, "get_ahead").size());
        Views.tap(message, "Cancel");
        assertTrue(ga.isFinishing());

        ReviewSteps.backToMain(d, main);
        assertNotNull(Views.shown(main), Views.find(main.getWindow().getDecorView(), "2 more questions to review"));
    }

    @Test
    public void theCreatedTaskOpens() {
        ReviewServer.answerAll(server, 301, 4);
        ReviewServer.answerAll(server, 302, 3);
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        ReviewAssignmentDetailsActivity d = ReviewSteps.open(main, "0 more questions to review", ReviewAssignmentDetailsActivity.class).get();
        TestHost.returnResult(ask(d, 2), d);
        assertTrue(d.isFinishing());
        TestHost.returnResult(d, main);
        ReviewAssignmentDetailsActivity opened = TopicsKit.next(main, ReviewAssignmentDetailsActivity.class);
        List<Integer> aheads = ReviewServer.todos(server, 1, "get_ahead");
        // The last get_ahead id counts as the newest one. The -1 default makes a missing extra
        // fail the comparison.
        assertEquals(aheads.get(aheads.size() - 1).intValue(), opened.getIntent().getIntExtra("QUESTION_SET_ID", -1));
    }
}
