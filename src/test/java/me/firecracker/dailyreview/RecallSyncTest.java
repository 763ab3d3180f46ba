package me.firecracker.dailyreview;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.List;

import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import server.ReviewServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Rules of recall sync: a changed score is sent again; a score given offline is sent with the next refresh. */
public class RecallSyncTest extends WithServer {
    @Test
    public void changedAndOfflineScoresReachTheServer() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        ActivityController<ReviewAssignmentDetailsActivity> details = ReviewSteps.open(main, "4 more questions to review", ReviewAssignmentDetailsActivity.class);
        QuestionsActivity q = ReviewSteps.open(details.get(), "Do questions", QuestionsActivity.class).get();
        ViewPager pager = q.findViewById(R.id.container);

        ReviewSteps.rate(q, 2);
        assertEquals(Integer.valueOf(2), ReviewServer.score(server, 301, 111));
        // Back to the first card, the user changes the score.
        pager.setCurrentItem(0, false);
        TestHost.settle(300);
        ReviewSteps.rate(q, 4);
        assertEquals(Integer.valueOf(4), ReviewServer.score(server, 301, 111));
        assertEquals("4/0", RateRecallTest.storedRecall(111));

        // Offline: the next score is kept on the device only.
        int port = URI.create(server.url()).getPort();
        server.stop();
        pager.setCurrentItem(1, false);
        TestHost.settle(300);
        ReviewSteps.rate(q, 3);
        assertEquals("3/0", RateRecallTest.storedRecall(112));
        List<String> before = ReviewServer.recalls(server, 1);
        assertFalse(before.get(before.size() - 1).startsWith("112:"));

        // Online again: the dashboard's refresh sends the pending score.
        server.start(port);
        ReviewSteps.back(q, details);
        ReviewSteps.backToMain(details.get(), main);
        TestHost.waitFor("the offline score on the server", () -> Integer.valueOf(3).equals(ReviewServer.score(server, 301, 112)));
        assertEquals(Integer.valueOf(4), ReviewServer.score(server, 301, 111));
        assertEquals("4/1", RateRecallTest.storedRecall(111));
    }
}
