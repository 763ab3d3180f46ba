/*
 * Opens topic 101 and, for each of two notes, taps the bottom of a note indicator to list its
 * quotes, then opens the editor of the row whose title matches. The first note gains a link and is
 * saved, and the server's text must keep the old paragraph with the link after it. The second note
 * is deleted and must vanish from the server. After the timed refetch both indicators must show
 * their new counts. The helpers note() and openEditor() read the server and the UI; the test
 * chains them in this order.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import me.firecracker.common.ui.annotator.EditNoteActivity;
import me.firecracker.common.ui.annotator.NoteIndicator;
import me.firecracker.common.ui.annotator.QuoteListActivity;
import me.firecracker.common.ui.html.richeditor.MyRTextEditorView;
import me.firecracker.common.ui.topic.TopicViewActivity;
import server.NotesState;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Edit a note's text and save it, then delete another note; the server and the counts follow. */
@RunWith(RobolectricTestRunner.class)
public class EditNoteTest extends WithServer {
    /**
     * Only rows that are children of the list view are searched; if no title equals the quote
     * nothing is clicked.
     */
    private static EditNoteActivity openEditor(TopicViewActivity topic, NoteIndicator strip, String quote) {
        NotesSteps.tap(strip, NotesSteps.BOTTOM);
        QuoteListActivity list = TestHost.startedBy(topic, QuoteListActivity.class);
        ListView rows = list.findViewById(R.id.dialog_quotes_list);
        // Rows arrive asynchronously, so the loop would find nothing before the first child
        // exists.
        TestHost.waitFor("notes listed", () -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (quote.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) row.findViewById(R.id.edit_note).performClick();
        }
        return TestHost.startedBy(list, EditNoteActivity.class);
    }

    /**
     * Scans the topic's notes by id and returns null when absent, which the deletion wait below
     * relies on.
     */
    private JsonNode note(String id) {
        for (JsonNode n : NotesState.notes(server, 1, 101)) if (n.path("id").asText().equals(id)) return n;
        return null;
    }

    @Test
    public void editedNoteIsSavedAndDeletedNoteIsGone() {
        TopicViewActivity topic = NotesSteps.openTopic(101);
        List<NoteIndicator> strips = NotesSteps.indicators(topic);

        EditNoteActivity edit = openEditor(topic, strips.get(0), "all four valves are closed");
        MyRTextEditorView editor = edit.findViewById(R.id.editor_view);
        // The editor opens with the note's stored HTML, so the link is added after it.
        assertEquals("<p>No valve open, so the volume cannot change.</p>", editor.getHtml());
        edit.findViewById(R.id.toolbar_add_link).performClick();
        NotesSteps.addLink("library.example/valves", "Valve timing");
        edit.findViewById(R.id.save_note).performClick();
        assertTrue(edit.isFinishing());
        // Waiting on the link text alone, then checking the full string, shows the old paragraph
        // is kept and the link is appended directly after it.
        TestHost.waitFor("note saved", () -> note("note-1").path("text").asText().contains("Valve timing"));
        assertTrue(note("note-1").path("text").asText().contains("<p>No valve open, so the volume cannot change.</p>"
                + "<a href=\"http://library.example/valves\">Valve timing</a>"));
        // Editing the text must leave the quote untouched.
        assertEquals("all four valves are closed", note("note-1").path("quote").asText());

        edit = openEditor(topic, strips.get(1), "closure of the aortic and pulmonic valves");
        edit.findViewById(R.id.delete_note).performClick();
        assertTrue(edit.isFinishing());
        TestHost.waitFor("note deleted", () -> note("note-2") == null);

        // 3100 ms is just past the 3 s refetch after an edit.
        NotesSteps.later(3100);
        // The second strip drops to "0" after the deletion while the first keeps its one note.
        TestHost.waitFor("counts refetched", () -> asList("C", "0").equals(NotesSteps.drawn(strips.get(1))));
        assertEquals(asList("C", "1"), NotesSteps.drawn(strips.get(0)));
    }
}
