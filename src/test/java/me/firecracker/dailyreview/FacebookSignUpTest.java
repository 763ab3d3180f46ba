/*
 * An unknown Facebook id leads to sign-up instead of sign-in, with nobody signed in yet. An
 * upcoming exam is chosen on the pre-sign-up screen, and the sign-up screen, with its email field
 * hidden, creates the account from its button. Each finished screen's OK result is passed back by
 * hand to the screen that started it. The login screen ends OK only after the tutorial that
 * follows the new account also returns OK.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import com.facebook.login.widget.LoginButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.PreSignUpActivity;
import me.firecracker.common.ui.SignUpActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignUpTest extends WithServer {
    @Test
    public void unknownFacebookUserSignsUpWithTheToken() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DRLoginActivity login = TestHost.startedBy(main, DRLoginActivity.class);
        shadowOf(login).getNextStartedActivity(); // the first-start tutorial
        LoginButton.setTestUserId("999");
        login.findViewById(R.id.login_button).performClick();
        // Waits for a started activity rather than for the login to finish, since this login opens
        // a further screen.
        TestHost.waitFor("sign-up", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertNull(User.getCurrentUser());

        PreSignUpActivity preSignUp = TestHost.startedBy(login, PreSignUpActivity.class);
        // The spinner's position 1 is picked only after Next is enabled.
        TestHost.waitFor("institutions", () -> preSignUp.findViewById(R.id.next_button).isEnabled());
        ((Spinner) preSignUp.findViewById(R.id.upcoming_exam)).setSelection(1);
        preSignUp.findViewById(R.id.next_button).performClick();
        SignUpActivity signUp = TestHost.startedBy(preSignUp, SignUpActivity.class);
        assertEquals(View.GONE, signUp.findViewById(R.id.email).getVisibility());

        signUp.findViewById(R.id.email_sign_up_button).performClick();
        TestHost.waitFor("account", signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Results go back up in reverse order of starting, from sign-up to pre-sign-up and then to
        // login, because Robolectric does not deliver them by itself.
        TestHost.returnResult(signUp, preSignUp);
        TestHost.returnResult(preSignUp, login);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, null); // the after-account tutorial
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        assertNotNull(User.getCurrentUser());
    }
}
