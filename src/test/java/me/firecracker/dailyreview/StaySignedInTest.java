/*
 * Covers the stored sign-in path. restart builds a fresh MainActivity and the DRLoginActivity it
 * starts, the way a new app start would. With a stored user, that screen finishes OK at once.
 * After the last-refresh time is pushed back 25 h, it finishes only once a new access token has
 * arrived. When the server has ended the membership, the refresh instead shows the
 * expired-membership message and clears the current user. Leaving sign-up with Back then opens no
 * tutorial and keeps the sign-in screen open.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.PreSignUpActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.tutorial.TutorialActivity;
import server.SettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A second start with a stored user skips the form; after 24 h it refreshes the token first. */
@RunWith(RobolectricTestRunner.class)
public class StaySignedInTest extends WithServer {
    private DRLoginActivity restart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestHost.startedBy(main, DRLoginActivity.class);
    }

    /**
     * Writes a last-refresh time 25 h in the past, one hour beyond the 24 h period; commit writes
     * synchronously, so the next start reads the new value.
     */
    private void tokenIsOld(Context context) {
        context.getSharedPreferences("prefs.cfg", Context.MODE_PRIVATE).edit()
                .putLong("last_date_refresh_token", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
    }

    @Test
    public void secondStartSkipsTheFormAndRefreshesTokenDaily() {
        TestHost.signIn("student@mail.example", "secret123");

        DRLoginActivity login = restart();
        // The form is skipped: the screen is already finishing right after setup, with no waiting.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        String token = User.getCurrentUser().getAccessToken();
        tokenIsOld(login);
        DRLoginActivity refreshing = restart();
        TestHost.waitFor("token refresh", refreshing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(refreshing).getResultCode());
        // A changed token shows that the refresh reached the server.
        assertNotEquals(token, User.getCurrentUser().getAccessToken());
    }

    /** A refresh refused for an ended membership signs the user out; sign-up's Back lets nobody in. */
    @Test
    public void refusedRefreshSignsOut() {
        // Signed in on the sign-in screen alone: the main screen does not get the result, so its
        // loading does not run on into the next start, as no screen of an ended process does.
        DRLoginActivity first = restart();
        while (shadowOf(first).getNextStartedActivity() != null) ;
        // The sign-in happens on the form, so the stored user and token exist before the
        // membership is ended on the server.
        TestHost.signInOnTheForm(first, "student@mail.example", "secret123");
        SettingsServer.endMembership(server, "student@mail.example");
        // The preferences are app-wide, so writing them through the application context reaches
        // the next start just as writing through an activity does.
        tokenIsOld(TestHost.app());

        DRLoginActivity login = restart();
        // The refusal arrives asynchronously; peek leaves the started intent queued, so startedBy
        // can take it next.
        TestHost.waitFor("a message", () -> shadowOf(login).peekNextStartedActivity() != null);
        MessageDialog message = TestHost.startedBy(login, MessageDialog.class);
        assertEquals(login.getString(R.string.membership_expired), ((TextView) message.findViewById(R.id.txtMsg)).getText().toString());
        assertNull(User.getCurrentUser());

        login.findViewById(R.id.signup_button).performClick();
        PreSignUpActivity details = TestHost.startedBy(login, PreSignUpActivity.class);
        details.onBackPressed();
        TestHost.returnResult(details, login);
        // Drains every screen the sign-in screen started after Back was pressed on sign-up; none
        // of them may be the tutorial.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; )
            assertNotEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(login.isFinishing());
        assertNull(User.getCurrentUser());
    }
}
