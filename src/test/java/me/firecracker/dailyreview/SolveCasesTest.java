/*
 * Opens the product list, checks the counts in the solve-cases dialog, starts the session and asks
 * the server which questions that session holds, in order. After the pager's result returns to the
 * main screen, it taps a tag and opens review of answered cases. It then follows the results and
 * answers screens to a second pager, whose session holds only the answered case. sessionOf links
 * each pager to its server session through the block id in its intent.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import me.firecracker.common.ui.exam.ExamAnswersActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.main.MainActivity;
import server.TopicsServerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Solve new cases of a product, review the answered cases of a tag: the exam pager opens on them. */
@RunWith(RobolectricTestRunner.class)
public class SolveCasesTest extends WithServer {
    /**
     * Maps a pager to its server session through the QUESTION_SET_ID extra; -1 is passed on when
     * the extra is missing.
     */
    private int sessionOf(Activity pager) {
        return TopicsServerView.sessionOfBlock(server, pager.getIntent().getIntExtra("QUESTION_SET_ID", -1));
    }

    @Test
    public void solveCasesThenReviewAnsweredCasesOpenThePager() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.productList(main);
        main.findViewById(R.id.btn_solve_cases).performClick();
        TestHost.settle(100);
        // Six unseen cases and one solved correctly (205, in the get-ahead case to-do).
        assertEquals("6", TopicsKit.text(main, R.id.sss_dialog_unseen));
        assertEquals("1", TopicsKit.text(main, R.id.sss_dialog_correctly));
        assertEquals("Solve 7 cases", TopicsKit.text(main, R.id.sss_solve_cases_dialog_button_ok_ready));
        main.findViewById(R.id.sss_solve_cases_dialog_button_ok_ready).performClick();
        ExamPagerActivity pager = TopicsKit.next(main, ExamPagerActivity.class);
        // Expected order: 120 first, then the unseen 201 to 206 without 205, then the correctly
        // solved 205 last, which makes 7 questions, matching the dialog button's count.
        assertEquals(Arrays.asList(120, 201, 202, 203, 204, 206, 205), TopicsServerView.sessionQuestions(server, sessionOf(pager)));
        pager.finish();
        TestHost.returnResult(pager, main);
        // Lets 2.1 s of main-looper work and background replies run after the result is returned,
        // before the tag list is used.
        TestHost.settle(2100);

        // Review answered cases is offered below the product root; the session holds the answered case.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.btn_review_answered_cases).getVisibility());
        // Tapping the Cardiovascular tag moves below the product root, where the review button is
        // expected to be visible.
        TopicsKit.tap(main.findViewById(R.id.tags_list), "Cardiovascular", 1);
        main.findViewById(R.id.btn_review_answered_cases).performClick();
        ExamResultsActivity results = TopicsKit.next(main, ExamResultsActivity.class);
        assertEquals("Block of 1 questions", TopicsKit.text(results, R.id.exam_title));
        results.findViewById(R.id.review_answers).performClick();
        ExamAnswersActivity answers = TopicsKit.next(results, ExamAnswersActivity.class);
        ListView rows = answers.findViewById(R.id.answer_list);
        // The answers list fills asynchronously; exactly one row is expected, the single answered
        // case.
        TestHost.waitFor("answer rows", () -> rows.getChildCount() == 1);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ExamPagerActivity review = TopicsKit.next(answers, ExamPagerActivity.class);
        assertEquals(Arrays.asList(205), TopicsServerView.sessionQuestions(server, sessionOf(review)));
    }
}
