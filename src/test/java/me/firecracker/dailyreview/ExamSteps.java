package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import me.firecracker.common.TheApp;
import me.firecracker.common.ui.exam.AvailableExamsActivity;
import me.firecracker.common.ui.exam.ExamDetailsActivity;
import me.firecracker.common.ui.exam.ExamFragment;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerFragment;
import me.firecracker.common.ui.main.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The steps the exam tests share: reading and tapping what is on screen, opening screens. */
final class ExamSteps {
    private ExamSteps() {}

    /** What the screen shows once laid out, as the next frame would (lists fill their rows then). */
    static String shown(Activity a) {
        return String.join(" | ", Views.texts(laidOut(a)));
    }

    private static View laidOut(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
        return root;
    }

    /** The first shown text view under v whose text contains part, or null. */
    static TextView find(View v, String part) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), part);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the shown text containing part, or its nearest ancestor that listens for taps. */
    static void tap(Activity a, String part) {
        View v = find(laidOut(a), part);
        if (v == null) throw new AssertionError("no \"" + part + "\" on screen: " + shown(a));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Taps the list row at position as the list view does. */
    static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * Waits until an activity of the given type is started and builds and shows it. Started
     * intents form one queue for the whole app; others found before it are dropped.
     */
    static <T extends Activity> ActivityController<T> opened(Class<T> type) {
        Intent[] found = new Intent[1];
        TestHost.waitFor(type.getSimpleName(), () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        });
        ActivityController<T> c = Robolectric.buildActivity(type, found[0]).setup();
        TestHost.settle(300);
        return c;
    }

    /** Opens the side menu's "Exams" and waits until the user's exams are listed (all users here have some). */
    static ExamFragment openExams(MainActivity main) {
        main.findViewById(TheApp.RM().get_id_nav_exam_button()).performClick();
        TestHost.settle(300);
        ExamFragment f = (ExamFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // The spinner shows (when nothing is listed yet) until the exams have come after the sessions.
        TestHost.waitFor("my exams", () -> f.getView() != null && f.getView().findViewById(R.id.exam_list_panel).getVisibility() == View.VISIBLE
                && f.getView().findViewById(R.id.net_progress).getVisibility() != View.VISIBLE);
        return f;
    }

    /** The page of the question the pager shows. */
    static View page(ExamPagerActivity pager) {
        int current = ((ViewPager) pager.findViewById(R.id.container)).getCurrentItem();
        for (Fragment f : pager.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExamPagerFragment && f.getArguments().getInt("section_number") == current) return f.getView();
        }
        throw new AssertionError("no page " + current);
    }

    /** Taps the answer choice at position (0 is A) on the shown question. */
    static void choose(ExamPagerActivity pager, int position) {
        tapRow((ListView) page(pager).findViewById(R.id.list_choice_answer), position);
    }

    /** The seconds the pager's countdown shows ("mm:ss"). */
    static int secondsShown(ExamPagerActivity pager) {
        String[] t = ((TextView) pager.findViewById(R.id.timer_title)).getText().toString().split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    /** Screens of one run through an exam: the main screen, the exam's details and its pager. */
    static final class Run {
        MainActivity main;
        ActivityController<ExamDetailsActivity> details;
        ActivityController<ExamPagerActivity> pager;
    }

    /**
     * The dedicated-prep user (seed account 4) signs in, opens Exams, "Start new exam", the only
     * available exam (the two-block practice exam), and taps "Start exam" there.
     */
    static Run startPracticeExam() {
        Run run = new Run();
        run.main = TestHost.signIn(DTP_USER, "secret123");
        openExams(run.main);
        tap(run.main, "Start new exam");
        ActivityController<AvailableExamsActivity> available = opened(AvailableExamsActivity.class);
        TestHost.waitFor("available exams", () -> ((ListView) available.get().findViewById(R.id.list)).getCount() > 0);
        tapRow((ListView) available.get().findViewById(R.id.list), 0);
        run.details = opened(ExamDetailsActivity.class);
        tap(run.details.get(), "Start exam");
        run.pager = opened(ExamPagerActivity.class);
        run.details.pause();
        return run;
    }

    /** Leaves the pager (it has finished) and comes back to the details screen. */
    static void backToDetails(Run run) {
        run.pager.pause().stop().destroy();
        run.details.resume();
        TestHost.settle(300);
    }

    /** The dedicated-prep user signs in, opens Exams, "Completed" and the first completed exam's results. */
    static ExamResultsActivity openCompletedResults() {
        MainActivity main = TestHost.signIn(DTP_USER, "secret123");
        openExams(main);
        tap(main, "Completed");
        tapRow((ListView) main.findViewById(R.id.complited_list), 0);
        return opened(ExamResultsActivity.class).get();
    }

    static final String DTP_USER = "dtp@mail.example";
    static final int DTP_ID = 4;
    static final int PRACTICE_EXAM = 4;

    /** A test with the replacement server running, on the seed data. */
}
