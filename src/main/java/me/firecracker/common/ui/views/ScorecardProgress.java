/*
 * Draws a horizontal scale with a dot marking a score and a shaded band around it that shows an
 * error width. Callers pass the position and the band width through setProgress, which stores them
 * and requests a redraw. onDraw maps them onto the padded line each time the view paints. Both
 * colours switch to light variants when night mode is on in Prefs.
 */
package me.firecracker.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.DrawUtils;

public class ScorecardProgress extends View {
	private int LINE_HEIGHT;
	private int CIRCLE_RADIUS;
	private Paint mPaint;
	private Paint mErrorPaint;

	private double mProgress;
	private double mWidthError;
	private String mLabelScore;

	public ScorecardProgress(Context context) {
		super(context);
		init(null);
	}

	public ScorecardProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ScorecardProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Sizes come from display density and are truncated to int: at density 2.0 the line is 2 px
	 * thick and the dot radius is 6 px.
	 */
	private void init(AttributeSet attrs) {
		float density = TheApp.getDisplayDensity();
		LINE_HEIGHT = (int) density;
		CIRCLE_RADIUS = (int) (3 * density);
		mPaint = new Paint();
		mPaint.setColor(TheApp.getColorResId(R.color.textColor_dark));
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(LINE_HEIGHT);
		mPaint.setTextSize(getContext().getResources().getDimension(R.dimen.tiny_textsize));

		mErrorPaint = new Paint();
		mErrorPaint.setColor(Color.argb(70, 70, 70, 70));
		mErrorPaint.setAntiAlias(true);
		mErrorPaint.setStrokeWidth(LINE_HEIGHT);

		// Night mode replaces only the colours after the defaults are set, so the text size and
		// stroke widths stay as configured above.
		if (new Prefs().isNightMode()) {
			mPaint.setColor(TheApp.getColorResId(R.color.textColor_white));
			mErrorPaint.setColor(Color.argb(130, 255, 255, 255));
		}
	}

	/**
	 * centerXPoint maps -1, 0 and 1 to the left end, middle and right end of the line, and
	 * widthError is scaled by half the line width; neither is clamped here.
	 */
	public void setProgress(double centerXPoint, double widthError, String scoreLabel) {
		mProgress = centerXPoint;
		mWidthError = widthError;
		mLabelScore = scoreLabel;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width follows the parent's measure spec; height is always the border_margin_double
		// dimension, whatever the spec says.
		final int w = Math.min(
				getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));
		setMeasuredDimension(w, (int) getContext().getResources().getDimension(R.dimen.border_margin_double));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Leaves four dot radii of margin on each side. Example: width 200 and radius 6 give
		// padding 24, paddedWidth 152 and centerWidth 76, so progress 0.5 puts the dot at 76 + 24
		// + 38 = 138.
		int padding = CIRCLE_RADIUS * 4;
		int paddedWidth = getWidth() - padding * 2;

		int centerWidth = paddedWidth / 2;
		int centerHeight = getHeight() / 2;

		// main line
		canvas.drawLine(padding, centerHeight, padding + paddedWidth, centerHeight, mPaint);

		// center point
		double centerXPoint = centerWidth + padding + (mProgress * paddedWidth) / 2;

		// error separator
		double widthError = (mWidthError * paddedWidth) / 2d;
		// The band's total width is widthError, centred on the dot: with paddedWidth 152 and
		// mWidthError 0.5 it spans 38 px, 19 px on either side.
		int leftError = (int) (centerXPoint - (widthError / 2d));
		int rightError = (int) (centerXPoint + (widthError / 2d));

		// bounding
		if (leftError < padding) {
			leftError = padding;
		}
		// Only the band is clipped to the line ends; the dot is not, so a progress beyond ±1 draws
		// it past the line.
		if (rightError > padding + paddedWidth) {
			rightError = padding + paddedWidth;
		}

		// center circle
		canvas.drawCircle((float) centerXPoint, centerHeight, CIRCLE_RADIUS, mPaint);
		// error separator
		DrawUtils.drawRoundRect(canvas, leftError, centerHeight - CIRCLE_RADIUS, rightError, centerHeight + CIRCLE_RADIUS, mErrorPaint);
		// The text under the dot is the progress value with one decimal, placed three radii below
		// the line.
		DrawUtils.drawTextCentredXY(canvas, String.format("%.1f",mProgress), (float) centerXPoint, centerHeight + 3 * CIRCLE_RADIUS, mPaint);
	}
}
