/*
 * Tests three side-menu rows. Contact support opens Intercom's messenger, and a topic's feedback
 * button composes a message carrying the topic id, name and browse link. Share log starts a
 * chooser wrapping an HTML ACTION_SEND_MULTIPLE with the app name as subject, empty text and no
 * attached stream. Acknowledgements opens a web view whose HTML holds the library notices, and its
 * back button finishes the screen. Each test starts from MenuSteps.signInAndOpenMenu, which drains
 * activities already started, so the next started one comes from the tapped row.
 */
package me.firecracker.dailyreview;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.intercom.android.sdk.Intercom;
import me.firecracker.common.ui.main.AcknowledgementsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Contact support, share the log, acknowledgements: side-menu rows that hand over to another screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuLinksTest extends WithServer {
    @Test
    public void contactSupportOpensTheMessengerAndFeedbackTheComposer() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        // Counts are compared as before and after deltas, so opens or messages from earlier steps
        // on the same client do not affect the check.
        int opened = Intercom.client().getMessengerOpenCount();
        main.findViewById(R.id.nav_intercome_messaging).performClick();
        assertEquals(opened + 1, Intercom.client().getMessengerOpenCount());

        TopicViewActivity.show(main, 101, TopicViewFragment.ReviewType.NORMAL);
        TopicViewActivity topic = TestHost.startedBy(main, TopicViewActivity.class);
        int sent = Intercom.client().getComposedMessages().size();
        topic.findViewById(R.id.feedback).performClick();
        assertEquals(sent + 1, Intercom.client().getComposedMessages().size());
        // The text is read at index sent, the slot this single feedback click added.
        assertEquals("– Info –\nTopic: 101 Cardiac Cycle\nUrl: http://links.flashcards.example/browse?topic=101\n– Feedback –\n",
                Intercom.client().getComposedMessages().get(sent));
    }

    @Test
    public void shareLogSendsTheChooserDebugLogBuilds() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        main.findViewById(R.id.nav_share_log).performClick();
        // Throws if nothing was started; because the helper drained earlier starts, this intent is
        // the one the share row launched.
        Intent chooser = MenuSteps.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/html", send.getType());
        assertEquals(main.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("", send.getStringExtra(Intent.EXTRA_TEXT));
        // The debug log is off in the code, so no file goes with it.
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void acknowledgementsShowTheLibraryNoticesAndBackCloses() {
        MainActivity main = MenuSteps.signInAndOpenMenu();
        main.findViewById(R.id.nav_acknowledgements).performClick();
        AcknowledgementsActivity screen = TestHost.startedBy(main, AcknowledgementsActivity.class);
        String html = MenuSteps.html((WebView) screen.findViewById(R.id.web_view));
        assertTrue(html.contains("<h3>PhotoView</h3>"));
        assertTrue(html.contains("Apache License, Version 2.0"));
        screen.findViewById(R.id.back).performClick();
        // Back finishes the acknowledgements screen itself rather than starting another one.
        assertTrue(screen.isFinishing());
    }
}
