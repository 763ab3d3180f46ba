/*
 * Checks that the font-scale dialog previews a seek-bar step, stores it only on Save, and that the
 * next screen reads it back. Each step depends on the Prefs value left by the step before, so the
 * steps must stay in this order. The replacement server runs for the test through WithServer.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Prefs;
import me.firecracker.common.ui.main.AcknowledgementsActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The text-size dialog previews a step, Save keeps it in Prefs, and the next screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class TextSizeTest extends WithServer {
    @Test
    public void savedTextSizeIsKeptAndUsedByTheNextScreen() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        main.findViewById(R.id.nav_font_scale).performClick();
        View dialog = MenuSteps.dialog(main);
        TextView value = (TextView) dialog.findViewById(R.id.font_value);
        WebView example = (WebView) dialog.findViewById(R.id.webview_example);
        // When the dialog first opens, the stored seek-bar value of 2 shows as "1.0" and a 100%
        // preview.
        assertEquals("1.0", value.getText().toString());
        assertTrue(MenuSteps.html(example).contains("font-size: 100%"));

        ((SeekBar) dialog.findViewById(R.id.font_scale_seekbar)).setProgress(5);
        // Progress 5 is three steps above the stored 2, and it reads 1.3, so each step here adds
        // 0.1 to the scale.
        assertEquals("1.3", value.getText().toString());
        assertTrue(MenuSteps.html(example).contains("font-size: 130%"));
        // Moving the bar only changes the preview; Prefs still holds 2 until Save is tapped.
        assertEquals(2, new Prefs().getFontScaleSeekBarValue());

        dialog.findViewById(R.id.font_save).performClick();
        // A null dialog means Save also closed it.
        assertNull(MenuSteps.dialog(main));
        assertEquals(5, new Prefs().getFontScaleSeekBarValue());

        main.findViewById(R.id.nav_acknowledgements).performClick();
        AcknowledgementsActivity next = TestHost.startedBy(main, AcknowledgementsActivity.class);
        // The acknowledgements page is built with the saved scale, not the default 100%.
        assertTrue(MenuSteps.html((WebView) next.findViewById(R.id.web_view)).contains("font-size: 130%"));

        main.findViewById(R.id.nav_font_scale).performClick();
        // Opening the dialog again starts from the saved step rather than 1.0.
        assertEquals("1.3", ((TextView) MenuSteps.dialog(main).findViewById(R.id.font_value)).getText().toString());
    }
}
