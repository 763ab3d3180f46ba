/*
 * Signs in, taps topic 101's first indicator in its middle band to start the resources screen, and
 * waits for its progress view to go. Each section is a Spoiler: its first child toggles it open,
 * and its second child's first child holds the item rows. open expands one section and returns the
 * sorted first text of each row. The test then plays a chosen video and backs out twice. The first
 * back closes the player and the second finishes the screen. It then repeats the opening for topic
 * 102, whose sections come up empty.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.firecracker.common.ui.annotator.ConceptResourceActivity;
import me.firecracker.common.ui.annotator.Spoiler;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The resources button lists the PubMed articles, videos and Wikipedia pages found for the
 * concept's MeSH terms (all served by the local server) and plays a chosen video.
 */
@RunWith(RobolectricTestRunner.class)
public class ConceptResourcesTest extends WithServer {
    /**
     * The band is where on the indicator the tap lands: MIDDLE for topic 101 and TOP for topic 102
     * here.
     */
    private static ConceptResourceActivity openResources(TopicViewActivity topic, float band) {
        NotesSteps.tap(NotesSteps.indicators(topic).get(0), band);
        ConceptResourceActivity resources = TestHost.startedBy(topic, ConceptResourceActivity.class);
        // Waiting for the progress view to be GONE means the section lists are filled before any
        // section is opened.
        TestHost.waitFor("resources loaded", () -> resources.findViewById(R.id.progress).getVisibility() == View.GONE);
        return resources;
    }

    /** Opens a section by its title row and returns the titles listed in it, sorted. */
    private static List<String> open(ConceptResourceActivity resources, int section) {
        Spoiler spoiler = resources.findViewById(section);
        spoiler.getChildAt(0).performClick();
        // Gives the section 400 to expand before its rows are read.
        NotesSteps.later(400);
        List<String> titles = new ArrayList<>();
        ViewGroup body = (ViewGroup) ((ViewGroup) spoiler.getChildAt(1)).getChildAt(0);
        // Only each row's first text, its title, is kept.
        for (int i = 0; i < body.getChildCount(); i++) titles.add(NotesSteps.texts(body.getChildAt(i)).get(0));
        // Sorting makes the comparisons independent of the order the rows are listed in.
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void resourcesForTheConceptsTermsAndVideoPlays() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // Concept 4101 has the terms "Myocardial Contraction" and "Heart Valves".
        ConceptResourceActivity resources = openResources(NotesSteps.openTopic(main, 101), NotesSteps.MIDDLE);
        assertEquals(asList("Acoustic origins of the first and second heart sounds",
                "Isovolumetric contraction and the timing of valve closure in the healthy left ventricle"),
                open(resources, R.id.pubMedArticles));
        assertEquals(asList("Cardiac cycle", "Heart valve"), open(resources, R.id.wikipediaPages));
        assertEquals(asList("Heart valves and heart sounds", "The cardiac cycle in five minutes"), open(resources, R.id.youtubeVideo));

        Spoiler videos = resources.findViewById(R.id.youtubeVideo);
        ViewGroup body = (ViewGroup) ((ViewGroup) videos.getChildAt(1)).getChildAt(0);
        for (int i = 0; i < body.getChildCount(); i++) {
            // Every row whose texts include the title is clicked, not only the first one.
            if (NotesSteps.texts(body.getChildAt(i)).contains("Heart valves and heart sounds")) body.getChildAt(i).performClick();
        }
        TestHost.settle(100);
        YouTubePlayerView player = resources.findViewById(R.id.youtube_view);
        assertTrue(player.isShown());
        // The player's text names the chosen video's id, confirming which video was loaded.
        assertEquals(asList("Video: vidValves02"), NotesSteps.texts(player));
        assertTrue(player.isPlaying());

        // The first back only closes the player, and the screen stays open until the second back.
        resources.onBackPressed();
        assertFalse(player.isShown());
        assertFalse(player.isPlaying());
        resources.onBackPressed();
        assertTrue(resources.isFinishing());

        // Concept 4103 has no terms: the sections stay empty.
        TestHost.settle(100);
        TopicViewActivity other = NotesSteps.openTopic(main, 102);
        ConceptResourceActivity none = openResources(other, NotesSteps.TOP);
        // With no terms, each section opens to no rows, so open returns an empty list.
        assertEquals(asList(), open(none, R.id.pubMedArticles));
        assertEquals(asList(), open(none, R.id.youtubeVideo));
    }
}
