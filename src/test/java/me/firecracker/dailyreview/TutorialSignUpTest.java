/*
 * Walks a first start through sign-up from the tutorial. The main screen starts login, login
 * starts the tutorial, and Sign up leads through the details screen to the account form, whose
 * submit creates the account on the replacement server. Results are then handed back down with
 * TestHost.returnResult, one screen at a time. Details and tutorial finish on receipt, while login
 * stays open and starts a five-page welcome tutorial. That tutorial's Get started finishes it and
 * then login, leaving the main screen signed in as the new account.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.PreSignUpActivity;
import me.firecracker.common.ui.SignUpActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.tutorial.TutorialActivity;
import server.SettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutorial's Sign up creates an account; the after-account tutorial follows and Get started opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TutorialSignUpTest extends WithServer {
    /**
     * Used to fill the form and to check both the server's accounts and the signed-in user.
     */
    private static final String EMAIL = "newstudent@mail.example";
    @Test
    public void signUpFromTheTutorialLeadsThroughTheAccountTutorialToTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DRLoginActivity login = TestHost.startedBy(main, DRLoginActivity.class);
        TutorialActivity tutorial = TestHost.startedBy(login, TutorialActivity.class);
        tutorial.findViewById(R.id.signup_button).performClick();
        PreSignUpActivity details = TestHost.startedBy(tutorial, PreSignUpActivity.class);
        // The university spinner gets an adapter only once the school list has arrived, so Next is
        // tapped after that.
        TestHost.waitFor("schools", () -> ((Spinner) details.findViewById(R.id.university)).getAdapter() != null);
        details.findViewById(R.id.next_button).performClick();
        SignUpActivity signUp = TestHost.startedBy(details, SignUpActivity.class);
        ((EditText) signUp.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) signUp.findViewById(R.id.password)).setText("newpass1");
        ((EditText) signUp.findViewById(R.id.password2)).setText("newpass1");
        signUp.findViewById(R.id.email_sign_up_button).performClick();
        // The sign-up screen finishing is the sign that the account request completed.
        TestHost.waitFor("account created", signUp::isFinishing);
        assertTrue(SettingsServer.hasAccount(server, EMAIL));

        // Each returnResult passes the finished screen's result to the one that started it, top
        // screen first.
        TestHost.returnResult(signUp, details);
        assertTrue(details.isFinishing());
        TestHost.returnResult(details, tutorial);
        assertTrue(tutorial.isFinishing());
        // The tutorial reports RESULT_OK to login after a completed sign-up.
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        TestHost.returnResult(tutorial, login);
        // Login does not close here; it goes on to the welcome tutorial instead.
        assertFalse(login.isFinishing());

        TutorialActivity welcome = TestHost.startedBy(login, TutorialActivity.class);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.help_pager);
        // This welcome run has five pages, against four for the first-start tutorial.
        assertEquals(5, pager.getAdapter().getCount());
        assertNotNull(welcome.findViewById(R.id.panel_for_resize));
        pager.setCurrentItem(2);
        // Page 2 carries the urgent-mark image.
        assertNotNull(((android.widget.ImageView) welcome.findViewById(R.id.mark_urgent)).getDrawable());
        pager.setCurrentItem(3);
        welcome.findViewById(R.id.getstarted_button).performClick();
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
        TestHost.returnResult(welcome, login);
        // Login closes only after the welcome tutorial returns RESULT_OK.
        assertTrue(login.isFinishing());

        TestHost.returnResult(login, main);
        // The main pane appears once login has returned its result to the main screen.
        TestHost.waitFor("main screen", () -> main.findViewById(R.id.main_pane) != null);
        assertEquals(EMAIL, User.getCurrentUser().getLogin());
    }
}
