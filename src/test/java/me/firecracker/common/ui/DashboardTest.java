/*
 * Robolectric tests of the main screen against the server WithServer provides, with the device
 * zone moved to the user's zone before each test. The first test signs in and checks every
 * dashboard row by text prefix and the ring's counts. It then changes ratings on the server and
 * waits for reloads triggered by a ring tap and by pause/resume, then flips a section's show/hide
 * toggle. The second test renders with native graphics and checks that every line of the stacked
 * week rows has at least one line of real height.
 */
package me.firecracker.common.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.dailyreview.R;
import me.firecracker.dailyreview.TaskRows;
import me.firecracker.dailyreview.TestHost;
import me.firecracker.dailyreview.WithServer;
import server.MainScreenState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Today's dashboard after sign-in, refreshed by the ring and on resume, and its show/hide
 * toggle. In the ring's package, to read the numbers the ring draws.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends WithServer {
    @Before
    public void deviceInUserZone() {
        TaskRows.deviceInUserZone();
    }

    @Test
    public void showsTodaysTasksInSectionsAndRefreshes() {
        ActivityController<MainActivity> controller = TaskRows.signIn("student@mail.example", "secret123");
        MainActivity main = controller.get();
        TestHost.waitFor("saved refresh tasks", () -> TaskRows.texts(main).contains("2 more questions to refresh"));

        // Formatted in the New York zone with US names as day name, month name and day without
        // padding, to match the header the device shows after deviceInUserZone.
        String today = LocalDate.now(ZoneId.of("America/New_York")).format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US));
        List<String> expected = Arrays.asList(
                "Today's tasks | " + today,
                "4 more questions to review",
                "Refresh: Myocardial Infarction",
                "Solve today's patient case",
                "Learn 10 more topics",
                "Weekly tasks | Complete by ",
                "3 more questions to review",
                "Extra case solved",
                "Progress exam: 3 more cases",
                "Cardiology: 2 more cases",
                "", // today's custom review set: TaskList draws no text for it
                "Assigned this week | Hide complete",
                "Cardiology Block",
                "Week 1 | Lecture 1: The Cardiac Cycle",
                "Week 1 | Quiz: 2 more cases",
                "Saved refresh tasks | Hide complete",
                "Made ",
                "2 more questions to refresh");
        List<String> lines = TaskRows.texts(main);
        // Size is checked first, with the whole list as the message. A missing or extra row then
        // shows every row, instead of a confusing prefix mismatch further down.
        assertEquals(lines.toString(), expected.size(), lines.size());
        for (int i = 0; i < expected.size(); i++) {
            // Matching by prefix lets the entries that end early, such as "Made " or "Weekly tasks
            // | Complete by ", match rows with a changing tail. The empty entry matches any text.
            assertTrue(lines.get(i) + " / " + expected.get(i), lines.get(i).startsWith(expected.get(i)));
        }
        // The ring counts today's ratings by score: one 4 so far.
        RoundProgressBar ring = (RoundProgressBar) main.findViewById(R.id.round_progress);
        assertEquals(1, ring.mRealValue3);
        assertTrue(((TextView) main.findViewById(R.id.current_task_date)).getText().toString().startsWith("Today"));

        // Rated on another device: tapping the ring reloads the day from the server.
        MainScreenState.rate(server, 301, 111, 4);
        ring.performClick();
        // Row 1 is today's review count: 4 before this rating of set 301, and 3 after it.
        TestHost.waitFor("refresh by the ring", () -> TaskRows.texts(main).get(1).equals("3 more questions to review"));
        // The new rating of 4 moves mRealValue3 from 1 to 2.
        TestHost.waitFor("ring", () -> ring.mRealValue3 == 2);

        // Coming back to the app reloads it too.
        MainScreenState.rate(server, 301, 112, 2);
        // Pausing and resuming the activity reloads the day without a tap on the ring.
        controller.pause().resume();
        TestHost.waitFor("refresh on resume", () -> TaskRows.texts(main).get(1).equals("2 more questions to review"));
        // The rating of 2 appears as mRealValue1 rising to 1.
        TestHost.waitFor("ring", () -> ring.mRealValue1 == 1);

        // A finished refresh task is hidden and shown again by its section's toggle.
        MainScreenState.rate(server, 310, 111, 3);
        // Rating both questions of set 310 completes the refresh task, which then reads "0 more
        // questions to refresh".
        MainScreenState.rate(server, 310, 115, 5);
        ring.performClick();
        TestHost.waitFor("refresh task done", () -> TaskRows.texts(main).contains("0 more questions to refresh"));
        ViewGroup header = (ViewGroup) TaskRows.line(main, "Saved refresh tasks");
        // Child 1 of the section header is the toggle. Tapping it flips the label from "Hide
        // complete" to "Show complete".
        header.getChildAt(1).performClick();
        assertEquals("Saved refresh tasks | Show complete", TaskRows.text(TaskRows.line(main, "Saved refresh tasks")));
        assertFalse(TaskRows.texts(main).contains("0 more questions to refresh"));
        ((ViewGroup) TaskRows.line(main, "Saved refresh tasks")).getChildAt(1).performClick();
        // A second tap shows the finished task again.
        assertTrue(TaskRows.texts(main).contains("0 more questions to refresh"));
    }

    /** The rows under "Assigned this week" stack a week line over the name; both show whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weekRowsShowBothLines() {
        TestHost.startNativeGraphics(); // real text metrics
        MainActivity main = TaskRows.signIn("student@mail.example", "secret123").get();
        TestHost.waitFor("week rows", () -> TaskRows.texts(main).contains("Week 1 | Quiz: 2 more cases"));
        // Gives layout time to finish before the heights are read.
        TestHost.settle(100);
        for (String start : new String[]{"Week 1 | Lecture", "Week 1 | Quiz"}) {
            // Child 1 of a week row holds the stacked lines: the week line and the name.
            ViewGroup lines = (ViewGroup) ((ViewGroup) TaskRows.line(main, start)).getChildAt(1);
            for (int i = 0; i < lines.getChildCount(); i++) {
                TextView line = (TextView) lines.getChildAt(i);
                // A line shorter than its own line height would be clipped, so each must be at
                // least that tall.
                assertTrue(line.getText() + ": " + line.getHeight() + " px", line.getHeight() >= line.getLineHeight());
            }
        }
    }
}
