package me.firecracker.dailyreview;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.annotator.NoteIndicator;
import me.firecracker.common.ui.annotator.QuoteListActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The strip beside each concept and question shows "C" when there are citations and the count of the user's own notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteIndicatorTest extends WithServer {
    @Test
    public void topicAndQuestionPagesShowCitationsAndOwnNoteCounts() {
        TopicViewActivity topic = NotesSteps.openTopic(101);
        List<NoteIndicator> strips = NotesSteps.indicators(topic);
        // One strip per concept; concept 4101 also has another student's note, which is not counted.
        assertEquals(2, strips.size());
        assertEquals(asList("C", "1"), NotesSteps.drawn(strips.get(0)));
        assertEquals(asList("C", "1"), NotesSteps.drawn(strips.get(1)));

        NotesSteps.tap(strips.get(0), NotesSteps.BOTTOM);
        QuoteListActivity list = TestHost.startedBy(topic, QuoteListActivity.class);
        assertEquals("1", ((TextView) list.findViewById(R.id.dialog_quotes_count)).getText().toString());

        // Today's review opens on question 111, keyed on its first concept (4102).
        TestHost.waitFor("review questions", () -> User.getCurrentUser().getAssignmentById(301).getQuestionsCount() == 4);
        QuestionsActivity.show(topic, 301);
        QuestionsActivity review = TestHost.startedBy(topic, QuestionsActivity.class);
        TestHost.waitFor("question strip", () -> NotesSteps.indicators(review).size() == 1
                && asList("C", "1").equals(NotesSteps.drawn(NotesSteps.indicators(review).get(0))));
    }
}
