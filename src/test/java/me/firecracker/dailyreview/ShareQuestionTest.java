/*
 * Taps Share on the first question card and checks the started intent: a chooser wrapping a
 * multi-send that carries the question text and exactly one attached PNG file.
 */
package me.firecracker.dailyreview;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;

import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share the shown question: a chooser with its text and its image. */
public class ShareQuestionTest extends WithServer {
    @Test
    public void shareSendsQuestionTextAndAttachment() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        QuestionsActivity q = ReviewSteps.questions(main, "4 more questions to review");
        Views.tap(ReviewSteps.page(q), "Share");

        // getNextStartedActivity also removes the intent from the queue, so it is read once and
        // kept.
        Intent chooser = shadowOf(q).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Which heart sound corresponds to closure of the atrioventricular valves?"));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The attachment is checked only by its path ending, not by its content.
        assertTrue(files.get(0).getPath().endsWith(".png"));
    }
}
