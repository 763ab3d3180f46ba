package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A second start with a stored user skips the form; after 24 h it refreshes the token first. */
@RunWith(RobolectricTestRunner.class)
public class StaySignedInTest extends WithServer {
    private DRLoginActivity restart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return TestHost.startedBy(main, DRLoginActivity.class);
    }

    @Test
    public void secondStartSkipsTheFormAndRefreshesTokenDaily() {
        TestHost.signIn("student@mail.example", "secret123");

        DRLoginActivity login = restart();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        String token = User.getCurrentUser().getAccessToken();
        login.getSharedPreferences("prefs.cfg", Context.MODE_PRIVATE).edit()
                .putLong("last_date_refresh_token", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
        DRLoginActivity refreshing = restart();
        TestHost.waitFor("token refresh", refreshing::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(refreshing).getResultCode());
        assertNotEquals(token, User.getCurrentUser().getAccessToken());
    }
}
