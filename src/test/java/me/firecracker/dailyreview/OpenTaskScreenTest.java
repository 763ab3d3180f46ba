/*
 * Drives today's custom review set from the main task list through its control screen to the
 * question pager. The row is found as a task whose text is empty, each later screen is taken from
 * TopicsKit.next as the activity started by the one before, and its title, button label and
 * question-set extra are checked.
 */
package me.firecracker.dailyreview;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.details.OpenAssignmentActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;

import static org.junit.Assert.assertEquals;

/**
 * The generic task screen. A tap on today's custom review set (a row that TaskList draws with
 * no text) opens OpenAssignmentActivity, whose "Do questions" opens the set's questions.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenTaskScreenTest extends WithServer {
    /**
     * Returns the first task row with empty text, or null while none is drawn yet; the null is
     * what lets waitFor keep polling.
     */
    private static View customSetRow(MainActivity main) {
        for (View line : TaskRows.lines(main)) {
            if (TaskRows.isTask(line) && TaskRows.text(line).isEmpty()) return line;
        }
        return null;
    }

    @Test
    public void customSetRowOpensControlPanelAndItsQuestions() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        TestHost.waitFor("the custom set's row", () -> customSetRow(main) != null);
        // The row is looked up again because waitFor only reports that the condition held, not the
        // view.
        customSetRow(main).performClick();
        OpenAssignmentActivity screen = TopicsKit.next(main, OpenAssignmentActivity.class);
        assertEquals(main.getString(R.string.current_task), TopicsKit.text(screen, R.id.task_title));
        assertEquals(main.getString(R.string.do_questions), TopicsKit.text(screen, R.id.do_questions));

        screen.findViewById(R.id.do_questions).performClick();
        QuestionsActivity pager = TopicsKit.next(screen, QuestionsActivity.class);
        // The -1 default makes a missing extra fail the check instead of matching by chance.
        assertEquals(311, pager.getIntent().getIntExtra("QUESTION_SET_ID", -1));
        assertEquals("3 questions to go", TopicsKit.text(pager, R.id.quest_to_go));
    }
}
