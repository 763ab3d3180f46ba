package me.firecracker.dailyreview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import me.firecracker.common.ui.exam.ExamAnswersActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A completed exam's results with the histogram, and its answers, one opened for review. */
@RunWith(RobolectricTestRunner.class)
public class ExamResultsTest extends WithServer {
    @Test
    public void resultsHistogramAndAnswerReview() {
        ExamResultsActivity results = ExamSteps.openCompletedResults();
        String shown = ExamSteps.shown(results);
        assertTrue(shown, shown.contains("Endocrine and Heart Failure Check | Took 4 min"));
        assertTrue(shown, shown.contains("2 | Correct | 1 | Incorrect | 0 | Unanswered"));

        // Finished sessions of the exam: this user's 2 of 3 (bar 26 of 40) and another user's
        // 3 of 3, which goes in the last bar.
        ViewGroup bars = bars(results);
        for (int i = 0; i < 40; i++) {
            int height = bars.getChildAt(i).getLayoutParams().height;
            assertEquals("bar " + i, i == 26 || i == 39, height > 0);
        }

        ExamSteps.tap(results, "Review answers");
        ExamAnswersActivity answers = ExamSteps.opened(ExamAnswersActivity.class).get();
        assertTrue(ExamSteps.shown(answers).contains("Question 1 | - A | Question 2 | - B | Question 3 | - A"));
        ListView list = answers.findViewById(R.id.answer_list);
        assertEquals(R.drawable.circle_red, dot(list, 1));
        assertEquals(R.drawable.circle_green, dot(list, 2));

        ExamSteps.tapRow(list, 1);
        ExamPagerActivity review = ExamSteps.opened(ExamPagerActivity.class).get();
        shown = ExamSteps.shown(review);
        assertTrue(shown, shown.contains("Review answers | 2 of 3, block 1"));
        assertTrue(shown, shown.contains("Answer explanation | Correct answer | A | Bibasilar pulmonary crackles"));
        assertEquals(View.GONE, review.findViewById(R.id.stop_button).getVisibility());
    }

    /** The bars show through the chart's frame: on the drawn screen the user's bar and the edge bar have the bar's colour. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void histogramBarsShowOnScreen() {
        TestHost.startNativeGraphics();
        ExamResultsActivity results = ExamSteps.openCompletedResults();
        ViewGroup bars = bars(results);
        // The user scrolls down to the chart; two frames 3 s apart, as the bars take 2 s to rise.
        ScrollView scroll = (ScrollView) results.findViewById(R.id.bar_chart_panel).getParent().getParent();
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        View root = results.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        root.draw(new Canvas(screen));
        // The user's bar 26, beside the marker's stick, and at the chart's edge the last bar, 39, at its middle.
        assertShown(screen, (ImageView) bars.getChildAt(26), 1);
        ImageView edge = (ImageView) bars.getChildAt(39);
        assertShown(screen, edge, edge.getWidth() / 2);
    }

    /** The chart's row of bars, once all 40 are there. */
    private static ViewGroup bars(ExamResultsActivity results) {
        ViewGroup bars = (ViewGroup) ((ViewGroup) results.findViewById(R.id.bar_chart)).getChildAt(0);
        TestHost.waitFor("histogram", () -> bars.getChildCount() == 40);
        return bars;
    }

    private static void assertShown(Bitmap screen, ImageView bar, int x) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        int colour = ((BitmapDrawable) bar.getDrawable()).getBitmap().getPixel(0, 0);
        assertEquals(Integer.toHexString(colour), Integer.toHexString(screen.getPixel(at[0] + x, at[1] + bar.getHeight() / 2)));
    }

    private static int dot(ListView list, int row) {
        View v = list.getAdapter().getView(row, null, list);
        return shadowOf(((ImageView) v.findViewById(R.id.indicator)).getDrawable()).getCreatedFromResId();
    }
}
