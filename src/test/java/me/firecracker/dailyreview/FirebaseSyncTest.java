package me.firecracker.dailyreview;

import android.app.Activity;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.MainScreenState;

import static org.junit.Assert.assertEquals;

/**
 * What other devices write to Firebase reaches the open screens through its listeners: a to-do's
 * progress updates the dashboard, and the case streak (counted by the stand-in from the days) and
 * the best streak of all users update the patient-case screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseSyncTest extends WithServer {
    @Before
    public void deviceInUserZone() {
        TaskRows.deviceInUserZone();
    }

    @Test
    public void otherDevicesProgressAndStreaksReachTheScreens() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("task rows", () -> TaskRows.texts(main).contains("4 more questions to review"));

        // Two questions of today's review answered on another device.
        Map<String, Object> answered = new HashMap<>();
        answered.put("111", 5);
        answered.put("112", 3);
        Map<String, Object> progress = new HashMap<>();
        progress.put("userId", "1");
        progress.put("answered", answered);
        FirebaseDatabase.getInstance().getReference().child("todoProgresses/301").updateChildren(progress);
        TestHost.waitFor("dashboard", () -> TaskRows.texts(main).get(1).equals("2 more questions to review"));
        assertEquals(0, MainScreenState.score(server, 301, 111));

        // Cases solved on other days: two days running for this user, three in a row once for user 3.
        OpenTaskTest.task(main, "Solve today's patient case").performClick();
        Activity details = TestHost.startedBy(main, DailyCVDetailsActivity.class);
        TextView streak = (TextView) details.findViewById(R.id.streak_count);
        TextView peers = (TextView) details.findViewById(R.id.peers_count);
        TestHost.waitFor("no streak yet", () -> streak.getText().toString().equals("0"));
        LocalDate today = LocalDate.now(ZoneId.of("America/New_York"));
        solvedOn(1, today.minusDays(1), today.minusDays(2), today.minusDays(5));
        solvedOn(3, today.minusDays(12), today.minusDays(11), today.minusDays(10));
        TestHost.waitFor("streaks", () -> streak.getText().toString().equals("2") && peers.getText().toString().equals("3"));
    }

    private static void solvedOn(int userId, LocalDate... days) {
        Map<String, Object> update = new HashMap<>();
        for (LocalDate day : days) update.put(day.toString(), "correct");
        FirebaseDatabase.getInstance().getReference().child("cvStreaks/" + userId + "/days").updateChildren(update);
    }
}
