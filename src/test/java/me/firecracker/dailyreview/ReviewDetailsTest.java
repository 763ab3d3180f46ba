package me.firecracker.dailyreview;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.ReviewServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The review task's details, its three tabs, and "update task" after the marks changed. */
public class ReviewDetailsTest extends WithServer {
    @Test
    public void tabsShowTheTaskAndUpdateTaskRebuildsItFromTheNewMarks() {
        // The user marked Diabetes Mellitus urgent elsewhere, so today's review is out of date.
        ReviewServer.mark(server, 1, 106, 1);
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        ReviewAssignmentDetailsActivity d = ReviewSteps.open(main, "4 more questions to review", ReviewAssignmentDetailsActivity.class).get();

        assertEquals("Review 4 more questions", ReviewSteps.text(d, R.id.questions_more_count_title));
        // Best day of the last seven: two recalls (the streak itself depends on the device's day).
        assertEquals("2", ReviewSteps.text(d, R.id.peers_count));
        assertEquals("Do questions", ReviewSteps.text(d, R.id.do_questions));
        assertNotNull(Views.find(d.getWindow().getDecorView(), "Your marks have changed"));

        // Risk of forgetting: the four marked review questions never recalled share the top bar.
        Views.tap(d, "Prioritization");
        TestHost.settle(1500);
        assertEquals("4", ReviewSteps.text(d, R.id.max_text));

        Views.tap(d, "Coverage");
        TestHost.settle(500);
        ListView list = d.findViewById(R.id.topic_list);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) rows.addAll(Views.texts(adapter.getView(i, null, list)));
        assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("Cardiac Cycle", "Starling Forces", "Myocardial Infarction", "Heart Failure")));

        Views.tap(d, "Update task");
        TestHost.waitFor("the new review", () -> !ReviewServer.todos(server, 1, "daily_review").contains(301));
        TestHost.settle(1500);
        List<Integer> reviews = ReviewServer.todos(server, 1, "daily_review");
        assertEquals(1, reviews.size());
        assertTrue(ReviewServer.questions(server, reviews.get(0)).contains(116));
        assertEquals(View.GONE, d.findViewById(R.id.dialog_placeholder).getVisibility());

        ReviewSteps.backToMain(d, main);
        assertNotNull(Views.shown(main), Views.find(main.getWindow().getDecorView(), "8 more questions to review"));
    }
}
