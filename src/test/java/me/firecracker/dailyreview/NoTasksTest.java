/*
 * With user 1's to-dos dropped on the server before sign-in, the dashboard shows the mark-topics
 * panel and hides both the task list and the wait panel. The panel's button then replaces the main
 * pane with ProductsFragment.
 */
package me.firecracker.dailyreview;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.product.ProductsFragment;
import server.MainScreenState;

import static org.junit.Assert.assertEquals;

/** A day without to-dos shows the mark-topics panel, which leads to the topics. */
@RunWith(RobolectricTestRunner.class)
public class NoTasksTest extends WithServer {
    /**
     * Runs before the test and applies the same TaskRows device setup that the main screen test
     * uses.
     */
    @Before
    public void deviceInUserZone() {
        TaskRows.deviceInUserZone();
    }

    @Test
    public void withoutTasksTheMarkTopicsPanelLeadsToTheTopics() {
        // The to-dos are dropped before sign-in, so the first dashboard load already finds none.
        MainScreenState.dropTodos(server, 1);
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("mark-topics panel", () -> main.findViewById(R.id.mark_topic_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.task_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.wait_panel).getVisibility());

        main.findViewById(R.id.mark_topic_panel_button).performClick();
        TestHost.waitFor("topics", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof ProductsFragment);
    }
}
