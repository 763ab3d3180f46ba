/*
 * Unit checks of three parsers, run under Robolectric with no server. Citation is read from an
 * annotation JSON object, and Quote is read either from a note row or from values made on the
 * device. PubMedXmlParser reads a PubMed article XML stream. Each test feeds in a literal and
 * asserts the fields the app reads.
 */
package me.firecracker.dailyreview;

import android.text.format.DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Date;

import me.firecracker.common.Model.concept.ConceptResource;
import me.firecracker.common.Model.concept.PubMedXmlParser;
import me.firecracker.common.Network.annotator.Citation;
import me.firecracker.common.Network.annotator.Quote;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Reading annotation rows (citations and notes) and PubMed articles. */
@RunWith(RobolectricTestRunner.class)
public class NotesParsingTest {

    /**
     * Parses the JSON text first, so malformed input fails with JSONException before a Citation is
     * built.
     */
    private static Citation citation(String json) throws JSONException {
        return new Citation(new JSONObject(json));
    }

    @Test
    public void citationMessageJoinsPageSectionAndTitle() throws JSONException {
        Citation book = citation("{\"title\":\"Book\",\"location\":{\"page\":12,\"section_str\":\"3\",\"section_title\":\"Intro\",\"link\":\"https://x.example/12\"}}");
        assertEquals("Book", book.getTitle());
        // The message joins page 12, a dot, section "3", a space and the section title, giving
        // "12.3 Intro".
        assertEquals("12.3 Intro", book.getMsg());
        assertEquals("https://x.example/12", book.getLink());
        assertFalse(book.getwkhealthlibraryStatus());

        Citation library = citation("{\"wk_health_library\":true,\"location\":{\"page\":12,\"section_str\":\"3\",\"section_title\":\"null\"}}");
        // With the library flag set and section_title given as the string "null", page 12 and
        // section "3" join with no dot and no title, giving "123", and the link is empty rather
        // than null.
        assertEquals("123", library.getMsg());
        assertEquals("", library.getLink());
        assertTrue(library.getwkhealthlibraryStatus());

        // Without a location object, both the message and the link are null.
        Citation bare = citation("{\"title\":\"Book\"}");
        assertNull(bare.getMsg());
        assertNull(bare.getLink());
    }

    @Test
    public void noteRowGivesQuoteConceptsRangesTextAndDate() throws JSONException {
        Quote note = new Quote(new JSONObject("{\"id\":\"note-7\",\"quote\":\"two  spaces\",\"concepts\":[\"4101\",\"4102\"],"
                + "\"ranges\":[{\"start\":\"/p[1]\",\"startOffset\":3,\"end\":\"/p[1]\",\"endOffset\":14}],"
                + "\"text\":\"<p>See <img src=\\\"https://x.example/a.png\\\"></p>\",\"updated\":\"2024-03-05T10:20:30.000000+0000\"}"));
        assertEquals("note-7", note.getId());
        // The double space in the quote comes back as a single space.
        assertEquals("two spaces", note.getQuote());
        // Concept ids arrive as JSON strings and come back as integers.
        assertEquals(asList(4101, 4102), note.getConcepts());
        assertEquals(3, note.getRanges().get(0).startOffset);
        assertEquals(14, note.getRanges().get(0).endOffset);
        // The image tag in the note text gains a style setting its width to 200px.
        assertEquals("<p>See <img src=\"https://x.example/a.png\" style=\"width: 200px;\"></p>", note.getTextHtml());
        Date updated = Date.from(OffsetDateTime.parse("2024-03-05T10:20:30Z").toInstant());
        // The expected value uses the device's own date format, so this holds in any locale. The
        // row's timestamp carries microseconds and a +0000 offset.
        assertEquals(DateFormat.getDateFormat(RuntimeEnvironment.getApplication()).format(updated), note.getDateString());

        // A note made on the device: no id until the server's copy arrives.
        Quote local = new Quote("quoted", "<p>mine</p>", 101, new java.util.ArrayList<>(asList(4103)), new JSONArray());
        // A note built from local values has a null id.
        assertNull(local.getId());
        assertEquals("quoted", local.getQuote());
        assertEquals(asList(4103), local.getConcepts());
        // An empty ranges array gives an empty range list.
        assertEquals(0, local.getRanges().size());
    }

    @Test
    public void pubMedArticleHasTitleAndLabelledAbstract() throws Exception {
        String xml = "<?xml version=\"1.0\" ?><PubmedArticleSet><PubmedArticle><MedlineCitation><PMID>42</PMID><Article>"
                + "<ArticleTitle>Valves in <i>vivo</i></ArticleTitle><Abstract>"
                + "<AbstractText Label=\"BACKGROUND\">Why.</AbstractText><AbstractText Label=\"RESULTS\">What.</AbstractText>"
                + "</Abstract></Article></MedlineCitation></PubmedArticle></PubmedArticleSet>";
        ConceptResource article = new PubMedXmlParser("42").parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("42", article.id);
        // The inline tag inside ArticleTitle is dropped and its text kept.
        assertEquals("Valves in vivo", article.title);
        // Each AbstractText becomes "Label: text", and the parts are joined with a newline.
        assertEquals("BACKGROUND: Why.\nRESULTS: What.", article.text);
        // The URL is the PubMed page for article 42.
        assertEquals("https://pubmed.ncbi.nlm.nih.gov/42/", article.url);

        String empty = "<?xml version=\"1.0\" ?><PubmedArticleSet></PubmedArticleSet>";
        // An article set with no article yields null rather than an empty resource.
        assertNull(new PubMedXmlParser("43").parse(new ByteArrayInputStream(empty.getBytes(StandardCharsets.UTF_8))));
    }
}
