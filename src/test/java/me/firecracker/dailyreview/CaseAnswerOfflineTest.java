/*
 * Takes the daily case to a chosen wrong answer, stops the local server and submits. It then
 * checks that the failed post kept the submit button, hid finish and explanation, and wrote
 * nothing to the server or to the streak days, while the device already counts the answer as
 * incorrect. After the server restarts on its old port and the right choice is picked, a second
 * submit posts "correct" and writes today's streak day. The server is stopped only after the
 * options are loaded and a choice is made, so only the post itself fails.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.ui.daily_cv.DailyCVActivity;
import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.CaseServer;

import static me.firecracker.dailyreview.CaseSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** An answer that can't be posted (server down) stays open for another submit, which posts it. */
@RunWith(RobolectricTestRunner.class)
public class CaseAnswerOfflineTest extends WithServer {
    @Test
    public void answerIsPostedOnceTheServerIsBack() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        DailyCVDetailsActivity details = openDailyCase(main);
        tap(details.findViewById(R.id.do_questions));
        DailyCVActivity cv = TestHost.startedBy(details, DailyCVActivity.class);
        tap(cv.findViewById(R.id.btn_show_question));
        tap(cv.findViewById(R.id.btn_show_options));
        ListView choices = (ListView) cv.findViewById(R.id.list_choice_answer);
        pick(choices, WRONG_CHOICE);

        // Takes the digits after the URL's last colon, so a URL ending in ":8080" gives 8080.
        // Restarting on that port keeps the address the app already uses.
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        server.stop();
        tap(cv.findViewById(R.id.btn_submit_answer));
        // The share button turning visible marks that the failed post has been handled; only then
        // do the asserts below describe the failed state.
        TestHost.waitFor("post failed", () -> cv.findViewById(R.id.share_button).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, cv.findViewById(R.id.btn_submit_answer).getVisibility());
        assertEquals(View.GONE, cv.findViewById(R.id.btn_finish_layout).getVisibility());
        assertEquals(View.GONE, cv.findViewById(R.id.explanation_layout).getVisibility());
        assertNull(CaseServer.status(server, DAILY_CASE, CASE_QUESTION));
        assertNull(TestHost.app().getFirebaseStorage().cvStreakDays());
        // The device already counts the pick as the case's answer.
        assertEquals(RecallStatus.incorrect, assignment(DAILY_CASE).getCVQuestionStatus());

        server.start(port);
        pick(choices, RIGHT_CHOICE);
        tap(cv.findViewById(R.id.btn_submit_answer));
        TestHost.waitFor("posted", () -> cv.findViewById(R.id.btn_finish_layout).getVisibility() == View.VISIBLE);
        assertEquals("correct", CaseServer.status(server, DAILY_CASE, CASE_QUESTION));
        // The streak day is written after the finish layout shows, so it needs its own wait;
        // day(0) is today's key.
        TestHost.waitFor("streak day", () -> TestHost.app().getFirebaseStorage().cvStreakDays() != null);
        assertEquals("correct", TestHost.app().getFirebaseStorage().cvStreakDays().optString(day(0)));
    }
}
