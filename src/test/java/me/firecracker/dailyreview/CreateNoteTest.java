/*
 * Drives Robolectric runs against the server that WithServer provides: topic 102 is opened, its
 * second note indicator is tapped to start the note editor, a quote is selected and a linked note
 * is saved. The server's stored notes for the topic are then read back to check the quote,
 * concept, link HTML and range. The first test also checks the count on the indicators after the
 * timed refetch. The second test selects text that ends a concept paragraph and checks the stored
 * range's paths and start offset. Views are looked up only after the screen that owns them has
 * been started.
 */
package me.firecracker.dailyreview;

import android.text.Selection;
import android.text.Spannable;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.firecracker.common.ui.annotator.CreateNoteActivity;
import me.firecracker.common.ui.annotator.NoteIndicator;
import me.firecracker.common.ui.topic.TopicViewActivity;
import server.NotesState;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Select text of a topic with no notes, add a note with a link, and see it stored and counted. */
@RunWith(RobolectricTestRunner.class)
public class CreateNoteTest extends WithServer {
    /**
     * Used both to make the selection and as the expected stored quote, so the test proves the
     * selected text reaches the server unchanged.
     */
    private static final String QUOTE = "capillary hydrostatic pressure";
    @Test
    public void noteOnSelectedTextIsStoredAndCounted() {
        TopicViewActivity topic = NotesSteps.openTopic(102);
        List<NoteIndicator> strips = NotesSteps.indicators(topic);
        // The second strip is the one that must later change from "0" to "1", so its starting
        // value is pinned here.
        assertEquals(asList("0"), NotesSteps.drawn(strips.get(1)));
        // No notes in the topic yet: the count opens the editor directly.
        NotesSteps.tap(strips.get(1), NotesSteps.MIDDLE);
        // The editor is found as the activity the topic screen started, so this lookup only works
        // after the tap above.
        CreateNoteActivity create = TestHost.startedBy(topic, CreateNoteActivity.class);
        TextView text = create.findViewById(R.id.selectable_text);

        // With nothing selected there is nothing to note on.
        Selection.removeSelection((Spannable) text.getText());
        // The clock moves on 1100 ms before the button is read, so its state is checked after that
        // delay rather than right after the selection is cleared.
        NotesSteps.later(1100);
        assertFalse(create.findViewById(R.id.add_note_button).isEnabled());

        NotesSteps.select(text, QUOTE);
        create.findViewById(R.id.add_note_button).performClick();
        // The dialog opening is the proof that the button acted on the selection made just before.
        assertTrue(create.findViewById(R.id.dialog_add_note).isShown());
        create.findViewById(R.id.toolbar_add_link).performClick();
        // The address's encoded '&' stays in its query value.
        NotesSteps.addLink("library.example/edema?q=a%26b", "Edema mechanisms");
        create.findViewById(R.id.done).performClick();
        // Done closes the editor at once, but the save reaches the server later, hence the wait
        // below.
        assertTrue(create.isFinishing());

        // Polls until exactly one note exists; reading get(0) before then could fail on an empty
        // list.
        TestHost.waitFor("note stored", () -> NotesState.notes(server, 1, 102).size() == 1);
        JsonNode note = NotesState.notes(server, 1, 102).get(0);
        assertEquals(QUOTE, note.path("quote").asText());
        // Concepts are stored as a JSON array of strings, here the single concept the quote falls
        // in.
        assertEquals("[\"4104\"]", note.path("concepts").toString());
        assertEquals("<p><a href=\"http://library.example/edema?q=a%26b\">Edema mechanisms</a></p>", note.path("text").asText());
        // One unbroken selection yields exactly one range.
        assertEquals(1, note.path("ranges").size());

        // The topic's notes are fetched again 3 s after the edit.
        NotesSteps.later(3100);
        // After the refetch only the second strip counts the note; the first staying "0" shows it
        // is tied to the concept it was made on.
        TestHost.waitFor("count on the concept", () -> asList("1").equals(NotesSteps.drawn(strips.get(1))));
        assertEquals(asList("0"), NotesSteps.drawn(strips.get(0)));
    }

    @Test
    public void noteOnTextEndingAConceptStoresItsRange() {
        TopicViewActivity topic = NotesSteps.openTopic(102);
        NotesSteps.tap(NotesSteps.indicators(topic).get(1), NotesSteps.MIDDLE);
        CreateNoteActivity create = TestHost.startedBy(topic, CreateNoteActivity.class);
        TextView text = create.findViewById(R.id.selectable_text);

        // The quote runs to the last character of concept 4104's paragraph.
        NotesSteps.select(text, "blocked lymphatics.");
        create.findViewById(R.id.add_note_button).performClick();
        create.findViewById(R.id.toolbar_add_link).performClick();
        NotesSteps.addLink("library.example/lymph", "Lymph");
        create.findViewById(R.id.done).performClick();

        TestHost.waitFor("note stored", () -> NotesState.notes(server, 1, 102).size() == 1);
        JsonNode range = NotesState.notes(server, 1, 102).get(0).path("ranges").path(0);
        // Start and end name the same paragraph path; 112 is where the quote starts within it.
        assertEquals("/div[2]/p[1]/div[1]/p[1]", range.path("start").asText());
        assertEquals(112, range.path("startOffset").asInt());
        assertEquals("/div[2]/p[1]/div[1]/p[1]", range.path("end").asText());
    }
}
