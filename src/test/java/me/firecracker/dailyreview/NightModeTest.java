/*
 * Toggles the side menu's night-mode checkbox twice and checks three effects each time. These are
 * the Prefs flag, the dashboard drag-view background (0xFF1E2126 when on, opaque white when off),
 * and the text colour in the HTML of a newly started acknowledgements screen (#ffffff when on,
 * #1f4e79 when off). The first acknowledgements screen is finished before toggling back, so the
 * second one is started fresh and reads the new setting.
 */
package me.firecracker.dailyreview;

import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Prefs;
import me.firecracker.common.ui.main.AcknowledgementsActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The side menu's night-mode box is kept in Prefs and darkens the dashboard and the next screen. */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest extends WithServer {
    @Test
    public void nightModeIsKeptAndShownOnTheDashboardAndTheNextScreen() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        CheckBox box = (CheckBox) main.findViewById(R.id.nav_nightmode_checkbox);
        assertFalse(box.isChecked());
        assertEquals(0xFFFFFFFF, background(main));

        // One click both stores the flag and recolours the open dashboard, without recreating the
        // main screen.
        box.performClick();
        assertTrue(new Prefs().isNightMode());
        assertEquals(0xFF1E2126, background(main));

        main.findViewById(R.id.nav_acknowledgements).performClick();
        AcknowledgementsActivity next = TestHost.startedBy(main, AcknowledgementsActivity.class);
        assertTrue(MenuSteps.html((WebView) next.findViewById(R.id.web_view)).contains("color: #ffffff"));
        next.finish();

        box.performClick();
        assertFalse(new Prefs().isNightMode());
        assertEquals(0xFFFFFFFF, background(main));
        main.findViewById(R.id.nav_acknowledgements).performClick();
        next = TestHost.startedBy(main, AcknowledgementsActivity.class);
        assertTrue(MenuSteps.html((WebView) next.findViewById(R.id.web_view)).contains("color: #1f4e79"));
    }

    /**
     * Reads the drag view's background colour; the cast requires that background to be a plain
     * ColorDrawable.
     */
    private static int background(MainActivity main) {
        return ((ColorDrawable) main.findViewById(R.id.dragView).getBackground()).getColor();
    }
}
