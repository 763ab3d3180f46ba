/*
 * Presets the header with red, blue and green slots and sample values 0, 15 and 20. It is anchored
 * to the bottom, mirrored horizontally and in draw order, and unsorted.
 */
package me.firecracker.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;

public class ScreenHeaderLearn extends ScreenHeader {
	public ScreenHeaderLearn(Context context) {
		super(context);
	}

	public ScreenHeaderLearn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScreenHeaderLearn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		setColors(Color.RED, Color.BLUE, Color.GREEN);
		super.init();
		// With the reversed draw order and swapped ends, green (value 1) is drawn on top, peaking
		// at the left end.
		setProgress(0, 15, 20);
		setVerticalMirrored(true);
		setHorizontalMirrored(true);
		setZMirrored(true);
		setSorted(false);
	}
}
