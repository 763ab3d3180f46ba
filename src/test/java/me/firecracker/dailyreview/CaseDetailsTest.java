/*
 * Runs two scenarios on the case details screen. The first seeds streak days for two users, opens
 * today's case and waits for the streak and peers counts. It checks the title, the action label,
 * the hidden results tab and three grid cells, then goes back and opens the extra case from the
 * get-ahead row. There it checks the counts and adds, then removes, a Heart Failure refresh to-do
 * on the server. The second scenario adds that to-do, moves the extra case to yesterday on the
 * server, and checks that the case row leaves the list while the saved refresh tasks remain.
 * dayCell maps a days-ago value to its cell in the grid.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.UserDate;
import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.utils.DateUtils;
import server.CaseServer;
import server.MainScreenState;

import static me.firecracker.dailyreview.CaseSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Today's case details show the streak, the peers' best streak and the five-week grid; an extra
 * case's results list its topics, and a marked topic gets a linked refresh to-do and loses it again.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseDetailsTest extends WithServer {
    private static final int EXTRA_CASE = 305;
    /**
     * Passed with the extra case to look up the added to-do on the server.
     */
    private static final int HEART_FAILURE_REVIEW = 115;
    @Test
    public void detailsShowStreaksAndTopicToDos() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // Days 1 and 2 correct with day 3 unset make a run of 2 ending yesterday, the streak count
        // waited for below. User 2's five correct days match the peers' best of 5.
        streakDays(1, 1, "correct", 2, "correct", 4, "incorrect");
        streakDays(2, 1, "correct", 2, "correct", 3, "correct", 4, "correct", 5, "correct");
        DailyCVDetailsActivity details = openDailyCase(main);
        TextView streak = (TextView) details.findViewById(R.id.streak_count);
        TextView peers = (TextView) details.findViewById(R.id.peers_count);
        // Both counts fill in after the screen opens, so the test waits for the two texts together
        // instead of reading them once.
        TestHost.waitFor("streak 2, peers 5", () -> "2".equals(streak.getText().toString()) && "5".equals(peers.getText().toString()));
        assertEquals(string(R.string.diagnose_patient_case), ((TextView) details.findViewById(R.id.title)).getText().toString());
        assertEquals(string(R.string.solve_a_case), ((TextView) details.findViewById(R.id.do_questions)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.tab_results_button).getVisibility());
        ViewGroup month = (ViewGroup) details.findViewById(R.id.month_progress);
        assertEquals(R.drawable.day_correct, dayCell(month, 1));
        // Day 3 was never seeded, so its cell shows the empty drawable, while days 1 and 4 show
        // their seeded statuses.
        assertEquals(R.drawable.day_none, dayCell(month, 3));
        assertEquals(R.drawable.day_incorrect, dayCell(month, 4));
        details.finish();
        // Finishing the details screen and handing its result to main mimics leaving it before
        // main is resumed.
        TestHost.returnResult(details, main);
        backTo(main);

        String row = string(R.string.task_list_getahead_cv_solved);
        TestHost.waitFor("extra case", () -> text(main, row) != null && loaded(EXTRA_CASE));
        tap(text(main, row));
        DailyCVDetailsActivity extra = TestHost.startedBy(main, DailyCVDetailsActivity.class);
        TestHost.settle(300);
        assertEquals("1", ((TextView) extra.findViewById(R.id.q_count_correct)).getText().toString());
        assertEquals("1", ((TextView) extra.findViewById(R.id.q_count_unanswered)).getText().toString());
        // On the Diabetes Mellitus row the button reads mark-topic, while Heart Failure's reads
        // add-to-do, as topicButton checks next.
        assertEquals(string(R.string.mark_topic), inRow(extra, "Diabetes Mellitus", R.id.add_topic_button).getText().toString());
        assertEquals(string(R.string.add_to_do), topicButton(extra));
        tap(inRow(extra, "Heart Failure", R.id.add_topic_button));
        TestHost.waitFor("to-do added", () -> string(R.string.remove).equals(topicButton(extra)));
        int todo = CaseServer.refreshTodo(server, EXTRA_CASE, HEART_FAILURE_REVIEW);
        // A nonzero id from the server is taken as proof that the to-do exists; the same id is
        // checked gone after removal.
        assertTrue(todo != 0);
        tap(inRow(extra, "Heart Failure", R.id.add_topic_button));
        TestHost.waitFor("to-do removed", () -> string(R.string.add_to_do).equals(topicButton(extra)));
        assertFalse(CaseServer.hasTodo(server, todo));
    }

    /** A to-do added from a case stays in the saved refresh tasks once the case's day has ended. */
    @Test
    public void addedToDoOutlivesTheCasesDay() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        String row = string(R.string.task_list_getahead_cv_solved);
        TestHost.waitFor("extra case", () -> text(main, row) != null && loaded(EXTRA_CASE));
        tap(text(main, row));
        DailyCVDetailsActivity extra = TestHost.startedBy(main, DailyCVDetailsActivity.class);
        TestHost.settle(300);
        tap(inRow(extra, "Heart Failure", R.id.add_topic_button));
        TestHost.waitFor("to-do added", () -> string(R.string.remove).equals(topicButton(extra)));
        // The case moves to yesterday on the server while its details are still open; main sees
        // the change only after the return and resume below.
        MainScreenState.moveToYesterday(server, EXTRA_CASE);
        extra.finish();
        TestHost.returnResult(extra, main);
        backTo(main);

        TestHost.waitFor("the list without the case", () -> text(main, row) == null);
        TestHost.waitFor("both saved refresh tasks", () -> TaskRows.texts(main).contains("Refresh: Heart Failure")
                && TaskRows.texts(main).contains("2 more questions to refresh"));
    }

    private static String topicButton(DailyCVDetailsActivity details) {
        return inRow(details, "Heart Failure", R.id.add_topic_button).getText().toString();
    }

    /** The drawable of the grid cell that shows the streak day daysAgo (five rows of seven, today last). */
    private static int dayCell(ViewGroup month, int daysAgo) {
        // The grid holds 35 cells with today at index 34, so a day diff of 4 gives index 30.
        int index = 34 - DateUtils.getDayDiff(DateUtils.dateFromString(day(daysAgo)), UserDate.getNowDayDate());
        ViewGroup row = (ViewGroup) month.getChildAt(index / 7);
        // Row is index/7, and cells in the last row are read one child further on. Index 30 gives
        // row 4, child 3; index 26 gives row 3, child 5.
        View cell = row.getChildAt(index / 7 == 4 ? index % 7 + 1 : index % 7);
        // Robolectric's shadow reports the resource the background was created from, compared with
        // the day_ drawables.
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }
}
