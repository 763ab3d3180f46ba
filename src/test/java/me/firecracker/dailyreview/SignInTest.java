package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Signs in with valid credentials, then checks that the current user was stored with that login
 * and that the main screen shows its main pane.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithServer {
    @Test
    public void rightPasswordStoresUserAndOpensMainScreen() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        assertNotNull(User.getCurrentUser());
        assertEquals("student@mail.example", User.getCurrentUser().getLogin());
        assertNotNull(main.findViewById(R.id.main_pane));
    }
}
