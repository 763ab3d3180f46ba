/*
 * Checks how the first question card renders: the question HTML carries a font-face rule and a
 * bold "Q:" prefix, and it loads against the app's asset base so the font path resolves. After
 * Show answer, the answer's table is replaced by an inline PNG thumbnail wrapped in a link.
 * Routing that link through the card's WebViewClient, as a tap would, starts the full-screen
 * viewer holding the whole table.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.firecracker.common.ui.html.HtmlViewerActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H1: questions and answers as styled HTML; a table in an answer becomes a thumbnail that opens full screen. */
@Config(shadows = DeviceWebView.class)
public class RichHtmlTest extends WithServer {

    @Test
    public void questionIsStyledAndTheAnswersTableOpensFullScreen() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        QuestionsActivity q = ReviewSteps.questions(main, "4 more questions to review");
        View card = ReviewSteps.page(q);
        WebView question = card.findViewById(R.id.wv_question);
        String html = ReviewSteps.html(question);
        assertTrue(html.contains("@font-face") && html.contains("fonts/OpenSans-Regular.ttf"));
        assertTrue(html.contains("<b>Q:<br/><p>Which heart sound corresponds"));
        assertTrue("file:///android_asset/".equals(shadowOf(question).getLastLoadDataWithBaseURL().baseUrl));

        Views.tap(card, "Show answer");
        WebView answer = card.findViewById(R.id.wv_answer);
        // The thumbnail is built asynchronously, so the answer page is polled until the link
        // appears.
        TestHost.waitFor("the table thumbnail", () -> ReviewSteps.html(answer).contains("http://html.table/"));
        // Captures the single-quoted href target so it can be replayed below as a tap.
        Matcher link = Pattern.compile("href='(http://html\\.table/[^']+)'").matcher(ReviewSteps.html(answer));
        assertTrue(link.find());
        assertTrue(ReviewSteps.html(answer).contains("data:image/png;base64,"));

        // The user taps the thumbnail.
        shadowOf(answer).getWebViewClient().shouldOverrideUrlLoading(answer, link.group(1));
        // startedBy builds the screen the override call asked to start.
        HtmlViewerActivity viewer = TestHost.startedBy(q, HtmlViewerActivity.class);
        String table = ReviewSteps.html(viewer.findViewById(R.id.webview));
        // The viewer gets the full table markup, not the thumbnail.
        assertTrue(table, table.contains("<table><tr><th>Sound</th><th>Valves closing</th></tr>") && table.contains("Aortic and pulmonic"));
    }
}
