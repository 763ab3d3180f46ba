/*
 * Keeps the default red, yellow and green slots and applies sample values 0, 15 and 20. It is
 * anchored to the bottom, mirrored horizontally and in draw order, and unsorted.
 */
package me.firecracker.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;

public class ScreenHeaderReview extends ScreenHeader {
	public ScreenHeaderReview(Context context) {
		super(context);
	}

	public ScreenHeaderReview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScreenHeaderReview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void init() {
		super.init();
		// Normalises to 0, about 0.65 and 1, so yellow and green set the triangle depths while red
		// has zero height.
		setProgress(0, 15, 20);
		setVerticalMirrored(true);
		setHorizontalMirrored(true);
		setZMirrored(true);
		setSorted(false);
	}
}
