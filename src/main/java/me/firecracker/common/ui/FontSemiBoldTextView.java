package me.firecracker.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * FontTextView for headings between regular and bold text; it uses the bold style of the same
 * font.
 */
public class FontSemiBoldTextView extends FontBoldTextView {

    public FontSemiBoldTextView(Context context) {
        super(context);
    }

    public FontSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontSemiBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
