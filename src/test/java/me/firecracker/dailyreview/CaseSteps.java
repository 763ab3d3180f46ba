package me.firecracker.dailyreview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.UserDate;
import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Network.Streak;
import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;

/** Steps the daily-case tests share: finding and tapping what the user sees, and streak days. */
final class CaseSteps {
    static final int DAILY_CASE = 304;
    static final int CASE_QUESTION = 204;
    static final int RIGHT_CHOICE = 2041;
    static final int WRONG_CHOICE = 2043;

    private CaseSteps() {}

    /** The first shown TextView whose text is exactly this, or null. */
    static TextView text(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    static String string(int id) {
        return TestHost.app().getString(id);
    }

    /** Taps the view, or the nearest ancestor that takes taps, as a finger would. */
    static void tap(View view) {
        View v = view;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        TestHost.settle(100);
    }

    /** On the main screen, taps today's case row once its questions are in; returns the details screen. */
    static DailyCVDetailsActivity openDailyCase(MainActivity main) {
        final String row = string(R.string.diagnose_solve_todays_patient_case_initial);
        TestHost.waitFor("case row", () -> text(main, row) != null);
        TestHost.waitFor("case questions", () -> loaded(DAILY_CASE));
        tap(text(main, row));
        return TestHost.startedBy(main, DailyCVDetailsActivity.class);
    }

    static Assignment assignment(int id) {
        return User.getCurrentUser().getAssignmentById(id);
    }

    /** Whether the to-do is in the user's list with its questions downloaded. */
    static boolean loaded(int id) {
        Assignment a = assignment(id);
        return a != null && a.getQuestionsCount() > 0;
    }

    /** Back on a screen that another one covered: Android paused it and now resumes it. */
    static void backTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        TestHost.settle(200);
    }

    /** The TextView with this id in the row (an ancestor of the shown text) that holds one. */
    static TextView inRow(Activity activity, String rowText, int id) {
        View v = text(activity, rowText);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return (TextView) v.findViewById(id);
    }

    /** Picks the answer choice with this id in the shown choice list. */
    static void pick(ListView list, int choiceId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((IAnswer) list.getAdapter().getItem(i)).getId() == choiceId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TestHost.settle(100);
                return;
            }
        }
        throw new AssertionError("no choice " + choiceId);
    }

    /** The streak-day key daysAgo days before the user's today, as the app writes it. */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.setTime(new UserDate().getDateForComparison());
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return Streak.stringFromDate(c.getTime());
    }

    /** Sets a user's streak days in the Firebase stand-in: days ago, then "correct"/"incorrect". */
    static void streakDays(int userId, Object... daysAgoAndStatus) {
        Map<String, Object> days = new HashMap<>();
        for (int i = 0; i < daysAgoAndStatus.length; i += 2) {
            days.put(day((Integer) daysAgoAndStatus[i]), daysAgoAndStatus[i + 1]);
        }
        Map<String, Object> node = new HashMap<>();
        node.put("days", days);
        FirebaseDatabase.getInstance().getReference().child("cvStreaks/" + userId).updateChildren(node);
        TestHost.settle(100);
    }
}
