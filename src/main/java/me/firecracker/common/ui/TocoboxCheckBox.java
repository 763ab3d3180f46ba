/*
 * Gives the app its own check box type with no added behaviour. Each of the three constructors
 * passes its arguments unchanged to AppCompatCheckBox, for use from code and from layout
 * inflation.
 */
package me.firecracker.common.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * The app's check box, inflated from dialog and screen layouts.
 */
public class TocoboxCheckBox extends AppCompatCheckBox {

    public TocoboxCheckBox(Context context) {
        super(context);
    }

    public TocoboxCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocoboxCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
