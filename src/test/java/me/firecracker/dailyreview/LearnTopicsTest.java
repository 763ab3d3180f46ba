/*
 * Marks a Renal topic from the product list and checks that the dashboard's learn count drops from
 * 10 to 9. The learn list then shows that topic and opens it with topic id 103. "Browse content"
 * finishes the list, and once its result reaches the main screen, the main screen shows the
 * product list with its default product.
 */
package me.firecracker.dailyreview;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.learn_topics.LearnTopicsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A topic marked this week shows on the dashboard's learn row and in its list; Browse goes to the products. */
@RunWith(RobolectricTestRunner.class)
public class LearnTopicsTest extends WithServer {
    @Test
    public void topicMarkedThisWeekIsListedToLearn() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("learn row", () -> TopicsKit.shows(main.findViewById(R.id.main_pane), "Learn 10 more topics"));
        TopicsKit.productList(main);
        TopicsKit.tap(main.findViewById(R.id.tags_list), "Renal");
        TopicsKit.mark(TopicsKit.row(main.findViewById(R.id.tags_list), "Glomerular Filtration"), R.id.mark_past_layout);

        TopicsKit.menu(main, TheApp.RM().get_id_nav_todo_tasks_button());
        // One topic was marked, so the row goes from 10 to 9.
        TestHost.waitFor("learn row", () -> TopicsKit.shows(main.findViewById(R.id.main_pane), "Learn 9 more topics"));
        TopicsKit.tap(main.findViewById(R.id.main_pane), "Learn 9 more topics");
        LearnTopicsActivity learn = TopicsKit.next(main, LearnTopicsActivity.class);
        ListView list = learn.findViewById(R.id.topic_list);
        TestHost.waitFor("topic row", () -> TopicsKit.shows(list, "Glomerular Filtration"));
        // Position 1 is clicked with id 1, and the check is on the topic id extra of the screen
        // this starts.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(103, TopicsKit.next(learn, TopicViewActivity.class).getIntent().getIntExtra(TopicViewActivity.TOPIC_ID, -1));

        // "Browse content" hands back to the main screen, which opens the user's product list.
        learn.findViewById(R.id.browse_content).performClick();
        assertTrue(learn.isFinishing());
        // The finished list's result is handed to the main screen by hand, and only then is the
        // product list waited for.
        TestHost.returnResult(learn, main);
        TestHost.waitFor("product list", () -> main.findViewById(R.id.tags_list) != null);
        TestHost.waitFor("default product", () -> "USMLE Step 1".equals(TopicsKit.text(main, R.id.product_spinner_title)));
    }
}
