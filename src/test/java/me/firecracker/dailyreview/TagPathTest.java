/*
 * Both tests sign in and end on the product list showing a tag's children. The first searches
 * topics for diabetes and clicks the header row that carries the path. It checks the title, the
 * back title and the listed tags, goes one level deeper, then presses back twice to reach the
 * product root. The second opens a topic and finds the Physiology link in the path web view's
 * HTML. It feeds that link's href to the web view client, then returns the topic screen's result
 * to the main screen, which opens that tag.
 */
package me.firecracker.dailyreview;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tag-tree paths: a search result's path and a topic's path link open the product list at that tag; back climbs the path to the root. */
@RunWith(RobolectricTestRunner.class)
public class TagPathTest extends WithServer {
    /**
     * Presses the product back button, lets the list redraw for 100 ms and checks which title is
     * now shown.
     */
    private static void back(MainActivity main, String title) {
        main.findViewById(R.id.product_back).performClick();
        TestHost.settle(100);
        assertEquals(title, TopicsKit.text(main, R.id.product_title));
    }

    @Test
    public void pathOpensItsTagAndBackClimbsToTheRoot() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.menu(main, TheApp.RM().get_id_nav_topic_search_button());
        EditText field = main.findViewById(R.id.search_text);
        field.setText("diabetes");
        // Starts the search the way the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = main.findViewById(R.id.topic_list);
        TestHost.waitFor("result", () -> TopicsKit.shows(results, "USMLE Step 1>Pathology"));
        // The header row holds the path USMLE Step 1>Pathology>Endocrine: its product, then the tag
        // above the last element, where the list scrolls to that element.
        results.performItemClick(results.getChildAt(0), 0, 0);
        TestHost.waitFor("product list at the tag", () -> main.findViewById(R.id.tags_list) != null
                && "Pathology".equals(TopicsKit.text(main, R.id.product_title)));
        // The back title names the level above the current tag.
        assertEquals("USMLE Step 1", TopicsKit.text(main, R.id.back_title));
        assertTrue(TopicsKit.shows(main.findViewById(R.id.tags_list), "Endocrine"));

        TopicsKit.tap(main.findViewById(R.id.tags_list), "Endocrine");
        assertEquals("Pathology", TopicsKit.text(main, R.id.back_title));
        assertTrue(TopicsKit.shows(main.findViewById(R.id.tags_list), "Diabetes Mellitus"));
        back(main, "Pathology");
        // The last step back leaves the tag levels: the product name now shows in the spinner
        // title, and the product's top tags are listed.
        main.findViewById(R.id.product_back).performClick();
        TestHost.settle(100);
        assertEquals("USMLE Step 1", TopicsKit.text(main, R.id.product_spinner_title));
        assertTrue(TopicsKit.shows(main.findViewById(R.id.tags_list), "Physiology"));
    }

    @Test
    public void topicPathLinkOpensItsTag() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicViewActivity topic = TopicsKit.openTopic(main, "Cardiovascular", "Cardiac Cycle");
        WebView path = topic.findViewById(R.id.path_parent);
        TestHost.waitFor("path links", () -> ReviewSteps.html(path).contains(">Physiology</a>"));
        // Captures the href between single quotes that comes right before the Physiology anchor
        // text.
        Matcher link = Pattern.compile("href='([^']+)'>Physiology</a>").matcher(ReviewSteps.html(path));
        assertTrue(link.find());

        // Calls the client's URL handling directly, as a tap on the link would; returnResult then
        // hands the topic screen's result to the main screen, where the tag is opened.
        shadowOf(path).getWebViewClient().shouldOverrideUrlLoading(path, link.group(1));
        TestHost.returnResult(topic, main);
        TestHost.waitFor("product list at the tag", () -> "Physiology".equals(TopicsKit.text(main, R.id.product_title)));
        assertTrue(TopicsKit.shows(main.findViewById(R.id.tags_list), "Renal"));
    }
}
