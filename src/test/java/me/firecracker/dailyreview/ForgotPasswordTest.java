/*
 * Types an email on the login screen, taps the forgot-password button and reads the message dialog
 * the app starts next. A known account gets the sent-confirmation string, and an unknown one gets
 * the failure string.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.main.MainActivity;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private ReplacementServer server;
    private DRLoginActivity login;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = TestHost.startedBy(main, DRLoginActivity.class);
        shadowOf(login).getNextStartedActivity(); // the first-start tutorial
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the dialog's message text. The wait for a queued activity comes before the dialog is
     * taken, because the click does not start the dialog at once.
     */
    private String resetFor(String email) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        login.findViewById(R.id.forgot_button).performClick();
        TestHost.waitFor("a message", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity dialog = TestHost.startedBy(login, MessageDialog.class);
        return ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString();
    }

    @Test
    public void knownEmailGetsTheConfirmation() {
        // Both cases compare against the app's own string resources, so the test follows the
        // resource text instead of a copy of it.
        assertEquals(login.getString(R.string.password_reset_sent), resetFor("student@mail.example"));
    }

    @Test
    public void unknownEmailGetsTheError() {
        assertEquals(login.getString(R.string.password_reset_failed), resetFor("nobody@mail.example"));
    }
}
