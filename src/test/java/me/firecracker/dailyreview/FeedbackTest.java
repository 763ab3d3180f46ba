/*
 * Signs in, opens the questions of the four-question review row and taps Feedback. It then checks
 * the one composed support message: an info header naming topic 101, and the path ending in
 * question 111 just before the feedback marker.
 */
package me.firecracker.dailyreview;

import org.junit.Test;

import java.util.List;

import io.intercom.android.sdk.Intercom;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Feedback on the shown question opens the support composer, filled in with what the question is. */
public class FeedbackTest extends WithServer {
    @Test
    public void feedbackNamesTopicTaskAndQuestion() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        QuestionsActivity q = ReviewSteps.questions(main, "4 more questions to review");
        Views.tap(q, "Feedback");

        List<String> messages = Intercom.client().getComposedMessages();
        // The single tap should compose exactly one message.
        assertEquals(1, messages.size());
        String message = messages.get(0);
        assertTrue(message, message.startsWith("– Info –\nTopic: 101 Cardiac Cycle\n"));
        assertTrue(message, message.contains("/301/question/111\nQuestion: 111\n– Feedback –"));
    }
}
