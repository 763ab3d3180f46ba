package me.firecracker.dailyreview;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import me.firecracker.common.ui.topic.TopicViewActivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "C" opens the concept's citations grouped by book; a linked entry opens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class CitationsTest extends WithServer {
    @Test
    public void citationsDialogListsGroupedCitationsAndOpensLinks() {
        TopicViewActivity topic = NotesSteps.openTopic(101);
        NotesSteps.tap(NotesSteps.indicators(topic).get(0), NotesSteps.TOP);

        View dialog = topic.findViewById(R.id.dialog_placeholder_fragment);
        assertTrue(dialog.isShown());
        // Two citations from one book share an entry; a library book's page and section join
        // without a dot, and a "null" section title is left out.
        assertEquals(asList("Essentials of Cardiovascular Physiology", "1129 Pressure and volume 1143",
                "Review of Medical Physiology", "285.2 The cardiac cycle"), NotesSteps.texts(dialog));

        List<TextView> views = new ArrayList<>();
        NotesSteps.collect(dialog, TextView.class, views);
        shadowOf(topic).clearNextStartedActivities();
        views.get(3).performClick();
        assertNull(shadowOf(topic).getNextStartedActivity());
        views.get(1).performClick();
        Intent browser = shadowOf(topic).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://library.example/cardio/112", browser.getDataString());

        topic.onBackPressed();
        assertFalse(dialog.isShown());
        assertFalse(topic.isFinishing());
    }
}
