/*
 * Uses MenuSteps to sign in and open the side menu, clicks the study-mode entry, then reads the
 * dialog and the user's preference stored on the server. The first test ticks high-yield and then
 * dedicated test prep. It checks that the boxes and red hints switch, that each choice is stored,
 * and that closing the dialog reloads the dashboard with the add-subject button shown. The second
 * test gives the stored preference another id, so the change is refused and the local flag
 * reverts. The third opens the dialog for a user already in DTP mode and checks that closing it
 * leaves the stored preference unchanged.
 */
package me.firecracker.dailyreview;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.html.HtmlViewerActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.SettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The study-mode dialog stores high-yield / dedicated test prep on the server, then the dashboard reloads. */
@RunWith(RobolectricTestRunner.class)
public class StudyModeTest extends WithServer {
    private static final String EMAIL = "student@mail.example";
    @Test
    public void modesExcludeEachOtherReachTheServerAndReloadTheDashboard() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        View addSubject = main.findViewById(R.id.add_subject_button);
        // Outside DTP mode the add-subject button is gone; its visibility later marks the reload.
        assertEquals(View.GONE, addSubject.getVisibility());
        main.findViewById(R.id.nav_study_mode).performClick();
        View dialog = MenuSteps.dialog(main);
        CheckBox highYield = (CheckBox) dialog.findViewById(R.id.study_mode_high_yield_checkbox);
        CheckBox dtp = (CheckBox) dialog.findViewById(R.id.study_mode_dtp_checkbox);
        assertFalse(highYield.isChecked());
        assertFalse(dtp.isChecked());

        highYield.performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.study_mode_high_yield_red_hint).getVisibility());
        // The server write happens in the background, so the stored value is polled rather than
        // read once.
        TestHost.waitFor("high-yield stored", () -> SettingsServer.preference(server, EMAIL).path("high_yield").asBoolean());

        dtp.performClick();
        // Ticking dedicated test prep clears high-yield on screen, and, as the check after the
        // wait shows, on the server too.
        assertFalse(highYield.isChecked());
        assertEquals(View.GONE, dialog.findViewById(R.id.study_mode_high_yield_red_hint).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.study_mode_dtp_red_hint).getVisibility());
        TestHost.waitFor("dedicated test prep stored", () -> SettingsServer.preference(server, EMAIL).path("dtp_mode").asBoolean());
        assertFalse(SettingsServer.preference(server, EMAIL).path("high_yield").asBoolean());

        dialog.findViewById(R.id.study_mode_learn_more).performClick();
        Intent learnMore = MenuSteps.nextStarted(main);
        assertEquals(HtmlViewerActivity.class.getName(), learnMore.getComponent().getClassName());
        // Learn more opens the HTML viewer with a url extra that names the dedicated test prep
        // page.
        assertTrue(learnMore.getStringExtra("url").contains("dedicated-test-prep"));

        dialog.findViewById(R.id.back).performClick();
        assertNull(MenuSteps.dialog(main));
        TestHost.waitFor("dashboard reloaded in DTP mode", () -> addSubject.getVisibility() == View.VISIBLE);
        assertTrue(User.getCurrentUser().isDTPMode());
    }

    @Test
    public void refusedChangeIsTakenBackFromTheServer() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        // Gives the stored preference id 99, which differs from the one the app holds, so the
        // app's update is refused.
        SettingsServer.replacePreferenceId(server, EMAIL, 99);
        main.findViewById(R.id.nav_study_mode).performClick();
        MenuSteps.dialog(main).findViewById(R.id.study_mode_high_yield_checkbox).performClick();
        // The local flag flips at once, before the server answers; the wait below must see it read
        // back as false.
        assertTrue(User.getCurrentUser().isHighYield());

        TestHost.waitFor("preferences read again", () -> !User.getCurrentUser().isHighYield());
        assertFalse(SettingsServer.preference(server, EMAIL).path("high_yield").asBoolean());
    }

    @Test
    public void openingTheDialogWithAModeOnSendsNothing() {
        MainActivity main = TestHost.signIn(ExamSteps.DTP_USER, "secret123");
        // After the dashboard appears, settling 500 ms lets start-up requests end before the
        // baseline preference is set and read.
        TestHost.waitFor("dashboard", () -> main.findViewById(R.id.dragView) != null);
        TestHost.settle(500);
        // Sets the goal score to 250 on the server only; stored is the snapshot that the final
        // assertion compares with.
        SettingsServer.setPreference(server, ExamSteps.DTP_USER, "usmle_step1_goal_score", 250);
        JsonNode stored = SettingsServer.preference(server, ExamSteps.DTP_USER);
        // Opens the side pane through the field directly, since this test signs in without
        // MenuSteps.signInAndOpenMenu.
        main.mSideSlideLayout.openPane();
        TestHost.settle(100);
        main.findViewById(R.id.nav_study_mode).performClick();
        View dialog = MenuSteps.dialog(main);
        assertTrue(((CheckBox) dialog.findViewById(R.id.study_mode_dtp_checkbox)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.study_mode_high_yield_checkbox)).isChecked());

        dialog.findViewById(R.id.back).performClick();
        // One second of settling gives any request sent on close the time to reach the server
        // before the comparison.
        TestHost.settle(1000);
        assertEquals(stored, SettingsServer.preference(server, ExamSteps.DTP_USER));
    }
}
