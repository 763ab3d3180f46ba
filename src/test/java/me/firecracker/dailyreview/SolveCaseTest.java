/*
 * Signs in, seeds two earlier days through CaseSteps and opens the daily case's details screen. It
 * then walks the case: the case HTML, the lab values screen, the question, the options and the
 * right choice. After the answer is submitted, it checks the server's stored status and choice and
 * the result code handed back. It also checks that the streak and peers counts rise from 2 to 3,
 * that the dashboard shows the correct-answer text, and that the local recall row holds the choice
 * and is marked synced.
 */
package me.firecracker.dailyreview;

import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.DBHelper;
import me.firecracker.common.Model.Recall;
import me.firecracker.common.ui.LabValuesActivity;
import me.firecracker.common.ui.daily_cv.DailyCVActivity;
import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.CaseServer;

import static me.firecracker.dailyreview.CaseSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student solves today's patient case; the answer reaches the server, the streak and the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SolveCaseTest extends WithServer {
    @Test
    public void rightAnswerIsPostedAndCountsFollow() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // Together with the next line, this sets up the state under which the details screen is
        // expected to show 2 for both the streak and the peers count.
        streakDays(1, 1, "correct", 2, "correct");
        streakDays(2, 1, "correct", 2, "correct");
        DailyCVDetailsActivity details = openDailyCase(main);
        TextView streak = (TextView) details.findViewById(R.id.streak_count);
        TextView peers = (TextView) details.findViewById(R.id.peers_count);
        TestHost.waitFor("streak 2", () -> "2".equals(streak.getText().toString()) && "2".equals(peers.getText().toString()));

        tap(details.findViewById(R.id.do_questions));
        DailyCVActivity cv = TestHost.startedBy(details, DailyCVActivity.class);
        // The case text is looked for in the HTML last loaded into the web view, read through
        // shown().
        assertTrue(shown(cv.findViewById(R.id.wv_questionable)).contains("On day 5 he develops sudden dyspnea"));
        tap(cv.findViewById(R.id.laboratory));
        LabValuesActivity lab = TestHost.startedBy(cv, LabValuesActivity.class);
        assertEquals("Normal Lab Values", ((TextView) lab.findViewById(R.id.title)).getText().toString());
        assertTrue(shown(lab.findViewById(R.id.webview)).contains("Potassium"));

        // Reveals the question and then the options before the choice is picked from the answer
        // list.
        tap(cv.findViewById(R.id.btn_show_question));
        tap(cv.findViewById(R.id.btn_show_options));
        pick((ListView) cv.findViewById(R.id.list_choice_answer), RIGHT_CHOICE);
        tap(cv.findViewById(R.id.btn_submit_answer));
        // The finish layout turning visible marks that the reply to the posted answer has been
        // handled; only after that are the explanation texts and the server's stored state
        // checked.
        TestHost.waitFor("answer posted", () -> cv.findViewById(R.id.btn_finish_layout).getVisibility() == View.VISIBLE);
        assertNotNull(text(cv, "Papillary muscle rupture"));
        assertNotNull(text(cv, "Acute mitral regurgitation with flash pulmonary edema."));
        assertEquals("correct", CaseServer.status(server, DAILY_CASE, CASE_QUESTION));
        assertEquals(Integer.valueOf(RIGHT_CHOICE), CaseServer.choice(server, DAILY_CASE, CASE_QUESTION));

        tap(cv.findViewById(R.id.btn_finish));
        // The returned code is RESULT_CV_CORRECT; returnResult hands it to the details screen,
        // whose two counts are then expected to rise by one, from 2 to 3.
        assertEquals(DailyCVActivity.RESULT_CV_CORRECT, shadowOf(cv).getResultCode());
        TestHost.returnResult(cv, details);
        backTo(details);
        TestHost.waitFor("streak 3", () -> "3".equals(streak.getText().toString()) && "3".equals(peers.getText().toString()));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tab_results_button).getVisibility());

        details.finish();
        TestHost.returnResult(details, main);
        backTo(main);
        assertNotNull(text(main, string(R.string.diagnose_solve_todays_patient_case_correct)));
        // The answer is also kept in the local database: the recall row for the question must hold
        // the picked choice and have synced set to 1.
        Cursor row = Recall.getCursor(DBHelper.getWritableDatabase(TestHost.app()), CASE_QUESTION);
        assertTrue(row.moveToFirst());
        assertEquals(RIGHT_CHOICE, row.getInt(row.getColumnIndex("selected_possible_answer_id")));
        assertEquals(1, row.getInt(row.getColumnIndex("synced")));
        row.close();
    }

    /**
     * Reads the HTML that the web view last received through loadDataWithBaseURL; the cast fails
     * if the view is not a WebView.
     */
    private static String shown(View webView) {
        return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }
}
