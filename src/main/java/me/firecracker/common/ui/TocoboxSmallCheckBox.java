package me.firecracker.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Compact TocoboxCheckBox for dense dialogs; its size comes from the layout.
 */
public class TocoboxSmallCheckBox extends TocoboxCheckBox {

    public TocoboxSmallCheckBox(Context context) {
        super(context);
    }

    public TocoboxSmallCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocoboxSmallCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
