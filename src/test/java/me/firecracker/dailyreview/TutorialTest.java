/*
 * Checks the first-start tutorial without the replacement server. It has four pages and three
 * dots, and the dot for the current page is drawn selected. Moving to the fourth page finishes it
 * with RESULT_OK, and Log in on a second copy finishes with RESULT_CANCELED. Both return to an
 * open login form. Afterwards Prefs no longer reports a first start, and building a new login
 * screen records no further start.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Prefs;
import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.tutorial.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the first start the tutorial opens over the sign-in screen; swiping to its end or Log in returns to the form. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void firstStartShowsTheTutorialOnceOverTheSignInForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DRLoginActivity login = TestHost.startedBy(main, DRLoginActivity.class);
        TutorialActivity tutorial = TestHost.startedBy(login, TutorialActivity.class);
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.help_pager);
        LinearLayout dots = (LinearLayout) tutorial.findViewById(R.id.dots_layout);
        assertEquals(4, pager.getAdapter().getCount());
        // The fourth page has no dot: reaching it finishes the tutorial rather than showing a
        // page.
        assertEquals(3, dots.getChildCount());
        assertSelectedDot(dots, 0);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.signup_button).getVisibility());

        pager.setCurrentItem(1);
        assertSelectedDot(dots, 1);
        pager.setCurrentItem(2);
        assertSelectedDot(dots, 2);
        assertFalse(tutorial.isFinishing());
        pager.setCurrentItem(3);
        // Setting the pager to the last index is enough to finish the tutorial; no button is
        // tapped.
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
        TestHost.returnResult(tutorial, login);
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        // A second tutorial is built from the first one's intent so that its Log in button can be
        // tried.
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class, tutorial.getIntent()).setup().get();
        again.findViewById(R.id.login_button).performClick();
        assertTrue(again.isFinishing());
        // Log in gives up on the tutorial with RESULT_CANCELED, and login still stays open.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        TestHost.returnResult(again, login);
        assertFalse(login.isFinishing());

        // Either way of leaving the tutorial has cleared the first-start flag.
        assertFalse(new Prefs().isFirstStart());
        Robolectric.buildActivity(DRLoginActivity.class).setup();
        // No tutorial start follows the new login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Compares each dot's source drawable id: round_selected at the selected index,
     * round_unselected elsewhere. The failure message names the dot's index.
     */
    private static void assertSelectedDot(LinearLayout dots, int selected) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            int drawable = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            assertEquals("dot " + i, i == selected ? R.drawable.round_selected : R.drawable.round_unselected, drawable);
        }
    }
}
