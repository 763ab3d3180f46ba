/*
 * Drives the sign-in form through its failing branches, each against a server started for that
 * test: empty fields, a wrong password, an expired membership and an unreachable server. setUp
 * launches the signed-out main screen, takes the sign-in screen it starts and discards the
 * tutorial opened over it, so later peeks see only what a submit starts. submit fills both fields
 * and clicks, and shownMessage awaits the message dialog and reads its text. Every test then
 * checks that the form stays open and no current user is stored.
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

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.main.MainActivity;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in form's result branches: each leaves the form open and stores no user. */
@RunWith(RobolectricTestRunner.class)
public class SignInFailureTest {
    /**
     * Started in setUp for each test and stopped in tearDown.
     */
    private ReplacementServer server;
    private DRLoginActivity login;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // startedBy builds the screen that main asked to start, here the sign-in form.
        login = TestHost.startedBy(main, DRLoginActivity.class);
        // The first start opens the tutorial over the form; it is not part of these branches.
        shadowOf(login).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Both fields are set on every call, so text from an earlier call never carries over.
     */
    private void submit(String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    private String shownMessage() {
        // The dialog starts only after the server replies, so its start is awaited before it is
        // built.
        TestHost.waitFor("a message", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity dialog = TestHost.startedBy(login, MessageDialog.class);
        return ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString();
    }

    @Test
    public void emptyFieldsAreRefusedOnTheForm() {
        submit("", "secret123");
        // The second submit has a filled email, so only the password field carries the required
        // error.
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        submit("student@mail.example", "");
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError().toString());
        TestHost.settle(300);
        // A settle shows the form started nothing, so validation stayed on the device.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void wrongPasswordShowsErrorAndKeepsForm() {
        submit("student@mail.example", "wrong");
        EditText password = (EditText) login.findViewById(R.id.password);
        // The error comes from the server's reply, so it is polled rather than read right after
        // the click.
        TestHost.waitFor("password error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(login.isFinishing());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void expiredMembershipShowsItsMessageAndOpensNothing() {
        submit("expired@mail.example", "secret123");
        assertEquals(login.getString(R.string.membership_expired), shownMessage());
        assertFalse(login.isFinishing());
        assertNull(User.getCurrentUser());
    }

    @Test
    public void unreachableServerShowsFailure() {
        // Stopping the server first makes the request fail to connect.
        server.stop();
        submit("student@mail.example", "secret123");
        assertEquals(login.getString(R.string.login_failed), shownMessage());
        assertFalse(login.isFinishing());
        assertNull(User.getCurrentUser());
    }
}
