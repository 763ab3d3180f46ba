package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;

import static org.robolectric.Shadows.shadowOf;

/** Steps the review tests share: opening screens as the user does, the question pager, what was loaded and stored. */
final class ReviewSteps {
    private ReviewSteps() {}

    /** Taps text on from and creates the screen of the given type that the tap started; the controller lets it be resumed later. */
    static <T extends Activity> ActivityController<T> open(final Activity from, final String text, final Class<T> type) {
        TestHost.waitFor("\"" + text + "\"", () -> Views.find(from.getWindow().getDecorView(), text) != null);
        Views.tap(from, text);
        TestHost.waitFor(type.getSimpleName() + " after tapping \"" + text + "\"", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
        ActivityController<T> c = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
        TestHost.settle(1500);
        return c;
    }

    /** From the dashboard: taps the task row, then "Do questions" on its details. */
    static QuestionsActivity questions(MainActivity main, String row) {
        Activity details = open(main, row, ReviewAssignmentDetailsActivity.class).get();
        return open(details, "Do questions", QuestionsActivity.class).get();
    }

    /** Leaves top with Back and returns to the screen below it, which gets top's result and resumes. */
    static void back(Activity top, ActivityController<?> below) {
        top.onBackPressed();
        TestHost.returnResult(top, below.get());
        below.pause().resume();
        TestHost.settle(1500);
    }

    /** Leaves top with Back and returns to the main screen, which refreshes on resume. */
    static void backToMain(Activity top, MainActivity main) {
        top.onBackPressed();
        TestHost.returnResult(top, main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        TestHost.settle(2500);
    }

    /** The shown card of the question pager. */
    static View page(QuestionsActivity q) {
        ViewPager pager = q.findViewById(R.id.container);
        for (Fragment f : q.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("section_number") == pager.getCurrentItem()) return f.getView();
        }
        throw new AssertionError("no card at " + pager.getCurrentItem());
    }

    /** On the shown recall card: Show answer, then the score; the pager moves on. */
    static void rate(QuestionsActivity q, int score) {
        View card = page(q);
        if (Views.find(card, "Show answer") != null) Views.tap(card, "Show answer");
        Views.tap(card, String.valueOf(score));
        TestHost.settle(1000);
    }

    /** The page a web view was last given. */
    static String html(View webView) {
        return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the main looper with its clock moved on, for animations and delayed work. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The value the Firebase stand-in holds at path (maps, lists, numbers), or null. */
    static Object firebase(String path) {
        final Object[] value = {null};
        ValueEventListener l = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(l);
        shadowOf(Looper.getMainLooper()).idle();
        FirebaseDatabase.getInstance().getReference().child(path).removeEventListener(l);
        return value[0];
    }
}
