package me.firecracker.dailyreview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.ui.annotator.NoteIndicator;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;

import static org.robolectric.Shadows.shadowOf;

/** Steps the notes tests share: open a topic as the app does, read and tap its note indicators. */
final class NotesSteps {
    private NotesSteps() {}

    /** Top (citations, or resources when there are none), middle and bottom bands of an indicator. */
    static final float TOP = 1f / 6, MIDDLE = 1f / 2, BOTTOM = 5f / 6;

    /** Signs in as the seed student and opens the topic the way the product list does. */
    static TopicViewActivity openTopic(int topicId) {
        return openTopic(TestHost.signIn("student@mail.example", "secret123"), topicId);
    }

    static TopicViewActivity openTopic(MainActivity main, int topicId) {
        TestHost.waitFor("topic in the local store", () -> Topic.findTopicById(topicId) != null);
        TopicViewActivity.show(main, topicId, TopicViewFragment.ReviewType.NONE);
        TopicViewActivity topic = TestHost.startedBy(main, TopicViewActivity.class);
        TestHost.waitFor("note indicators with their data", () -> indicators(topic).size() > 0 && drawn(indicators(topic).get(0)).size() > 0);
        TestHost.settle(500);
        return topic;
    }

    static List<NoteIndicator> indicators(Activity activity) {
        List<NoteIndicator> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), NoteIndicator.class, out);
        return out;
    }

    static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The texts shown in a view tree, in order. */
    static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> out = new ArrayList<>();
        for (TextView t : views) out.add(t.getText().toString());
        return out;
    }

    /** The labels an indicator draws ("C" when there are citations, then the note count). */
    static List<String> drawn(View view) {
        final List<String> labels = new ArrayList<>();
        if (view.getWidth() == 0) return labels;
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        view.draw(canvas);
        return labels;
    }

    /** A finger tap at a height (a share of the view's height). */
    static void tap(View view, float height) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() * height;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.settle(100);
    }

    /** Runs the main looper's clock on (the app's delayed steps: selection poll, refetch after an edit). */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        TestHost.settle(300);
    }

    /** Selects the quote in the editor's text and lets its selection poll see it. */
    static void select(TextView text, String quote) {
        int start = text.getText().toString().indexOf(quote);
        Selection.setSelection((Spannable) text.getText(), start, start + quote.length());
        later(1100);
    }

    /** Fills in and confirms the link dialog the editor toolbar opened. */
    static void addLink(String address, String text) {
        TestHost.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.linkURL)).setText(address);
        ((TextView) dialog.findViewById(R.id.linkText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.settle(100);
    }
}
