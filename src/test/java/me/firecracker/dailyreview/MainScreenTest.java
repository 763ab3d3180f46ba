package me.firecracker.dailyreview;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.main.MainFragment;
import me.firecracker.common.ui.main.NavigationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After sign-in the main screen opens with its side menu, the dashboard and the user's products. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithServer {
    @Before
    public void deviceInUserZone() {
        TaskRows.deviceInUserZone();
    }

    @Test
    public void signInOpensMenuAndDashboardWithProducts() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        Fragment menu = main.getSupportFragmentManager().findFragmentById(R.id.menu_pane);
        Fragment pane = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue(menu instanceof NavigationFragment);
        assertTrue(pane instanceof MainFragment);
        assertEquals("student@mail.example", ((TextView) main.findViewById(R.id.login)).getText().toString());

        // The user's products: the default one, and the course that groups this week's tasks.
        assertEquals("USMLE Step 1", ProductStore.getInstance().getDefaultProduct().getName().toString());
        TestHost.waitFor("dashboard", () -> TaskRows.texts(main).contains("Cardiology Block"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.task_list).getVisibility());

        // Firebase signed in with the token the server gave.
        TestHost.waitFor("firebase", () -> TestHost.app().getFirebaseStorage().isReady());

        // The menu button slides the side menu open (frames run until the slide settles).
        main.findViewById(R.id.menu).performClick();
        for (int frame = 0; frame < 100 && !main.mSideSlideLayout.isOpen(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.mSideSlideLayout.computeScroll();
        }
        assertTrue(main.mSideSlideLayout.isOpen());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_pane).getVisibility());
    }
}
