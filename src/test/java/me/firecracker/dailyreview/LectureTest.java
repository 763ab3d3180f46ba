/*
 * Signs in, opens the weekly lecture row from the main pane, and checks that the lecture screen
 * lists its two topics and that the add button on the "Cardiac Cycle" row toggles a to-do on the
 * test server. The button's label shows the state: add_to_do at first, remove after the first
 * click, and add_to_do again after the second. After adding, the newest id in user 1's "refresh"
 * to-do list on the server is taken as the added to-do, and its related item and questions are
 * checked. After removing, that id must be gone from the list.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import me.firecracker.common.ui.details.lecture.LectureDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.TopicsServerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The weekly lecture row opens its topics; a marked topic is added to the to-dos and removed again. */
@RunWith(RobolectricTestRunner.class)
public class LectureTest extends WithServer {
    /**
     * Reads the label of the add button inside the row whose text matches the topic; the test uses
     * this label to tell whether the topic is currently a to-do.
     */
    private static String button(View list, String topic) {
        return ((TextView) TopicsKit.row(list, topic).findViewById(R.id.add_topic_button)).getText().toString();
    }

    @Test
    public void lectureTopicIsAddedToTodosAndRemoved() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("lecture row", () -> TopicsKit.shows(main.findViewById(R.id.main_pane), "Lecture 1: The Cardiac Cycle"));
        TopicsKit.tap(main.findViewById(R.id.main_pane), "Lecture 1: The Cardiac Cycle");
        LectureDetailsActivity lecture = TopicsKit.next(main, LectureDetailsActivity.class);
        View list = lecture.findViewById(R.id.topic_list);
        // Two rows are expected, "Starling Forces" and "Cardiac Cycle", before any row is read.
        TestHost.waitFor("topics", () -> ((android.view.ViewGroup) list).getChildCount() == 2);
        assertTrue(TopicsKit.shows(list, "Starling Forces"));
        assertEquals(lecture.getString(R.string.add_to_do), button(list, "Cardiac Cycle"));

        TopicsKit.row(list, "Cardiac Cycle").findViewById(R.id.add_topic_button).performClick();
        TestHost.waitFor("added", () -> lecture.getString(R.string.remove).equals(button(list, "Cardiac Cycle")));
        List<Integer> refresh = TopicsServerView.todos(server, 1, "refresh");
        // The last entry of the list is taken as the to-do just added, so this relies on the
        // server appending new to-dos at the end.
        int added = refresh.get(refresh.size() - 1);
        assertEquals(306, TopicsServerView.todoRelated(server, added));
        assertEquals(Arrays.asList(111, 117), TopicsServerView.todoQuestions(server, added));

        // The same button is clicked a second time; its label returning to add_to_do marks the
        // removal.
        TopicsKit.row(list, "Cardiac Cycle").findViewById(R.id.add_topic_button).performClick();
        TestHost.waitFor("removed", () -> lecture.getString(R.string.add_to_do).equals(button(list, "Cardiac Cycle")));
        assertTrue(!TopicsServerView.todos(server, 1, "refresh").contains(added));
    }
}
