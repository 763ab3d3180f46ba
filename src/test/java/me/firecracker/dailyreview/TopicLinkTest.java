package me.firecracker.dailyreview;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A .../topics/<id> link and a Branch link whose data holds "topic" open that topic. */
@RunWith(RobolectricTestRunner.class)
public class TopicLinkTest extends WithServer {
    /** The app started by a VIEW intent for the link. */
    private static MainActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(TestHost.app(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    @Test
    public void topicLinkAndBranchLinkOpenTheirTopics() {
        TestHost.signIn("student@mail.example", "secret123");

        MainActivity app = open("https://med.studyapp.example/app/topics/103");
        TopicViewActivity byPath = TopicsKit.next(app, TopicViewActivity.class);
        // Handled links are cleared, so the next start does not open the topic again.
        assertNull(app.getIntent().getData());
        assertEquals(103, byPath.getIntent().getIntExtra(TopicViewActivity.TOPIC_ID, -1));
        TestHost.waitFor("topic", () -> "Glomerular Filtration".equals(TopicsKit.text(byPath, R.id.topic_name)));

        TopicViewActivity byBranch = TopicsKit.next(open("https://dailyreview.app.link/x7Yz?topic=104"), TopicViewActivity.class);
        assertEquals(104, byBranch.getIntent().getIntExtra(TopicViewActivity.TOPIC_ID, -1));
        TestHost.waitFor("topic", () -> "Myocardial Infarction".equals(TopicsKit.text(byBranch, R.id.topic_name)));
    }
}
