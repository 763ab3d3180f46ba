package me.firecracker.dailyreview;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;
import server.ReviewServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Rate how well a question was recalled; the score is stored, synced, and shows in the task and the streak. */
public class RateRecallTest extends WithServer {
    /** The score and synced flag the app keeps for a question in its database, as "score/synced". */
    static String storedRecall(int questionId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("FIRECRACKER_DB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT score, synced FROM RECALLS WHERE question_id = ?", new String[]{String.valueOf(questionId)})) {
            return c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void ratingIsStoredSentAndCountedInTaskAndStreak() {
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        ActivityController<ReviewAssignmentDetailsActivity> details = ReviewSteps.open(main, "4 more questions to review", ReviewAssignmentDetailsActivity.class);
        QuestionsActivity q = ReviewSteps.open(details.get(), "Do questions", QuestionsActivity.class).get();

        ReviewSteps.rate(q, 5);
        assertEquals("5/0", storedRecall(111));
        List<String> recalls = ReviewServer.recalls(server, 1);
        assertEquals("111:5", recalls.get(recalls.size() - 1));
        assertEquals(Integer.valueOf(5), ReviewServer.score(server, 301, 111));
        assertEquals("3 questions to go", ReviewSteps.text(q, R.id.quest_to_go));

        // The task details ask the server for the streak again: today now has a recall.
        ReviewSteps.back(q, details);
        assertEquals("Review 3 more questions", ReviewSteps.text(details.get(), R.id.questions_more_count_title));
        assertNotEquals("0", ReviewSteps.text(details.get(), R.id.streak_count));
    }
}
