/*
 * Toggles the read-to-me box in the side menu and checks the preference, the speech engine and
 * what it speaks. Ticking the box creates an engine, whose init the test reports itself; opening
 * topic 101 then speaks its text, and tapping the title clears the box and the preference and
 * shuts the engine down.
 */
package me.firecracker.dailyreview;

import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import me.firecracker.common.Prefs;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The read-to-me box is kept in Prefs; with it on, the next topic screen is read aloud. */
@RunWith(RobolectricTestRunner.class)
public class ReadToMeTest extends WithServer {
    @Test
    public void readToMeIsKeptAndTheNextTopicIsReadAloud() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        // No engine exists while the box is off, so the one found later was made by the tick.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        CheckBox box = (CheckBox) main.findViewById(R.id.nav_tts_checkbox);
        assertFalse(box.isChecked());

        box.performClick();
        assertTrue(new Prefs().isTextToSpeechOn());
        // Robolectric's engine never reports that it is ready; this plays Android's part.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Opens topic 101 directly with the normal review type instead of through a task row.
        TopicViewActivity.show(main, 101, TopicViewFragment.ReviewType.NORMAL);
        TestHost.startedBy(main, TopicViewActivity.class);
        // Speech arrives asynchronously, so the joined spoken list is polled until the topic text
        // appears.
        TestHost.waitFor("topic read aloud", () -> String.join("|", shadowOf(engine).getSpokenTextList()).contains("S1 is closure of the mitral"));
        assertTrue(String.join("|", shadowOf(engine).getSpokenTextList()).contains("Cardiac Cycle"));

        // Tapping the title toggles the box just as the box itself does.
        main.findViewById(R.id.nav_tts_title).performClick();
        assertFalse(box.isChecked());
        assertFalse(new Prefs().isTextToSpeechOn());
        // Clearing the box shuts down the engine it had started.
        assertTrue(shadowOf(engine).isShutdown());
        box.performClick();
        assertTrue(new Prefs().isTextToSpeechOn());
    }
}
