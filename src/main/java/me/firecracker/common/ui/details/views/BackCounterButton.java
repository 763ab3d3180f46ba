/*
 * Draws its background drawable inset by the padding, then overlays a red circular badge at the
 * drawable's top-right corner with the current user's assignment count in white. All three
 * constructors call init, which creates the two paints once; onDraw does the rest on every frame.
 */
package me.firecracker.common.ui.details.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.firecracker.common.Model.User;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.DrawUtils;

public class BackCounterButton extends ImageView {
    private Paint mCirclePaint;
    private Paint mTextPaint;

    public BackCounterButton(Context context) {
        super(context);
        init();
    }

    public BackCounterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BackCounterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Replaces any background given in XML with the calendar_night drawable; onDraw later sets
     * this same drawable's bounds.
     */
    private void init() {
        setBackgroundResource(R.drawable.calendar_night);
        mCirclePaint = new Paint();
        mCirclePaint.setColor(TheApp.getColorResId(R.color.rateRed));
        mCirclePaint.setAntiAlias(true);
        mTextPaint = new Paint();
        mTextPaint.setColor(TheApp.getColorResId(R.color.bg_white));
        mTextPaint.setAntiAlias(true);
    }

    /**
     * Does not call super.onDraw, so only the background and the badge are painted. Top and right
     * insets are 1.5 times the padding: with a 120 px width and 10 px padding, the drawable spans
     * from y 15 to x 105, and the badge of radius 120 / 6 = 20 is centred at (105, 15), the
     * drawable's corner.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final int dl = this.getPaddingLeft();
        final int dt = this.getPaddingTop();
        final int dr = this.getPaddingRight();
        final int db = this.getPaddingBottom();
        Drawable bg = getBackground();
        bg.setBounds(dl, (int) (dt * 1.5f), getWidth() - (int) (dr * 1.5f), getHeight() - db);
        bg.draw(canvas);
        // draw a circle on the top right corner

        canvas.drawCircle(getWidth() - (int) (dr * 1.5f), (int)(dt*1.5f), getWidth() / 6, mCirclePaint);
        // draw the calculated value of assignments
        int textSize = getWidth() / 6;
        mTextPaint.setTextSize(textSize);
        // The count is read from the current user at draw time, so a new value appears only after
        // the view is redrawn; the text size equals the circle radius.
        DrawUtils.drawTextCentredXY(canvas, "" + User.getCurrentUser().getAssignmentCount(), getWidth() - (int) (dr * 1.5f), (int)(dt*1.5f), mTextPaint);
    }
}
