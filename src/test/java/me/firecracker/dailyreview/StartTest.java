/*
 * Checks, without starting the replacement server, that the manifest's Application is
 * DailyReviewApp and that MainActivity opens DRLoginActivity for result under LOGIN_REQUEST_ID.
 * The sign-in screen, built from that very intent, must show the email field, the password field
 * and the sign-in button.
 */
package me.firecracker.dailyreview;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSignInScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DailyReviewApp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivityForResult gives the request code together with the intent, so the
        // test checks that the launcher used startActivityForResult rather than a plain start.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DailyReviewApp.LOGIN_REQUEST_ID, started.requestCode);
        Intent next = started.intent;
        assertEquals(DRLoginActivity.class.getName(), next.getComponent().getClassName());

        // Building the sign-in activity from the intent that MainActivity sent keeps whatever
        // extras that intent carries.
        DRLoginActivity login = Robolectric.buildActivity(DRLoginActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.email_sign_in_button).getVisibility());
    }
}
