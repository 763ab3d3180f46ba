/*
 * Canvas helpers for rounded rectangles and for text positioned by its measured center. The corner
 * radius comes from a dimension resource. The public rectangle methods use Canvas.drawRoundRect on
 * API 21 or later when the shape is large enough for two radii. Otherwise they build a Path whose
 * corners are quadratic curves. A shape too small for two radii becomes an ellipse-like outline
 * made of four curves. Both text helpers measure into one shared static Rect, so they should be
 * called from a single drawing thread.
 */
package me.firecracker.common.utils;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class DrawUtils {
    /**
     * The value is read once, when the class loads, and truncated to whole pixels.
     */
    private static final int rxy = (int)TheApp.getStaticApplicationContext().getResources().getDimension(R.dimen.border_margin_quarter);
    private static final Rect textBounds = new Rect();

    private static void drawRoundRect(Canvas canvas, float left, float top, float right, float bottom, int r, Paint paint)
    {
        // Only the width is tested, so the height is assumed to be at least 2r. The threshold uses
        // rxy, which equals r for the public callers.
        if (right-left>=rxy*2) {
            Path path = new Path();
            path.moveTo(r + left, top);
            path.lineTo(right - r, top);
            path.quadTo(right, top, right, r + top);
            path.lineTo(right, bottom - r);
            path.quadTo(right, bottom, right - r, bottom);
            path.lineTo(r + left, bottom);
            path.quadTo(left, bottom, left, bottom - r);
            path.lineTo(left, r + top);
            path.quadTo(left, top, r + left, top);
            path.close();
            canvas.drawPath(path, paint);
        }
        else {
            // When the box is narrower than two radii, for example width 6 with rxy 8, four curves
            // run through the edge midpoints with the box corners as control points. This fills
            // the box with an oval-like shape.
            Path path = new Path();
            float w2 = (right - left)/2;
            float h2 = (bottom - top)/2;
            path.moveTo(left + w2, top);
            path.quadTo(right, top, right, top+h2);
            path.quadTo(right, bottom, left + w2, bottom);
            path.quadTo(left, bottom, left, top+h2);
            path.quadTo(left, top, left + w2, top);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    private static void drawVertRoundRect(Canvas canvas, float left, float top, float right, float bottom, int r, Paint paint)
    {
        // This mirrors the horizontal variant but tests the height instead, so here the width is
        // assumed to be at least 2r. The path starts on the right edge.
        if (bottom-top>=rxy*2) {
            Path path = new Path();
            path.moveTo(right, r + top);
            path.lineTo(right, bottom - r);
            path.quadTo(right, bottom, right - r, bottom);
            path.lineTo(left + r, bottom);
            path.quadTo(left, bottom, left, bottom - r);
            path.lineTo(left, r + top);
            path.quadTo(left, top, left + r, top);
            path.lineTo(right - r, top);
            path.quadTo(right, top, right, r + top);
            path.close();
            canvas.drawPath(path, paint);
        }
        else {
            Path path = new Path();
            float w2 = (right - left)/2;
            float h2 = (bottom - top)/2;
            path.moveTo(left + w2, top);
            path.quadTo(right, top, right, top+h2);
            path.quadTo(right, bottom, left + w2, bottom);
            path.quadTo(left, bottom, left, top+h2);
            path.quadTo(left, top, left + w2, top);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    @TargetApi(21)
    public static void drawRoundRect(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        // Both conditions must hold for the native call; either failing falls back to the Path
        // version. @TargetApi only silences lint, so the runtime API check is what guards older
        // devices.
        if (right-left>=rxy*2 && TheApp.isAPI21OrLater())
            canvas.drawRoundRect(left, top, right, bottom, rxy, rxy, paint);
        else
            drawRoundRect(canvas, left, top, right, bottom, rxy, paint);
    }

    @TargetApi(21)
    public static void drawVertRoundRect(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        if (bottom-top>=rxy*2 && TheApp.isAPI21OrLater())
            canvas.drawRoundRect(left, top, right, bottom, rxy, rxy, paint);
        else
            drawVertRoundRect(canvas, left, top, right, bottom, rxy, paint);
    }

    public static void drawTextCentredY(Canvas canvas, final String text, float cx, float cy, Paint paint){
        // The bounds are relative to the baseline origin, so exactCenterY is negative for text
        // above the baseline. For example, top -20 and bottom 0 give -10, which puts the baseline
        // at cy+10 and centers the glyphs on cy.
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float dy = textBounds.exactCenterY();
        canvas.drawText(text, cx, cy - dy, paint);
    }

    public static void drawTextCentredXY(Canvas canvas, final String text, float cx, float cy, Paint paint){
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // The horizontal shift is computed for a left-aligned Paint, which draws starting at x.
        float dx = textBounds.exactCenterX();
        float dy = textBounds.exactCenterY();
        canvas.drawText(text, cx - dx, cy - dy, paint);
    }
}
