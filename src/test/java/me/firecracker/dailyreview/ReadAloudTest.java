package me.firecracker.dailyreview;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With "read to me" on in the side menu, the question and then its answer are spoken. */
public class ReadAloudTest extends WithServer {
    @Test
    public void questionAndAnswerAreSpoken() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        main.findViewById(R.id.nav_tts_checkbox).performClick();
        QuestionsActivity q = ReviewSteps.questions(main, "4 more questions to review");
        // The speech engine reports that it is ready, as the device's engine does once bound.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestHost.settle(300);
        Views.tap(ReviewSteps.page(q), "Show answer");
        ReviewSteps.advance(3000);

        List<String> spoken = tts.getSpokenTextList();
        assertTrue(spoken.toString(), spoken.get(0).startsWith("Question: Which heart sound corresponds to closure of the atrioventricular valves?"));
        String last = spoken.get(spoken.size() - 1);
        assertTrue(spoken.toString(), last.startsWith("Answer:") && last.contains("S1 - closure of the mitral and tricuspid valves"));
    }
}
