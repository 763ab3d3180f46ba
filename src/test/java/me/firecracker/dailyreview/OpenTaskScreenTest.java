package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.User;
import me.firecracker.common.ui.details.OpenAssignmentActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import server.TopicsServerView;

import static org.junit.Assert.assertEquals;

/**
 * J13: the generic task screen. MainActivity.openAssignment (what a task row's tap calls) sends the
 * kinds it has no own screen for, a custom review set among them, to OpenAssignmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenTaskScreenTest extends WithServer {
    @Test
    public void customSetOpensOnControlPanelAndItsQuestions() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TopicsKit.productList(main);
        CustomReviewSetTest.doReviewAll(main);
        QuestionsActivity first = TopicsKit.next(main, QuestionsActivity.class);
        first.finish();
        TestHost.returnResult(first, main);
        int setId = TopicsServerView.todos(server, 1, "sss").get(0);

        main.openAssignment(User.getCurrentUser().getAssignmentById(setId));
        OpenAssignmentActivity screen = TopicsKit.next(main, OpenAssignmentActivity.class);
        assertEquals(main.getString(R.string.current_task), TopicsKit.text(screen, R.id.task_title));
        assertEquals(main.getString(R.string.do_questions), TopicsKit.text(screen, R.id.do_questions));

        screen.findViewById(R.id.do_questions).performClick();
        QuestionsActivity pager = TopicsKit.next(screen, QuestionsActivity.class);
        assertEquals(setId, pager.getIntent().getIntExtra("QUESTION_SET_ID", -1));
        assertEquals("7 questions to go", TopicsKit.text(pager, R.id.quest_to_go));
    }
}
