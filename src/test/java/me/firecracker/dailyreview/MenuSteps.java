package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import me.firecracker.common.ui.main.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Steps the side-menu and settings tests share. */
final class MenuSteps {
    private MenuSteps() {}

    /** Signs in as the seed student, forgets what was started on the way and opens the side menu. */
    static MainActivity signInAndOpenMenu() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("dashboard", () -> main.findViewById(R.id.dragView) != null);
        TestHost.settle(500);
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        main.mSideSlideLayout.openPane();
        TestHost.settle(100);
        return main;
    }

    /** The dialog the main screen shows in its dialog placeholder, or null. */
    static View dialog(MainActivity main) {
        return main.dialog_placeholder.getVisibility() == View.VISIBLE && main.dialog_placeholder.getChildCount() > 0
                ? main.dialog_placeholder.getChildAt(0) : null;
    }

    /** The next activity started anywhere in the app, or a failure. */
    static Intent nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("nothing was started");
        return next;
    }

    /** The HTML a web view was last given. */
    static String html(WebView view) {
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }
}
