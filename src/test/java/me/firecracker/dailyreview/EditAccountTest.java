/*
 * Signs in, changes the first name on the account details screen and saves it. It checks the name
 * first through the current user, then again after the local user is cleared and reloaded, and
 * finally on a freshly opened details screen.
 */
package me.firecracker.dailyreview;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.PreSignUpActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EditAccountTest extends WithServer {
    /**
     * Returns the details screen only once its next button is enabled, the point the wait names as
     * the institutions having loaded; both callers read or click fields after that.
     */
    private PreSignUpActivity openAccountDetails(MainActivity main) {
        main.findViewById(R.id.nav_account_details).performClick();
        PreSignUpActivity details = TestHost.startedBy(main, PreSignUpActivity.class);
        TestHost.waitFor("institutions", () -> details.findViewById(R.id.next_button).isEnabled());
        return details;
    }

    @Test
    public void changedNameIsStoredOnServerAndShownOnReopening() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        PreSignUpActivity details = openAccountDetails(main);
        assertEquals("student@mail.example", ((TextView) details.findViewById(R.id.email)).getText().toString());
        ((EditText) details.findViewById(R.id.first_name)).setText("Ada");
        details.findViewById(R.id.next_button).performClick();
        // The save is confirmed through the app's current user rather than the screen, which may
        // close or stay as it is.
        TestHost.waitFor("profile saved", () -> "Ada".equals(User.getCurrentUser().getFirstName()));

        // The local copy is dropped: the name comes back from the server.
        User.clearUser();
        TestHost.waitFor("profile reloaded", () -> "Ada".equals(User.getCurrentUser().getFirstName()));
        PreSignUpActivity reopened = openAccountDetails(main);
        assertEquals("Ada", ((TextView) reopened.findViewById(R.id.first_name)).getText().toString());
    }
}
