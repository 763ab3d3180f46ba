package me.firecracker.dailyreview;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import server.ReviewServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A choice card opens with all its options laid out; rules of the pager's answer checking on it: wrong is red, right is green with its explanation, then locked. */
// The app's state outlives a test in this JVM: the card is checked before the other test rates it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChoiceAnswerTest extends WithServer {
    /** Where an option is: the app shuffles them. */
    private static int row(ListView list, String option) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Views.find(list.getAdapter().getView(i, null, list), option) != null) return i;
        }
        throw new AssertionError("no option " + option);
    }

    private static void pick(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        TestHost.settle(300);
    }

    private static int background(ListView list, int pos) {
        return ((ColorDrawable) list.getAdapter().getView(pos, null, list).getBackground()).getColor();
    }

    @Test
    public void cardOpensWithEveryOptionLaidOut() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        ListView list = ReviewSteps.page(ReviewSteps.questions(main, "3 more questions to review")).findViewById(R.id.list_choice_answer);
        assertEquals(3, list.getChildCount());
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) rows += list.getChildAt(i).getHeight();
        assertEquals(rows, list.getHeight());
    }

    @Test
    public void wrongThenRightChoiceThenLockedAndRated() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        QuestionsActivity q = ReviewSteps.questions(main, "3 more questions to review");
        View card = ReviewSteps.page(q);
        ListView list = card.findViewById(R.id.list_choice_answer);
        assertEquals(3, list.getAdapter().getCount());
        int red = TheApp.getColorResId(R.color.selected_background_red);
        int green = TheApp.getColorResId(R.color.selected_background_green);

        int right = row(list, "Inulin");
        int wrong = row(list, "Glucose");
        int other = row(list, "Para-aminohippuric acid");
        pick(list, wrong);
        assertEquals(red, background(list, wrong));
        assertEquals(View.GONE, card.findViewById(R.id.question_rating).getVisibility());

        pick(list, right);
        assertEquals(green, background(list, right));
        TextView explanation = list.getAdapter().getView(right, null, list).findViewById(R.id.explanation);
        assertTrue(explanation.getText().toString().contains("Its clearance equals GFR."));
        assertEquals(View.VISIBLE, card.findViewById(R.id.question_rating).getVisibility());

        // Locked: another pick changes nothing, and the wrong pick no longer shows red.
        pick(list, other);
        assertEquals(green, background(list, right));
        assertEquals(android.graphics.Color.WHITE, background(list, other));
        assertEquals(android.graphics.Color.WHITE, background(list, wrong));

        ReviewSteps.rate(q, 5);
        assertEquals(Integer.valueOf(5), ReviewServer.score(server, 302, 120));
    }
}
