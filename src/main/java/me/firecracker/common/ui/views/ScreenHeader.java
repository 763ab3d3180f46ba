/*
 * Draws a header band of three overlapping, shadowed triangles whose depths reflect three values.
 * setProgress raises each value to the power 1.5 and normalises against the largest. onDraw then
 * orders the values (optionally reversed, optionally sorted descending) and paints the triangles
 * from back to front. Mirror flags anchor the shape to the bottom edge or swap its ends. init
 * builds the paints from the colour slots, so subclasses that override init set their colours
 * before calling super.init. getFirstColor reports the paint colour of the largest value.
 */
package me.firecracker.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;

public class ScreenHeader extends View {
	private Paint mV1Paint;
	private Paint mV2Paint;
	private Paint mV3Paint;
	/**
	 * Normalised values in 0..1; the default of 1 draws three equal triangles until setProgress is
	 * called.
	 */
	private float mValue1 = 1;
	private float mValue2 = 1;
	private float mValue3 = 1;

	private boolean mIsVerticalMirrored = false;
	private boolean mIsHorizontalMirrored = false;
	private boolean mIsZMirrored = false;
	private boolean mIsSorted = true;

	/**
	 * Colour slots are read only by init through getColor, so setColors(Color...) after
	 * construction does not recolour existing paints.
	 */
	private Color[] mColors = {
			Color.RED, Color.YELLOW, Color.GREEN
	};

	public enum Color {
		RED,
		YELLOW,
		BLUE,
		GREEN
	}

	public ScreenHeader(Context context) {
		super(context);
		init();
	}

	public ScreenHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ScreenHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setVerticalMirrored(boolean isMirrored) {
		mIsVerticalMirrored = isMirrored;
	}

	public void setHorizontalMirrored(boolean isMirrored) {
		mIsHorizontalMirrored = isMirrored;
	}

	public void setZMirrored(boolean isMirrored) {
		mIsZMirrored = isMirrored;
	}

	public void setSorted(boolean isSorted) {
		mIsSorted = isSorted;
	}

	public void setColors(Color col1, Color col2, Color col3) {
		mColors[0] = col1;
		mColors[1] = col2;
		mColors[2] = col3;
	}

	/**
	 * Any slot that is not RED, YELLOW or BLUE, including null, falls through to the green
	 * resource.
	 */
	private int getColor(int part) {
		return (mColors[part] == Color.RED) ? TheApp.getColorResId(R.color.rateRed) :
				(mColors[part] == Color.YELLOW) ? TheApp.getColorResId(R.color.rateYellow) :
						(mColors[part] == Color.BLUE) ? TheApp.getColorResId(R.color.mark_1) :
								TheApp.getColorResId(R.color.rateGreen);
	}

	protected void init() {
		mV1Paint = new Paint();
		mV1Paint.setColor(getColor(0));
		mV1Paint.setAntiAlias(true);

		mV2Paint = new Paint();
		mV2Paint.setColor(getColor(1));
		mV2Paint.setAntiAlias(true);

		mV3Paint = new Paint();
		mV3Paint.setColor(getColor(2));
		mV3Paint.setAntiAlias(true);

		// All three paints get the same soft shadow offset downward; shadow layers on shapes need
		// software rendering on many Android versions, hence the software layer type.
		float density = TheApp.getDisplayDensity();
		mV1Paint.setShadowLayer(4 * density, 0, 2 * density, android.graphics.Color.argb(64, 0, 0, 0));
		setLayerType(LAYER_TYPE_SOFTWARE, mV1Paint);

		mV2Paint.setShadowLayer(4 * density, 0, 2 * density, android.graphics.Color.argb(64, 0, 0, 0));
		setLayerType(LAYER_TYPE_SOFTWARE, mV2Paint);

		mV3Paint.setShadowLayer(4 * density, 0, 2 * density, android.graphics.Color.argb(64, 0, 0, 0));
		setLayerType(LAYER_TYPE_SOFTWARE, mV3Paint);
	}

	/**
	 * Writes the paint colours directly, so init must already have run; it does not call
	 * invalidate.
	 */
	public void setColors(int color1, int color2, int color3) {
		mV1Paint.setColor(color1);
		mV2Paint.setColor(color2);
		mV3Paint.setColor(color3);
	}

	/**
	 * Raises to 1.5 and truncates: 15 gives 58 and 20 gives 89. A negative input yields NaN, which
	 * the int cast turns into 0.
	 */
	private int pow(int a) {
		return (int) Math.pow(a, 1.5);
	}

	public void setProgress(int value1, int value2, int value3) {
		int maxValue = pow(value1);
		maxValue = Math.max(maxValue, pow(value2));
		maxValue = Math.max(maxValue, pow(value3));
		// All-zero input would otherwise divide by zero; with a divisor of 1 the values stay 0.
		if (maxValue == 0) {
			maxValue = 1;
		}
		// Example: (0, 15, 20) gives 0, 58/89 ≈ 0.65 and 1.
		mValue1 = (float) pow(value1) / (float) maxValue;
		mValue2 = (float) pow(value2) / (float) maxValue;
		mValue3 = (float) pow(value3) / (float) maxValue;
		invalidate();
	}

	public int getFirstColor() {
		int column = TheApp.getColorResId(R.color.mark_3);
		// Strict comparisons let the earliest slot win a tie, and the mark_3 colour is returned
		// when no value is above zero.
		float maxValue = 0;
		if (mValue1 > maxValue) {
			maxValue = mValue1;
			column = mV1Paint.getColor();
		}
		if (mValue2 > maxValue) {
			maxValue = mValue2;
			column = mV2Paint.getColor();
		}
		if (mValue3 > maxValue) {
			maxValue = mValue3;
			column = mV3Paint.getColor();
		}
		return column;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = Math.min(
				getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
		setMeasuredDimension(w, (int) getContext().getResources().getDimension(R.dimen.border_margin_double));
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each wrapper copies the value, so the sorting and the all-zero reset below touch only
		// this draw's list and leave the fields unchanged.
		ArrayList<ValuePaint> values = new ArrayList<>();
		if (mIsZMirrored) {
			values.add(new ValuePaint(mValue3, mV3Paint));
			values.add(new ValuePaint(mValue2, mV2Paint));
			values.add(new ValuePaint(mValue1, mV1Paint));
		} else {
			values.add(new ValuePaint(mValue1, mV1Paint));
			values.add(new ValuePaint(mValue2, mV2Paint));
			values.add(new ValuePaint(mValue3, mV3Paint));
		}
		// The comparator orders values descending, and Collections.sort is stable, so equal values
		// keep their insertion order.
		if (mIsSorted) {
			Collections.sort(values, comparator);
		}

		// если 0, то 1
		if (values.get(0).value == 0 && values.get(1).value == 0 && values.get(2).value == 0) {
			// Only the list copies change; the stored values stay 0, so getFirstColor still
			// returns its fallback.
			values.get(0).value = 1;
			values.get(1).value = 1;
			values.get(2).value = 1;
		}

		int X0 = 0;
		int X1 = getWidth();

		// Swapping the ends flips every triangle left to right.
		if (mIsHorizontalMirrored) {
			X0 = X1;
			X1 = 0;
		}

		if (!mIsVerticalMirrored) {
			// Triangles hang from the top edge, with a depth of 40% of the view height per unit of
			// value.
			int height = (int) (getHeight() * 0.4f);
			Path path = new Path();
			path.reset();
			// Drawn back to front. The third item's triangle drops at the X1 end to the sum of the
			// first and third values, so it can reach 80% of the height and shows beneath the
			// others. The second item's triangle peaks at the X0 end. The first item's triangle,
			// drawn last, sits on top at the X1 end.
			path.moveTo(X0, 0);
			path.lineTo(X1, 0);
			path.lineTo(X1, (values.get(0).value + values.get(2).value) * height);
			path.close();
			canvas.drawPath(path, values.get(2).paint);

			path.reset();
			path.moveTo(X0, 0);
			path.lineTo(X1, 0);
			path.lineTo(X0, values.get(1).value * height);
			path.close();
			canvas.drawPath(path, values.get(1).paint);

			path.reset();
			path.moveTo(X0, 0);
			path.lineTo(X1, 0);
			path.lineTo(X1, values.get(0).value * height);
			path.close();
			canvas.drawPath(path, values.get(0).paint);
		} else {
			// The same three triangles, anchored to the bottom edge and growing upward from it.
			int height = getHeight();
			int size = (int) (height * 0.4f);
			Path path = new Path();
			path.reset();
			path.moveTo(X0, height);
			path.lineTo(X1, height);
			path.lineTo(X1, height - (values.get(0).value + values.get(2).value) * size);
			path.close();
			canvas.drawPath(path, values.get(2).paint);

			path.reset();
			path.moveTo(X0, height);
			path.lineTo(X1, height);
			path.lineTo(X0, height - values.get(1).value * size);
			path.close();
			canvas.drawPath(path, values.get(1).paint);

			path.reset();
			path.moveTo(X0, height);
			path.lineTo(X1, height);
			path.lineTo(X1, height - values.get(0).value * size);
			path.close();
			canvas.drawPath(path, values.get(0).paint);
		}
	}

	private class ValuePaint {
		public float value;
		public Paint paint;

		public ValuePaint(float value, Paint paint) {
			this.value = value;
			this.paint = paint;
		}
	}

	private Comparator<ValuePaint> comparator = new Comparator<ValuePaint>() {

		@Override
		public int compare(ValuePaint lhs, ValuePaint rhs) {
			// Returns 1 when lhs is smaller, which puts larger values first.
			return lhs.value < rhs.value ? 1 : (rhs.value < lhs.value ? -1 : 0);
		}

	};
}
