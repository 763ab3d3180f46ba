/*
 * Checks that logging out pushes a locally recorded recall score to the server before the sign-in
 * screen opens, and that the current user is then cleared. The test waits for a daily-review
 * assignment with questions and writes a score of 1 for its first question straight into the local
 * database. It confirms the server does not hold that recall yet, taps log out, and checks the
 * server again only after DRLoginActivity has been started.
 */
package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.DBHelper;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet.Kind;
import me.firecracker.common.Model.Question;
import me.firecracker.common.Model.User;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.ServerState;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest extends WithServer {
    /**
     * Returns the first daily_review assignment of the current user that has at least one
     * question. It returns null when there is no user, no assignment list or no such assignment,
     * so it serves both as a wait condition and as the lookup.
     */
    private static Assignment dailyReview() {
        User user = User.getCurrentUser();
        if (user == null || user.getAssignments() == null) return null;
        for (Assignment a : user.getAssignments())
            if (a.isKind(Kind.daily_review) && a.getQuestions() != null && a.getQuestions().length > 0) return a;
        return null;
    }

    @Test
    public void logOutSyncsRecallsClearsDataAndShowsSignIn() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("today's review", () -> dailyReview() != null);
        TestHost.settle(1000);
        Assignment review = dailyReview();
        IQuestion question = review.getQuestions()[0];
        ((Question) question).setScore(review.getId(), 1,
                DBHelper.getWritableDatabase(TheApp.getStaticApplicationContext()), false);
        // The server lists recalls as "<question id>:<score>"; the score here is 1, matching the
        // setScore call above.
        String recall = question.getId() + ":1";
        assertFalse(ServerState.recalls(server, "student@mail.example").contains(recall));

        main.findViewById(R.id.nav_logout).performClick();
        TestHost.waitFor("sign-in screen", () -> org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null);
        TestHost.startedBy(main, DRLoginActivity.class);

        // This is checked only after the sign-in screen was started, so the score must already
        // have been synced by the time logout hands over to sign-in.
        assertTrue(ServerState.recalls(server, "student@mail.example").contains(recall));
        assertNull(User.getCurrentUser());
    }
}
