/*
 * Writes a note on an exam question in two ways and checks it on the server. During a running
 * block the note goes out with the next sync, here started by pausing. While reviewing a completed
 * exam it goes out when saved. Each test gets the note screen from the pager, types, saves and
 * returns the result to the pager before checking the server.
 */
package me.firecracker.dailyreview;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.ui.exam.ExamAnswersActivity;
import me.firecracker.common.ui.exam.ExamNoteActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import server.ExamServer;

import static me.firecracker.dailyreview.ExamSteps.DTP_ID;
import static me.firecracker.dailyreview.ExamSteps.PRACTICE_EXAM;

/** A note on an exam question, kept with the question on the server, also when reviewing answers. */
@RunWith(RobolectricTestRunner.class)
public class ExamNoteTest extends WithServer {
    /**
     * The exam id whose stored note the review test reads.
     */
    private static final int COMPLETED_EXAM = 5;

    @Test
    public void savedNoteReachesTheQuestion() {
        ExamSteps.Run run = ExamSteps.startPracticeExam();
        ExamPagerActivity pager = run.pager.get();
        pager.findViewById(R.id.note_button).performClick();
        ExamNoteActivity note = ExamSteps.opened(ExamNoteActivity.class).get();
        ((EditText) note.findViewById(R.id.edit_note)).setText("All four valves closed");
        note.findViewById(R.id.save_note).performClick();
        // The note screen's result goes back to the pager, which holds the note until it syncs.
        TestHost.returnResult(note, pager);
        // The note goes out with the next sync, here when the user pauses.
        pager.findViewById(R.id.pause_button).performClick();
        run.pager.pause();
        // Indices 0, 0 name the first block's first question, the one the pager opened on.
        TestHost.waitFor("note on the server", () -> "All four valves closed".equals(ExamServer.note(server, DTP_ID, PRACTICE_EXAM, 0, 0)));
    }

    /** A note written while reviewing a completed exam's answers goes out when it is saved. */
    @Test
    public void noteWrittenInReviewReachesTheQuestion() {
        ExamSteps.tap(ExamSteps.openCompletedResults(), "Review answers");
        // Row 1 is the second answer, matching question index 1 checked below.
        ExamSteps.tapRow((ListView) ExamSteps.opened(ExamAnswersActivity.class).get().findViewById(R.id.answer_list), 1);
        ExamPagerActivity review = ExamSteps.opened(ExamPagerActivity.class).get();
        review.findViewById(R.id.note_button).performClick();
        ExamNoteActivity note = ExamSteps.opened(ExamNoteActivity.class).get();
        ((EditText) note.findViewById(R.id.edit_note)).setText("Crackles mean fluid");
        note.findViewById(R.id.save_note).performClick();
        TestHost.returnResult(note, review);
        // No pause is needed here: saving in review sends the note on its own.
        TestHost.waitFor("note on the server", () -> "Crackles mean fluid".equals(ExamServer.note(server, DTP_ID, COMPLETED_EXAM, 0, 1)));
    }
}
