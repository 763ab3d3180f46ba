package me.firecracker.dailyreview;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.PreSignUpActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing up with an email that already has an account shows the user-exists message, and its
 * button ends sign-up with the code that returns to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpExistingEmailTest extends WithServer {
    @Test
    public void existingEmailOffersSignIn() {
        SignUpFlow flow = new SignUpFlow();
        flow.submit("student@mail.example", "secret123", "secret123");
        TestHost.waitFor("message", () -> shadowOf(flow.signUp).peekNextStartedActivity() != null);
        Activity dialog = TestHost.startedBy(flow.signUp, MessageDialog.class);
        assertEquals(flow.signUp.getString(R.string.error_user_exists), ((TextView) dialog.findViewById(R.id.txtMsg)).getText().toString());

        // Clicking the dialog's button sets the sign-up screen's result code checked next.
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(PreSignUpActivity.RESULT_TO_SIGN_IN, shadowOf(flow.signUp).getResultCode());
        // Passing the results back leaves the sign-in form open and no user stored.
        flow.returnResults();
        assertFalse(flow.login.isFinishing());
        assertNull(User.getCurrentUser());
    }
}
