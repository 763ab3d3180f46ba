/*
 * Drives topic search from the side menu. A two-letter query lists nothing and leaves the search
 * background shown. A three-letter query shows a result count and groups topics under their tag's
 * path. With the adapter's page limit lowered to one, the list fetches the second match as a
 * further page. Tapping a topic row then opens the topic screen with that topic's id.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic_search.TopicSearchAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Topic search from the side menu; fewer than three letters list nothing; pages load by offset. */
@RunWith(RobolectricTestRunner.class)
public class TopicSearchTest extends WithServer {
    /**
     * Submits the query the way the keyboard's search key would, then lets pending work settle
     * before the caller inspects the list.
     */
    private static void search(MainActivity main, String text) {
        EditText field = main.findViewById(R.id.search_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestHost.settle(300);
    }

    @Test
    public void searchListsMatchingTopicsByPathAndLoadsFurtherPages() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // The menu entry's id comes from TheApp.RM() rather than from R.id.
        TopicsKit.menu(main, TheApp.RM().get_id_nav_topic_search_button());
        ListView list = main.findViewById(R.id.topic_list);

        search(main, "ca");
        // "ca" is below the three-letter minimum, so no request fills the adapter.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_bg).getVisibility());

        search(main, "car");
        TestHost.waitFor("results", () -> "2 results".equals(TopicsKit.text(main, R.id.search_result)));
        // Each topic comes under a header with its tag's path.
        assertTrue(TopicsKit.shows(list, "USMLE Step 1>Physiology"));
        assertTrue(TopicsKit.shows(list, "Myocardial Infarction"));

        // One topic a page: the footer row asks for the next page at offset 1.
        ((TopicSearchAdapter) list.getAdapter()).setLimit(1);
        // The search runs again so the new limit of one applies from the first page onward.
        search(main, "car");
        // Both topics can only be shown once the footer row has fetched the page at offset 1.
        TestHost.waitFor("second page", () -> TopicsKit.shows(list, "Myocardial Infarction") && TopicsKit.shows(list, "Cardiac Cycle"));
        // The adapter's own item count, 2, holds the one topic from each page.
        assertEquals(2, ((TopicSearchAdapter) list.getAdapter()).getItemCount());

        int row = 1;
        // With one topic per header, position 1 is the first topic row. It is passed as both the
        // position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
        TopicViewActivity topic = TopicsKit.next(main, TopicViewActivity.class);
        // The tapped row is expected to be topic 101.
        assertEquals(101, topic.getIntent().getIntExtra(TopicViewActivity.TOPIC_ID, -1));
    }
}
