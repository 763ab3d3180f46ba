/*
 * Seeds three use times one, two and three days back in the app's preferences and registers a Play
 * Store activity for the store URL, so that sign-in shows the rate dialog and a five-smiley rating
 * can open the store. After the rate button it checks the view intent's URL and package, that the
 * dialog is gone, and that Prefs no longer asks for a review.
 */
package me.firecracker.dailyreview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.firecracker.common.Prefs;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** After visits on three days of the last week the rate prompt shows; a good rating opens Google Play. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest extends WithServer {
    private static final String PLAY_URL = "http://market.android.com/details?id=me.firecracker.dailyreview";
    @Test
    public void promptAfterThreeDaysOfUseLeadsAGoodRatingToGooglePlay() {
        // One day in milliseconds; the L makes the product a long.
        long day = 24 * 3600 * 1000L;
        long now = System.currentTimeMillis();
        // Written before sign-in so the app finds three visits at start; commit writes at once,
        // unlike apply.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs.cfg", 0).edit().putString("use_time_json",
                "{\"use_time\":[{\"time\":" + (now - 3 * day) + "},{\"time\":" + (now - 2 * day) + "},{\"time\":" + (now - day) + "}]}").commit();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registers the store as a handler of the Play URL, so a package-manager lookup for it
        // finds com.android.vending.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_URL)), store);

        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.settle(300);
        View dialog = MenuSteps.dialog(main);
        assertNotNull(dialog);
        // Drains every activity started during sign-in, so the next one read is the store intent.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }

        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.rate_dialog_smile_buttons)).getChildAt(4)).getChildAt(0).performClick();
        // A top rating shows the good title and the rate button and hides the message button.
        assertEquals(main.getString(R.string.rate_title_good), ((TextView) dialog.findViewById(R.id.rate_dialog_title)).getText().toString());
        View rate = dialog.findViewById(R.id.rate_dialog_button_rate);
        assertEquals(View.VISIBLE, rate.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_dialog_button_msg).getVisibility());

        rate.performClick();
        // The intent names the store package, so the link opens in the store app.
        Intent play = MenuSteps.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(PLAY_URL, play.getDataString());
        assertEquals("com.android.vending", play.getPackage());
        assertNull(MenuSteps.dialog(main));
        // Once the user has rated, the prompt is no longer due.
        assertFalse(new Prefs().isTimeToReview());
    }
}
