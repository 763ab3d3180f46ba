package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.product.ProductsFragment;
import me.firecracker.common.ui.topic.TopicViewActivity;

import static org.robolectric.Shadows.shadowOf;

/** Taps and look-ups the product, topic and search tests share. */
final class TopicsKit {
    private TopicsKit() {}

    /** Visible text views under root whose text equals text. */
    static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View v, String text, List<TextView> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) into.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, into);
        }
    }

    static boolean shows(View root, String text) {
        return !texts(root, text).isEmpty();
    }

    /** Taps the first visible view showing text, or the nearest parent that takes the tap. */
    static void tap(View root, String text) {
        tap(root, text, 0);
    }

    /** Taps the n-th (from 0) visible view showing text. */
    static void tap(View root, String text, int n) {
        List<TextView> found = texts(root, text);
        if (found.size() <= n) throw new AssertionError("no \"" + text + "\" #" + n + " on screen");
        View v = found.get(n);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        TestHost.settle(100);
    }

    /** The row of a list (its direct child) that shows text. */
    static View row(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (shows(group.getChildAt(i), text)) return group.getChildAt(i);
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** Opens a row's mark menu and picks the entry with the given id (mark_urgent_layout, ...). */
    static void mark(View row, int entry) {
        row.findViewById(R.id.mark_pointer).performClick();
        TestHost.settle(100);
        row.findViewById(entry).performClick();
        TestHost.settle(100);
    }

    /** Waits until the latest screen started is of type, then creates it as startedBy does. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        TestHost.waitFor(type.getSimpleName(), () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null && type.getName().equals(i.getComponent().getClassName());
        });
        return TestHost.startedBy(from, type);
    }

    /** The side menu's entry with the given resource id. */
    static void menu(MainActivity main, int id) {
        main.findViewById(id).performClick();
        TestHost.settle(100);
    }

    /** Opens the product list from the side menu and waits for its tag rows. */
    static ProductsFragment productList(MainActivity main) {
        menu(main, TheApp.RM().get_id_nav_product_list_button());
        TestHost.waitFor("product list", () -> main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof ProductsFragment
                && shows(main.findViewById(R.id.tags_list), "Physiology"));
        return (ProductsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    /** Opens the product list, taps the subject's tag row, then the topic's, and creates the topic's screen. */
    static TopicViewActivity openTopic(MainActivity main, String subject, String topic) {
        productList(main);
        tap(main.findViewById(R.id.tags_list), subject);
        tap(main.findViewById(R.id.tags_list), topic);
        return next(main, TopicViewActivity.class);
    }

    /** The value kept at path in the Firebase stand-in, once its listener has reported it. */
    static Object firebase(String path) {
        final Object[] value = {null, false};
        FirebaseDatabase.getInstance().getReference().child(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        TestHost.waitFor("firebase " + path, () -> (Boolean) value[1]);
        return value[0];
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
