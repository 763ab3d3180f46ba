/*
 * Draws a bitmap drawable scaled to fit inside the view with its aspect ratio kept, centred
 * horizontally and resting on the bottom edge. Any other drawable, or a missing or recycled
 * bitmap, falls back to ImageView's normal drawing.
 */
package me.firecracker.common.ui.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LinesImageView extends ImageView {

    public LinesImageView(Context context) {
        super(context);
    }

    public LinesImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bmp = bitmapDrawable.getBitmap();
            if (bmp != null && !bmp.isRecycled()) {
                int imgWidth = bmp.getWidth();
                int imgHeight = bmp.getHeight();
                int fitWidth = getWidth();
                int fitHeight = getHeight();

                // Fit the image inside the view, centered horizontally and aligned to the bottom
                float ratio = Math.max((float)imgWidth / fitWidth, (float)imgHeight / fitHeight);
                // The compound division truncates back to int. An 800x600 bitmap in a 400x400 view
                // gives ratio 2, so it is drawn at 400x300 with left 0 and top 100. A ratio below
                // 1 enlarges the image: 200x100 gets ratio 0.5 and becomes 400x200.
                imgWidth /= ratio;
                imgHeight /= ratio;

                canvas.drawColor(Color.TRANSPARENT);
                int l = (fitWidth - imgWidth) / 2;
                int t = fitHeight - imgHeight;
                bitmapDrawable.setBounds(l, t, l + imgWidth, t + imgHeight);
                bitmapDrawable.draw(canvas);
            } else {
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }
}
