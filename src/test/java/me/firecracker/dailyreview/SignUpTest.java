/*
 * Drives the sign-up form twice through SignUpFlow: a mismatched second password must raise a
 * field error and keep the screen open. A matching pair must finish sign-up with RESULT_OK, and
 * that result is handed to the sign-in screen, which also finishes OK and leaves the new login as
 * the current user.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.Network.SignUpDetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends WithServer {
    @Test
    public void newAccountIsCreatedAndSignedIn() {
        SignUpFlow flow = new SignUpFlow();

        // The third argument differs from the second, so the submission must stop at the form,
        // with the error on the second password field.
        flow.submit("new@mail.example", "secret123", "other");
        assertEquals(flow.signUp.getString(R.string.error_passwords_differ),
                ((EditText) flow.signUp.findViewById(R.id.password2)).getError().toString());
        assertFalse(flow.signUp.isFinishing());

        flow.submit("new@mail.example", "secret123", "secret123");
        // Sign-up completes in the background; waitFor pumps the main looper until the screen
        // finishes, or fails after 20 s.
        TestHost.waitFor("sign-up", flow.signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(flow.signUp).getResultCode());
        // Hands the sign-up result on to the sign-in screen, which must then finish OK as well.
        flow.returnResults();
        assertTrue(flow.login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(flow.login).getResultCode());

        User user = User.getCurrentUser();
        assertEquals("new@mail.example", user.getLogin());
        // The profile and preferences that the server made from the exam details come back.
        TestHost.waitFor("profile", () -> "m2".equals(user.getStudentYear())
                && user.getTestKind() == SignUpDetails.TestKind.medical_step1);
    }
}
