/*
 * Opens the rate dialog from the side menu three times and checks the title, message and buttons
 * each rating gives and where each way out leads. It starts its own ReplacementServer instead of
 * extending WithServer and stops it after the test. Support goes through Intercom, whose messenger
 * open count rises once per support button, and closing a good rating records the reviewed version
 * in prefs.cfg.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.intercom.android.sdk.Intercom;
import me.firecracker.common.ui.main.MainActivity;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The smiley dialog from the side menu: 1-2 bad and 3 normal lead to support, 4-5 good; the first tap counts. */
@RunWith(RobolectricTestRunner.class)
public class RateSmileysTest {
    private ReplacementServer server;
    /**
     * Set in the test and read by the helpers, so they work only after sign-in.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ratingChoosesTheMessageAndTheWayOut() {
        main = MenuSteps.signInAndOpenMenu();
        assertNull(MenuSteps.dialog(main));

        View dialog = open();
        // The first tap fixes the rating: the later five-smiley tap leaves the bad title in place.
        smiley(dialog, 2).performClick();
        smiley(dialog, 5).performClick();
        assertTitle(dialog, R.string.rate_title_bad, R.string.rate_msg_bad);
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_dialog_button_rate).getVisibility());
        dialog.findViewById(R.id.rate_dialog_button_msg).performClick();
        // Both the bad and normal paths open support, so the count goes to 1 here and 2 below.
        assertEquals(1, Intercom.client().getMessengerOpenCount());
        assertNull(MenuSteps.dialog(main));

        dialog = open();
        smiley(dialog, 3).performClick();
        assertTitle(dialog, R.string.rate_title_normal, R.string.rate_msg_normal);
        dialog.findViewById(R.id.rate_dialog_button_normal).performClick();
        assertEquals(2, Intercom.client().getMessengerOpenCount());

        dialog = open();
        smiley(dialog, 4).performClick();
        assertTitle(dialog, R.string.rate_title_good, R.string.rate_msg_good);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rate_dialog_button_rate).getVisibility());
        // Nothing is stored while the dialog is open; closing a good rating moves the value from 0
        // to 1.
        assertEquals(0, versionReviewed());
        dialog.findViewById(R.id.rate_dialog_close).performClick();
        assertNull(MenuSteps.dialog(main));
        assertEquals(1, versionReviewed());
        // Closing adds no support visit, so the count stays at 2.
        assertEquals(2, Intercom.client().getMessengerOpenCount());
    }

    /** The app version whose prompt was answered, as Prefs keeps it. */
    private int versionReviewed() {
        // Reads the same file and key the app writes; 0 means nothing stored.
        return main.getSharedPreferences("prefs.cfg", 0).getInt("version_reviewed", 0);
    }

    private View open() {
        main.findViewById(R.id.nav_rate).performClick();
        return MenuSteps.dialog(main);
    }

    private static View smiley(View dialog, int rating) {
        ViewGroup row = (ViewGroup) dialog.findViewById(R.id.rate_dialog_smile_buttons);
        // Ratings 1 to 4 are the row's first four children; the fifth sits inside a group at index
        // 4. Example: rating 3 gives child 2, rating 5 gives child 0 of child 4.
        return rating < 5 ? row.getChildAt(rating - 1) : ((ViewGroup) row.getChildAt(4)).getChildAt(0);
    }

    private void assertTitle(View dialog, int title, int msg) {
        // Both texts are compared with string resources rather than literals.
        assertEquals(main.getString(title), ((TextView) dialog.findViewById(R.id.rate_dialog_title)).getText().toString());
        assertEquals(main.getString(msg), ((TextView) dialog.findViewById(R.id.rate_dialog_msg)).getText().toString());
    }
}
