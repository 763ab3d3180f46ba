/*
 * Checks the notes list opened from the first note indicator of topic 101, and how Quote scales an
 * embedded video. Expected dates are computed from the server's stored notes with the same locale
 * date format the list uses; each of the two rows is matched by its quote text to a date and a
 * highlight colour, and one row's edit link opens the editor and finishes the list. The second
 * test builds a Quote straight from JSON.
 */
package me.firecracker.dailyreview;

import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.firecracker.common.Network.annotator.Quote;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.annotator.CreateNoteActivity;
import me.firecracker.common.ui.annotator.EditNoteActivity;
import me.firecracker.common.ui.annotator.QuoteListActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import server.NotesState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The note count opens the topic's notes, this concept's in blue, each with its date, text and an edit link. */
@RunWith(RobolectricTestRunner.class)
public class QuoteListTest extends WithServer {
    @Test
    public void listShowsOwnNotesOfTheTopicAndOpensEditor() {
        TopicViewActivity topic = NotesSteps.openTopic(101);
        // A tap on the bottom of the first indicator is what opens the list of notes.
        NotesSteps.tap(NotesSteps.indicators(topic).get(0), NotesSteps.BOTTOM);
        QuoteListActivity list = TestHost.startedBy(topic, QuoteListActivity.class);
        ListView rows = list.findViewById(R.id.dialog_quotes_list);
        // The list fills after a server load, so the row count is polled rather than read once.
        TestHost.waitFor("two notes", () -> rows.getChildCount() == 2);

        Map<String, String> dates = new HashMap<>();
        for (JsonNode note : NotesState.notes(server, 1, 101)) {
            // The server's times carry six fractional digits and an offset such as +0000, which
            // the ISO parser with its colon offset does not accept, hence the explicit pattern.
            OffsetDateTime updated = OffsetDateTime.parse(note.path("updated").asText(), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxx"));
            // Formatting with the activity's own date format yields the same text the row shows,
            // whatever the device locale.
            dates.put(note.path("quote").asText(), DateFormat.getDateFormat(list).format(Date.from(updated.toInstant())));
        }
        Map<String, Integer> colours = new HashMap<>();
        View editOther = null;
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            TextView quote = row.findViewById(R.id.title);
            Spanned text = (Spanned) quote.getText();
            // The first background span holds the highlight colour; keying by quote text keeps the
            // check independent of row order.
            colours.put(text.toString(), text.getSpans(0, text.length(), BackgroundColorSpan.class)[0].getBackgroundColor());
            assertEquals(dates.get(text.toString()), ((TextView) row.findViewById(R.id.date)).getText().toString());
            // This row's body is loaded into a WebView, so its text is checked through the last
            // data the shadow recorded.
            if (text.toString().startsWith("closure")) {
                editOther = row.findViewById(R.id.edit_note);
                assertTrue(shadowOf((WebView) row.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data.contains("S2 splits on inspiration."));
            }
        }
        // Only this student's two notes; the one on this concept is blue, the other grey.
        assertEquals(2, colours.size());
        assertEquals(TheApp.getColorResId(R.color.annotator_blue_color), (int) colours.get("all four valves are closed"));
        assertEquals(TheApp.getColorResId(R.color.annotator_gray_color), (int) colours.get("closure of the aortic and pulmonic valves"));

        list.findViewById(R.id.add_note).performClick();
        TestHost.startedBy(list, CreateNoteActivity.class);

        editOther.performClick();
        EditNoteActivity edit = TestHost.startedBy(list, EditNoteActivity.class);
        assertEquals("closure of the aortic and pulmonic valves", ((TextView) edit.findViewById(R.id.quote)).getText().toString());
        // Opening the editor also finishes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void aVideoWhoseHeightComesFirstIsFittedWhole() throws Exception {
        // The height attribute comes before the width here, and both are still scaled to a width
        // of 200: 315 × 200 / 560 = 112.5.
        Quote quote = new Quote(new JSONObject().put("text", "<iframe height=\"315\" width=\"560\" src=\"https://video.example/v\"></iframe>"));
        assertEquals("<iframe height=\"112.5\" width=\"200\" src=\"https://video.example/v\"></iframe>", quote.getTextHtml());
    }
}
