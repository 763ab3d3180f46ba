package me.firecracker.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView in the app's text font, OpenSans Regular from the assets. The typeface is loaded once
 * and shared by every instance.
 */
public class FontTextView extends AppCompatTextView {

    private static final String FONT_ASSET = "fonts/OpenSans-Regular.ttf";

    private static Typeface sTypeface;

    public FontTextView(Context context) {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout editor cannot read the app's assets, so it keeps the default font.
        if (isInEditMode()) {
            return;
        }
        setTypeface(getFontTypeface(getContext()));
    }

    /**
     * The typeface this class sets; subclasses override it to use a style of the same font.
     */
    protected Typeface getFontTypeface(Context context) {
        return getRegularTypeface(context);
    }

    protected static Typeface getRegularTypeface(Context context) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
        }
        return sTypeface;
    }
}
