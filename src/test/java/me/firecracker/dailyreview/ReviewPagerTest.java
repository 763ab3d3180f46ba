/*
 * Walks one daily review end to end, from the dashboard row through the task details into the
 * question pager. The first card is snoozed, every card is rated 4, and the test checks the finish
 * card, the server's scores and timestamps, and the Firebase progress. It then taps Redo and goes
 * back out. Snoozing moves the first question to the end of the order, which Firebase stores for
 * user 1 and task 301 as the new index and the snoozed list. Back is handed down one screen at a
 * time, so each screen below gets its result and resumes, and the dashboard count falls from 4 to
 * 0.
 */
package me.firecracker.dailyreview;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;

import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import server.ReviewServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Work through today's review in the question pager, from the dashboard and back to it. */
public class ReviewPagerTest extends WithServer {
    @Test
    public void snoozeRateEveryCardFinishAndSeeTheProgressOnTheDashboard() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        ActivityController<ReviewAssignmentDetailsActivity> details = ReviewSteps.open(main, "4 more questions to review", ReviewAssignmentDetailsActivity.class);
        QuestionsActivity q = ReviewSteps.open(details.get(), "Do questions", QuestionsActivity.class).get();
        assertEquals("4 questions to go", ReviewSteps.text(q, R.id.quest_to_go));
        assertTrue(ReviewSteps.html(ReviewSteps.page(q).findViewById(R.id.wv_question)).contains("Which heart sound"));

        // Snooze the first card: it goes to the back of the set, and the snooze reaches Firebase.
        Views.tap(ReviewSteps.page(q), "Snooze");
        // The card falls away; as a device's View.draw does, the animation reports through the main thread.
        View card = ReviewSteps.page(q);
        // The fall only completes when initialize is called and its listener posts to the main
        // looper, which advance(500) then runs on the test clock.
        Animation fall = card.getAnimation();
        fall.initialize(card.getWidth(), card.getHeight(), card.getWidth(), card.getHeight());
        fall.setListenerHandler(new Handler(Looper.getMainLooper()));
        ReviewSteps.advance(500);
        TestHost.waitFor("the snooze in Firebase", () -> ReviewSteps.firebase("snoozes/1/301") != null);
        Map<?, ?> snooze = (Map<?, ?>) ReviewSteps.firebase("snoozes/1/301");
        // The order 111, 112, 114, 115 with 111 snoozed becomes 112, 114, 115, 111, and Firebase
        // returns whole numbers as Long.
        assertEquals(Arrays.asList(112L, 114L, 115L, 111L), snooze.get("index"));
        assertEquals(Arrays.asList(111L), snooze.get("snoozed"));
        assertTrue(ReviewSteps.html(ReviewSteps.page(q).findViewById(R.id.wv_question)).contains("Starling forces"));

        // Four ratings cover the four cards, after which the pager shows its finish card.
        for (int i = 0; i < 4; i++) ReviewSteps.rate(q, 4);
        View finish = ReviewSteps.page(q);
        assertNotNull(Views.find(finish, "You reviewed 4 questions"));
        assertEquals("4", ((android.widget.TextView) finish.findViewById(R.id.rate_value_green)).getText().toString());
        // Each question of task 301 must carry score 4 on the server.
        for (int id : new int[]{111, 112, 114, 115}) assertEquals(Integer.valueOf(4), ReviewServer.score(server, 301, id));
        assertNotNull(ReviewServer.startedAt(server, 301));
        assertNotNull(ReviewServer.completedAt(server, 301));
        // One answered entry per question in the set.
        assertEquals(4, ((Map<?, ?>) ReviewSteps.firebase("todoProgresses/301/answered")).size());

        // Redo goes back to the first card, already rated.
        Views.tap(finish, "Redo");
        TestHost.settle(500);
        // Item 0 is the first card, kept with its rating.
        assertEquals(0, ((ViewPager) q.findViewById(R.id.container)).getCurrentItem());

        ReviewSteps.back(q, details);
        ReviewSteps.backToMain(details.get(), main);
        // Views.shown(main) is the failure message, so a missing row reports what the dashboard
        // did show.
        assertNotNull(Views.shown(main), Views.find(main.getWindow().getDecorView(), "0 more questions to review"));
    }
}
