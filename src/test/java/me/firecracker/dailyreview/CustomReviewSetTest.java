package me.firecracker.dailyreview;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import server.TopicsServerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** "Do review" on a product or tag builds a custom review set and opens it; none matching shows the code's message. */
@RunWith(RobolectricTestRunner.class)
public class CustomReviewSetTest extends WithServer {
    /** Header "Do review", every answer state and every mark kind, OK. */
    static void doReviewAll(MainActivity main) {
        main.findViewById(R.id.btn_do_review).performClick();
        TestHost.settle(100);
        main.findViewById(R.id.sss_create_review_dialog_title1_btn).performClick();
        main.findViewById(R.id.sss_create_review_dialog_title2_btn).performClick();
        main.findViewById(R.id.sss_create_review_dialog_button_ok_ready).performClick();
    }

    @Test
    public void reviewSetOfMarkedTopicsOpensInPagerAndEmptyChoiceIsRefused() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.productList(main);
        doReviewAll(main);

        QuestionsActivity pager = TopicsKit.next(main, QuestionsActivity.class);
        List<Integer> sets = TopicsServerView.todos(server, 1, "sss");
        assertEquals(2, sets.size());
        // The recall questions of the product's marked topics (101, 102, 104, 105).
        assertEquals(Arrays.asList(111, 112, 114, 115, 117, 118, 119), TopicsServerView.todoQuestions(server, sets.get(1)));
        assertEquals("7 questions to go", TopicsKit.text(pager, R.id.quest_to_go));
        pager.finish();
        TestHost.returnResult(pager, main);

        // Renal's only topic is not marked, so nothing matches and the server answers 422.
        TopicsKit.tap(main.findViewById(R.id.tags_list), "Renal");
        doReviewAll(main);
        Activity message = TopicsKit.next(main, MessageDialog.class);
        assertTrue(TopicsKit.shows(message.getWindow().getDecorView(), main.getString(R.string.no_questions_available_for_selected_options)));
        assertEquals(2, TopicsServerView.todos(server, 1, "sss").size());
    }
}
