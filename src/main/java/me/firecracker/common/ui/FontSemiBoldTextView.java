package me.firecracker.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * FontTextView for headings between regular and bold text; it uses the bold style of the same
 * font.
 */
public class FontSemiBoldTextView extends FontTextView {

    private static Typeface sSemiBoldTypeface;

    public FontSemiBoldTextView(Context context) {
        super(context);
    }

    public FontSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSemiBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Typeface getFontTypeface(Context context) {
        if (sSemiBoldTypeface == null) {
            sSemiBoldTypeface = Typeface.create(getRegularTypeface(context), Typeface.BOLD);
        }
        return sSemiBoldTypeface;
    }
}
