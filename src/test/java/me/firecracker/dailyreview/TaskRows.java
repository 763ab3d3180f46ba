package me.firecracker.dailyreview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.main.MainActivity;

/** Helpers of the main-screen tests: the dashboard's task list as the user reads it. */
public final class TaskRows {
    private TaskRows() {}

    /** The device keeps the seed student's zone, so the app's day is the server's day. */
    public static void deviceInUserZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    /** TestHost.signIn, keeping the main screen's controller to pause and resume it. */
    public static ActivityController<MainActivity> signIn(String email, String password) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Activity login = TestHost.startedBy(main, DRLoginActivity.class);
        TestHost.signInOnTheForm(login, email, password);
        TestHost.returnResult(login, main);
        TestHost.waitFor("main screen", () -> main.findViewById(R.id.main_pane) != null);
        return controller;
    }

    /** The list's lines in order: section headers, product and exam headers, task rows. */
    public static List<View> lines(Activity main) {
        ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.task_list)).getChildAt(0);
        List<View> lines = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup) lines.add(list.getChildAt(i));
        }
        return lines;
    }

    /** A task row has its icon column first. */
    public static boolean isTask(View line) {
        return ((ViewGroup) line).getChildAt(0) instanceof FrameLayout;
    }

    /** All texts of a view, joined by " | ". */
    public static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (t.isEmpty()) continue;
                if (sb.length() > 0) sb.append(" | ");
                sb.append(t);
            }
        }
        return sb.toString();
    }

    public static List<String> texts(Activity main) {
        List<String> texts = new ArrayList<>();
        for (View line : lines(main)) texts.add(text(line));
        return texts;
    }

    /** The first line whose text starts with the given text. */
    public static View line(Activity main, String start) {
        for (View line : lines(main)) {
            if (text(line).startsWith(start)) return line;
        }
        throw new AssertionError("no line \"" + start + "\" in " + texts(main));
    }
}
