package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.ui.main.MainActivity;
import server.TopicsServerView;

import static org.junit.Assert.assertEquals;

/** Mark changes: "Manage marks" moves every topic of a kind at once; unmarking drops the marks on the server. */
@RunWith(RobolectricTestRunner.class)
public class MarkRulesTest extends WithServer {
    /** From the "Manage marks" summary, opens a kind's list and changes all of them to the entry's kind. */
    private static void changeAll(MainActivity main, int kindButton, int entry) {
        main.findViewById(kindButton).performClick();
        TestHost.settle(100);
        main.findViewById(R.id.sss_change_all_btn).performClick();
        TestHost.settle(100);
        main.findViewById(entry).performClick();
        TestHost.settle(100);
    }

    @Test
    public void changeAllMovesAKindAndUnmarkClearsIt() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.productList(main);
        main.findViewById(R.id.btn_manage_marks).performClick();
        TestHost.settle(100);
        assertEquals("2 topics", TopicsKit.text(main, R.id.sss_topics_c));

        // Both current topics (101, 105) become past; the list keeps them and counts 0 current left.
        changeAll(main, R.id.sss_topics_c_btn, R.id.dialog_mark_past_layout);
        assertEquals("0", TopicsKit.text(main, R.id.sss_topics_count));
        main.findViewById(R.id.sss_dialog_back).performClick();
        TestHost.settle(100);
        assertEquals("3 topics", TopicsKit.text(main, R.id.sss_topics_p));
        TestHost.waitFor("past on the server", () -> Integer.valueOf(3).equals(TopicsServerView.marks(server, 1).get(105)));

        // Unmarking the three past topics leaves only the urgent one on the server.
        changeAll(main, R.id.sss_topics_p_btn, R.id.dialog_mark_unmark_layout);
        Map<Integer, Integer> urgentOnly = new HashMap<>();
        urgentOnly.put(104, 1);
        TestHost.waitFor("unmarked on the server", () -> urgentOnly.equals(TopicsServerView.marks(server, 1)));
        for (int topic : Arrays.asList(101, 102, 105)) assertEquals(0, TopicsMarksStore.getInstance().getMark(topic).kind);
        main.findViewById(R.id.sss_dialog_back).performClick();
        TestHost.settle(100);
        assertEquals("5 topics", TopicsKit.text(main, R.id.sss_topics_none));
    }
}
