/*
 * Presets the header with red, blue and green slots and values 0, 20 and 15. It is anchored to the
 * bottom, unsorted, and neither mirrored horizontally nor reversed in draw order.
 */
package me.firecracker.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;

public class ScreenHeaderTopic extends ScreenHeader {
	public ScreenHeaderTopic(Context context) {
		super(context);
	}

	public ScreenHeaderTopic(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScreenHeaderTopic(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void init() {
		setColors(Color.RED, Color.BLUE, Color.GREEN);
		super.init();
		// Normalises to 0, 1 and about 0.65: blue peaks at the left end, green sits behind at the
		// right, and red collapses to zero height.
		setProgress(0, 20, 15);
		setVerticalMirrored(true);
		setHorizontalMirrored(false);
		setZMirrored(false);
		setSorted(false);
	}
}
