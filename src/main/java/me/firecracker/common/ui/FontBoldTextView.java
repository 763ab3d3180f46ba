/*
 * Text view that shows the app's regular asset font in its bold style. The bold typeface is made
 * once from the shared regular one and then returned for every instance.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * FontTextView in bold.
 */
public class FontBoldTextView extends FontTextView {

    private static Typeface sBoldTypeface;

    public FontBoldTextView(Context context) {
        super(context);
    }

    public FontBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Typeface getFontTypeface(Context context) {
        // Created on first use, after getRegularTypeface has loaded or returned the cached font
        // asset.
        if (sBoldTypeface == null) {
            sBoldTypeface = Typeface.create(getRegularTypeface(context), Typeface.BOLD);
        }
        return sBoldTypeface;
    }
}
