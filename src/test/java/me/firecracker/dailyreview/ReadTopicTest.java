package me.firecracker.dailyreview;

import android.net.Uri;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import io.branch.referral.Branch;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import server.TopicsServerView;

import static org.junit.Assert.assertEquals;

/** A topic's concepts, marking it from its header, "review this topic", and its Branch link. */
@RunWith(RobolectricTestRunner.class)
public class ReadTopicTest extends WithServer {
    @Test
    public void topicShowsConceptsTakesMarkAndStartsItsReview() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicViewActivity topic = TopicsKit.openTopic(main, "Renal", "Glomerular Filtration");
        LinearLayout concepts = topic.findViewById(R.id.content_parent);
        // Concepts arrive asynchronously, so the row count is polled rather than read once.
        TestHost.waitFor("concepts", () -> concepts.getChildCount() == 2);
        assertEquals("Glomerular Filtration", TopicsKit.text(topic, R.id.topic_name));
        List<Uri> links = Branch.getInstance().getLinks();
        // Only the newest link is checked, so links added earlier in the session do not affect the
        // result.
        assertEquals("103", links.get(links.size() - 1).getQueryParameter("topic"));

        // Not marked yet: the button asks for a mark and opens the mark menu.
        assertEquals(topic.getString(R.string.mark_to_review), TopicsKit.text(topic, R.id.btn_do_review));
        topic.findViewById(R.id.btn_do_review).performClick();
        // Lets the mark menu open before its current-mark entry is tapped.
        TestHost.settle(100);
        topic.findViewById(R.id.mark_current_layout).performClick();
        assertEquals(topic.getString(R.string.do_review_questions), TopicsKit.text(topic, R.id.btn_do_review));
        // The label changes at once, but the server write is polled for separately.
        TestHost.waitFor("mark on the server", () -> Integer.valueOf(2).equals(TopicsServerView.marks(server, 1).get(103)));

        topic.findViewById(R.id.btn_do_review).performClick();
        QuestionsActivity pager = TopicsKit.next(topic, QuestionsActivity.class);
        List<Integer> sets = TopicsServerView.todos(server, 1, "sss");
        int set = sets.get(sets.size() - 1);
        assertEquals(set, pager.getIntent().getIntExtra("QUESTION_SET_ID", -1));
        // The created set holds exactly one question, 113.
        assertEquals(Arrays.asList(113), TopicsServerView.todoQuestions(server, set));
    }
}
