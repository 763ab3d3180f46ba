/*
 * Exercises the side menu's product browser against the test server: the default product and its
 * top tags, drilling into a tag and opening a topic, going back to the top level, and picking
 * another product. The new choice is checked in the Firebase path users/1/defaultProductTree and
 * then by leaving and reopening the product list, which must show the new product's courses.
 */
package me.firecracker.dailyreview;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The side menu's product list, its tag drill-down with back, and the default product. */
@RunWith(RobolectricTestRunner.class)
public class ProductsBrowseTest extends WithServer {
    @Test
    public void browseTagsOpenTopicAndKeepChosenProduct() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.productList(main);
        View list = main.findViewById(R.id.tags_list);
        // The user's test picks the default product; its first tag level lists the sub-tags.
        assertEquals("USMLE Step 1", TopicsKit.text(main, R.id.product_spinner_title));
        assertTrue(TopicsKit.shows(list, "Renal"));
        assertEquals("1", TopicsKit.text(main, R.id.total_mark_urgent_count));

        TopicsKit.tap(list, "Renal");
        // After a tap the header shows the tag and the back title shows the level above it, here
        // the product.
        assertEquals("Renal", TopicsKit.text(main, R.id.product_title));
        assertEquals("USMLE Step 1", TopicsKit.text(main, R.id.back_title));
        TopicsKit.tap(list, "Glomerular Filtration");
        TopicViewActivity topic = TestHost.startedBy(main, TopicViewActivity.class);
        TestHost.waitFor("topic text", () -> TopicsKit.shows(topic.getWindow().getDecorView(), "Glomerular Filtration"));

        main.findViewById(R.id.product_back).performClick();
        // Gives queued work 100 ms so the top level is back before its views are read.
        TestHost.settle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.product_spinner).getVisibility());
        assertTrue(TopicsKit.shows(list, "Pathology"));

        // Another product from the spinner is written to Firebase and is the default next time.
        main.findViewById(R.id.product_spinner).performClick();
        // Lets the opened spinner list be shown before an item in it is tapped.
        TestHost.settle(400);
        TopicsKit.tap(main.findViewById(R.id.product_spinner_list), "Cardiology Block");
        assertTrue(TopicsKit.shows(list, "Week 1"));
        assertEquals("c60", TopicsKit.firebase("users/1/defaultProductTree"));
        // Going to the to-do screen and back makes the product list load again, so what it shows
        // next comes from the stored default.
        TopicsKit.menu(main, TheApp.RM().get_id_nav_todo_tasks_button());
        TopicsKit.menu(main, TheApp.RM().get_id_nav_product_list_button());
        TestHost.waitFor("course list", () -> TopicsKit.shows(main.findViewById(R.id.tags_list), "Week 2"));
        assertEquals("Cardiology Block", TopicsKit.text(main, R.id.product_spinner_title));
        // Checks that no tag outside the chosen product is left in the list.
        assertFalse(TopicsKit.shows(main.findViewById(R.id.tags_list), "Physiology"));
    }
}
