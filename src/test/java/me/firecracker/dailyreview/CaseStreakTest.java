package me.firecracker.dailyreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Network.IFirebaseStorage;

import static me.firecracker.dailyreview.CaseSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The case streak as the app shows it after an answer's day is pushed: a correct day extends the
 * run that ended yesterday, an incorrect one ends it, a missed day starts over, the best run stays.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseStreakTest extends WithServer {
    @Test
    public void streakFollowsTheAnsweredDays() {
        TestHost.signIn("student@mail.example", "secret123");
        IFirebaseStorage fs = TestHost.app().getFirebaseStorage();

        streakDays(1, 1, "correct", 2, "correct");
        expect(fs, 2, 2);
        fs.pushCVStreak(RecallStatus.correct);
        expect(fs, 3, 3);

        streakDays(1, 1, "correct", 2, "correct", 3, "correct");
        fs.pushCVStreak(RecallStatus.incorrect);
        expect(fs, 0, 3);

        streakDays(1, 2, "correct", 3, "correct");
        expect(fs, 0, 2);
        fs.pushCVStreak(RecallStatus.correct);
        expect(fs, 1, 2);

        streakDays(1, 1, "correct");
        fs.pushCVStreak(RecallStatus.unanswered);
        TestHost.settle(300);
        assertFalse(fs.cvStreakDays().has(day(0)));
        assertEquals(1, fs.cvStreakCount());
    }

    /** The streak count and the best streak (the peers' best, with no other user) the app shows. */
    private static void expect(IFirebaseStorage fs, int count, int best) {
        TestHost.waitFor("streak " + count + ", best " + best, () -> fs.cvStreakCount() == count && fs.cvPeersStreak() == best);
    }
}
