/*
 * Signs in as the dedicated-prep user and opens the mastery scorecard, whose list interleaves
 * category header rows, each with a sort control, and subject rows. rows() joins the visible texts
 * of the first six rows into one string, so each check compares order and content at once.
 * Toggling mastery adds answered and correct percentages, and a header's sort flips its label and
 * reorders its subjects. Tapping a subject shows the cases dialog inside the activity, which Back
 * hides without finishing the screen.
 */
package me.firecracker.dailyreview;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import me.firecracker.common.ui.exam.scorecard.ScorecardActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The mastery scorecard of a dedicated-prep user: subjects by category, the mastery
 * toggle, the sort, and a subject's create-cases dialog, which Back closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScorecardTest extends WithServer {
    @Test
    public void subjectsToggleSortAndCasesDialog() {
        MainActivity main = TestHost.signIn(ExamSteps.DTP_USER, "secret123");
        ExamSteps.tap(main, "Mastery scorecard");
        ScorecardActivity scorecard = ExamSteps.opened(ScorecardActivity.class).get();
        ListView list = scorecard.findViewById(R.id.list);
        assertEquals("[Pathology, Sort by score] [Cardiovascular] [Endocrine] [Physiology, Sort by score] [Cardiovascular] [Renal]",
                rows(list, 6));

        // The seeded answers: pathology cardiovascular 1 of 2 right, endocrine 1 of 1, physiology
        // cardiovascular 2 of 2, renal 0 of 1 (of its 2 cases).
        scorecard.findViewById(R.id.mastery_progress_checkbox).performClick();
        // Worked: renal has 1 of 2 cases answered, giving 50% answered, and 0 of 1 right, giving
        // 0% correct; pathology cardiovascular has 1 of 2 right, giving 50%.
        assertEquals("[Pathology, Sort by score] [Cardiovascular, 100%, answered, 50%, correct] [Endocrine, 100%, answered, 100%, correct]"
                + " [Physiology, Sort by score] [Cardiovascular, 100%, answered, 100%, correct] [Renal, 50%, answered, 0%, correct]",
                rows(list, 6));

        // Row 3 is the physiology header; its control puts Renal (0%) ahead of Cardiovascular
        // (100%) and now offers sorting by name.
        list.getAdapter().getView(3, null, list).findViewById(R.id.sort_order).performClick();
        // Only the physiology group is checked, so the pathology rows are left unasserted after
        // the sort.
        assertTrue(rows(list, 6), rows(list, 6).endsWith("[Physiology, Sort by name] [Renal, 50%, answered, 0%, correct] [Cardiovascular, 100%, answered, 100%, correct]"));

        // After the sort, row 5 is physiology cardiovascular, which names the dialog below.
        ExamSteps.tapRow(list, 5);
        View dialog = scorecard.findViewById(R.id.dialog_placeholder);
        TestHost.waitFor("cases dialog", () -> dialog.getVisibility() == View.VISIBLE);
        assertTrue(ExamSteps.shown(scorecard).contains("Solve cases: Cardiovascular"));
        // Back closes the dialog first, so the activity stays open.
        scorecard.onBackPressed();
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(scorecard.isFinishing());
    }

    /**
     * A null convertView makes getView build a fresh row each time, so earlier calls cannot leak
     * texts.
     */
    private static String rows(ListView list, int count) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(Views.texts(list.getAdapter().getView(i, null, list)).toString());
        return String.join(" ", out);
    }
}
