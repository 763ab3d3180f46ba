/*
 * Drives MessageDialog through its static ShowMessage and ShowWebMessage methods and records which
 * callback ran, in order, in ran. In the three-button form, the second button runs only "no" and
 * finishes the dialog. The two-button form hides the third button, and Back finishes it without
 * running either callback. A dashboard scorecard tap with mobile and Wi-Fi network info cleared
 * shows a one-button no-network notice, and its OK starts nothing further. For the web message, OK
 * runs nothing and tapping the message text runs its callback. The one-callback notice treats Back
 * as OK.
 */
package me.firecracker.dailyreview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.main.MainActivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message dialogs: yes/no/cancel, and the one-button notice where Back means OK. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest extends WithServer {
    /**
     * Callbacks append their label here. JUnit makes a new test instance for each test method, so
     * each test starts with an empty list.
     */
    private final List<String> ran = new ArrayList<>();
    @Test
    public void buttonsRunTheirCallbackAndTheNoNetworkNoticeShowsOk() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        MessageDialog.ShowMessage(main, "Stop the exam?", "Your answers are kept.",
                "Yes", note("yes"), "No", note("no"), "Cancel", note("cancel"), "test");
        MessageDialog dialog = TestHost.startedBy(main, MessageDialog.class);
        assertEquals("Stop the exam?", text(dialog, R.id.txtHeader));
        assertEquals(asList("Yes", "No", "Cancel"), asList(text(dialog, R.id.button1), text(dialog, R.id.button2), text(dialog, R.id.button3)));
        dialog.findViewById(R.id.button2).performClick();
        assertEquals(asList("no"), ran);
        assertTrue(dialog.isFinishing());

        MessageDialog.ShowMessage(main, "Continue?", "The score is low.", "Yes", note("yes"), "No", note("no"), "test");
        dialog = TestHost.startedBy(main, MessageDialog.class);
        assertEquals(View.GONE, dialog.findViewById(R.id.button3).getVisibility());
        // Back on the two-button dialog finishes it but, as the next check shows, runs neither the
        // Yes nor the No callback.
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());
        assertEquals(asList("no"), ran);

        // The no-network notice of the dashboard's scorecard button (shown in DTP mode): one button.
        main.findViewById(R.id.nav_study_mode).performClick();
        MenuSteps.dialog(main).findViewById(R.id.study_mode_dtp_checkbox).performClick();
        // The study-mode dialog is closed with its back button before the scorecard button is
        // waited for.
        MenuSteps.dialog(main).findViewById(R.id.back).performClick();
        View scorecard = main.findViewById(R.id.add_subject_button);
        TestHost.waitFor("scorecard button", () -> scorecard.getVisibility() == View.VISIBLE);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the mobile and the Wi-Fi network info leaves the app with no connection,
        // so the scorecard tap shows the notice.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        scorecard.performClick();
        dialog = TestHost.startedBy(main, MessageDialog.class);
        assertEquals(main.getString(R.string.no_network_title), text(dialog, R.id.txtHeader));
        assertEquals(main.getString(R.string.no_network_msg), text(dialog, R.id.txtMsg));
        assertEquals("OK", text(dialog, R.id.button1));
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(dialog.isFinishing());
        // OK on the notice only closes it; no scorecard screen or other activity follows while
        // offline.
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }

    @Test
    public void webMessageOpensOnTapOfTheMessageAndBackCountsAsOk() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        MessageDialog.ShowWebMessage(main, "Server error", new SpannableString("See http://status.example"), note("link"), "test");
        MessageDialog dialog = TestHost.startedBy(main, MessageDialog.class);
        dialog.findViewById(R.id.button1).performClick();
        // OK on a web message does not run the link callback.
        assertTrue(ran.isEmpty());

        MessageDialog.ShowWebMessage(main, "Server error", new SpannableString("See http://status.example"), note("link"), "test");
        dialog = TestHost.startedBy(main, MessageDialog.class);
        dialog.findViewById(R.id.txtMsg).performClick();
        assertEquals(asList("link"), ran);

        // This overload takes a single callback, and Back triggers it just as OK would.
        MessageDialog.ShowMessage(main, "Sorry", "No cases available.", note("ok"), "test");
        dialog = TestHost.startedBy(main, MessageDialog.class);
        dialog.onBackPressed();
        // "link" stays first because ran is not cleared between the steps of one test.
        assertEquals(asList("link", "ok"), ran);
        assertTrue(dialog.isFinishing());
    }

    /**
     * Builds a callback that appends what to ran, so the order of runs can be asserted.
     */
    private Runnable note(final String what) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(what);
            }
        };
    }

    /**
     * Returns the text of the dialog's TextView with the given id.
     */
    private static String text(MessageDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
