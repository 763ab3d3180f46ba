/*
 * Signs in through the Facebook login button as a user the server already knows, then checks that
 * the login screen finishes with an OK result and that the current user's login is the expected
 * account. Each test gets its own server, started before and stopped after, and the login screen
 * is the one the main screen starts.
 */
package me.firecracker.dailyreview;

import android.app.Activity;

import com.facebook.login.widget.LoginButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {
    private ReplacementServer server;
    private DRLoginActivity login;

    @Before
    public void setUp() {
        server = TestHost.startServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = TestHost.startedBy(main, DRLoginActivity.class);
        // The started intent is taken off the queue here so it is not mistaken later for a screen
        // the test waits on.
        shadowOf(login).getNextStartedActivity(); // the first-start tutorial
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void knownFacebookUserIsSignedIn() {
        // The test user id is set before the click so that the button's login uses it.
        LoginButton.setTestUserId("1");
        login.findViewById(R.id.login_button).performClick();
        TestHost.waitFor("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("fbuser@mail.example", User.getCurrentUser().getLogin());
    }
}
