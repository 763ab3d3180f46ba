/*
 * Signs in, opens the review pager from the "4 more questions to review" row and polls until the
 * card's attachments layout holds a tappable thumbnail. Tapping that thumbnail must start the
 * image screen. There the zoomable view holds a decoded 320 by 200 bitmap, and the caption HTML
 * carries both the caption sentence and the figure label. Tapping "Show caption" must then make
 * the hide-caption control visible.
 */
package me.firecracker.dailyreview;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import me.firecracker.common.ui.ImageViewActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.ui.questions.QuestionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * H2: a question's attachment, downloaded from the server, opens full screen with its caption, on a
 * drawn screen (real bitmap decoding, as the start has it).
 */
@Config(shadows = DeviceWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentZoomTest extends WithServer {
    /**
     * Depth-first search for the first ImageView with a click listener. Images without a listener
     * are passed over, and null means none is in the tree yet.
     */
    private static ImageView thumbnail(View v) {
        if (v instanceof ImageView && v.hasOnClickListeners()) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = thumbnail(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void tappingTheThumbnailShowsTheImageAndCaption() {
        TestHost.startNativeGraphics();
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        QuestionsActivity q = ReviewSteps.questions(main, "4 more questions to review");
        View attachments = ReviewSteps.page(q).findViewById(R.id.layout_attachments);
        // The attachment appears only after the page is shown, so each poll advances time by 100
        // before searching the same layout view again.
        TestHost.waitFor("the thumbnail", () -> {
            ReviewSteps.advance(100);
            return thumbnail(attachments) != null;
        });

        // The search runs again here, and after the wait above it cannot return null.
        thumbnail(attachments).performClick();
        ImageViewActivity image = TestHost.startedBy(q, ImageViewActivity.class);
        // The cast throws ClassCastException if the view shows anything but a BitmapDrawable.
        BitmapDrawable shown = (BitmapDrawable) ((PhotoView) image.findViewById(R.id.imageview)).getDrawable();
        assertEquals(320, shown.getBitmap().getWidth());
        assertEquals(200, shown.getBitmap().getHeight());
        String caption = ReviewSteps.html(image.findViewById(R.id.caption));
        assertTrue(caption.contains("Phonocardiogram: S1 and S2 bracket systole.") && caption.contains("Seed figure 1"));

        Views.tap(image, "Show caption");
        assertEquals(View.VISIBLE, image.findViewById(R.id.hide_caption).getVisibility());
    }
}
