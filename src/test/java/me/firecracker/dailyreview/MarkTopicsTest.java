/*
 * Marks the "Glomerular Filtration" topic urgent from its row in the Renal group and checks the
 * mark in four places. These are the in-memory marks store (kind 1), the urgent counter on screen,
 * the server's marks for user 1 (topic 103), and the weekly topics held in Firebase storage. It
 * then nulls the store's static instance and signs in again, so a counter reaching "1" shows the
 * mark was read back from the server rather than kept in memory.
 */
package me.firecracker.dailyreview;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import server.TopicsServerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A topic row's mark menu marks the topic at once, on the server, in this week's topics and after a restart. */
@RunWith(RobolectricTestRunner.class)
public class MarkTopicsTest extends WithServer {
    @Test
    public void markedTopicShowsAtOnceOnServerInWeeklyTopicsAndAfterRestart() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.productList(main);
        TopicsKit.tap(main.findViewById(R.id.tags_list), "Renal");
        // The counter starts at "0", so the later "1" can only come from this mark.
        assertEquals("0", TopicsKit.text(main, R.id.total_mark_urgent_count));

        TopicsKit.mark(TopicsKit.row(main.findViewById(R.id.tags_list), "Glomerular Filtration"), R.id.mark_urgent_layout);
        // Kind 1 is the same value the server is expected to hold for topic 103 below.
        assertEquals(1, TopicsMarksStore.getInstance().getMark(103).kind);
        assertEquals("1", TopicsKit.text(main, R.id.total_mark_urgent_count));
        TestHost.waitFor("mark on the server", () -> Integer.valueOf(1).equals(TopicsServerView.marks(server, 1).get(103)));
        TestHost.waitFor("weekly topic", () -> TheApp.getInstance().getFirebaseStorage().getWeeklyTopics().contains(103));

        // A restart starts with no marks in memory and reads them from the server.
        ReflectionHelpers.setStaticField(TopicsMarksStore.class, "mInstance", null);
        // The second sign-in runs against an empty marks store, so the urgent count can only come
        // from marks loaded again.
        MainActivity again = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.productList(again);
        TopicsKit.tap(again.findViewById(R.id.tags_list), "Renal");
        TestHost.waitFor("mark read back", () -> "1".equals(TopicsKit.text(again, R.id.total_mark_urgent_count)));
        assertEquals(1, TopicsMarksStore.getInstance().getMark(103).kind);
    }
}
