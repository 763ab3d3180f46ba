/*
 * Resizes, crops, decodes, trims and saves Android bitmaps, plus two small helpers for
 * pressed-state text colors and centred text drawing. Most resize methods compute a target size
 * and funnel into scaleBitmap or scaleBitmapNotRecycle, which apply one scale Matrix through
 * Bitmap.createBitmap. Methods without "NotRecycle" in the name, plus appendToWidth, recycle the
 * input bitmap once they hold a distinct result, so callers must stop using the bitmap they passed
 * in. decodeSampledBitmapFromFile chains calculateInSampleSize and getNextHighestPO2 to pick a
 * power-of-two sample size, then readExif and exifToDegrees to undo the camera rotation.
 */
package me.firecracker.common.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	private final static String LOG_TAG = "ImageUtils";

	/**
	 * Recycles the source only when createBitmap handed back a new object; when it returns the
	 * source itself, recycling would destroy the result.
	 */
	public static Bitmap scaleBitmap(Bitmap bmp, int newWidth, int newHeight) {
		Bitmap result = scaleBitmapNotRecycle(bmp, newWidth, newHeight);
		if (result != bmp) {
			bmp.recycle();
		}
		return result;
	}

	public static Bitmap scaleBitmapNotRecycle(Bitmap bmp, int newWidth, int newHeight) {
		int bmpw = bmp.getWidth();
		int bmph = bmp.getHeight();
		// A zero dimension is replaced by 1 so the scale factors below never divide by zero.
		if (bmpw == 0) bmpw = 1;
		if (bmph == 0) bmph = 1;
		float scaleWidth = (float) newWidth / bmpw;
		float scaleHeight = (float) newHeight / bmph;

		float pivotPointX = 0;
		float pivotPointY = 0;
		Matrix scaleMatrix = new Matrix();
		// Pivot (0,0) scales from the top-left, so the output starts at the origin and is exactly
		// newWidth by newHeight (rounded).
		scaleMatrix.setScale(scaleWidth, scaleHeight, pivotPointX, pivotPointY);

		Bitmap resultBmp = Bitmap.createBitmap(bmp, 0, 0, bmpw, bmph, scaleMatrix, true);
		return resultBmp;
	}

	/**
	 * Builds a bitmap newWidth wide and as tall as the source, draws the source at its top-left,
	 * and recycles the source. A narrower newWidth cuts off the right side.
	 */
	public static Bitmap appendToWidth(Bitmap bmp, int newWidth, Bitmap.Config newConfig) {
		Bitmap newBmp = Bitmap.createBitmap(newWidth, bmp.getHeight(), newConfig == null ? bmp.getConfig() : newConfig);
		Canvas cv = new Canvas(newBmp);
		// White fill happens only when a new config is given; otherwise the uncovered area keeps
		// the new bitmap's initial pixels.
		if (newConfig != null) cv.drawColor(Color.WHITE);
		cv.drawBitmap(bmp, 0, 0, null);
		bmp.recycle();
		return newBmp;
	}

	/**
	 * Shrinks only when either side exceeds the box, and logs sizes at error level.
	 * scaleBitmapToFit already leaves fitting bitmaps unchanged.
	 */
	public static Bitmap scaleBitmapToFitNotIncrease(Bitmap bmp, int fitWidth, int fitHeight) {
		Bitmap resultBmp = bmp;
		Log.e(LOG_TAG, "scaleBitmapToFitNotIncrease bmp.getWidth()=" + bmp.getWidth() + " bmp.getHeight()=" + bmp.getHeight() + " fitWidth=" + fitWidth + " fitHeight=" + fitHeight);
		if (bmp.getWidth() > fitWidth || bmp.getHeight() > fitHeight) {
			Log.e(LOG_TAG, "scaleBitmapToFitNotIncrease 2");
			resultBmp = scaleBitmapToFit(bmp, fitWidth, fitHeight);
		} else {
			Log.e(LOG_TAG, "scaleBitmapToFitNotIncrease 1");
		}
		return resultBmp;
	}

	public static Bitmap scaleBitmapToFit(Bitmap bmp, int fitWidth, int fitHeight) {
		Bitmap resultBmp = bmp;
		int bmpw = bmp.getWidth();
		int bmph = bmp.getHeight();
		if (bmpw != 0 && bmph != 0) {
			// The larger ratio is the side that overflows most, so dividing both sides by it fits
			// the box and keeps the aspect. Example: 4000x3000 into 1000x1000 gives max(4, 3) = 4,
			// so 1000x750.
			float ratio = Math.max(bmpw * 1f / fitWidth, bmph * 1f / fitHeight);
			if (ratio > 1f) {
				bmpw = (int) (bmpw / ratio);
				bmph = (int) (bmph / ratio);
				resultBmp = scaleBitmap(bmp, bmpw, bmph);
			}
		}
		return resultBmp;
	}

	/**
	 * Same fit math as scaleBitmapToFit, but a null input returns null and the input is never
	 * recycled; the caller owns both bitmaps.
	 */
	public static Bitmap scaleBitmapToFitNotRecycle(Bitmap bmp, int fitWidth, int fitHeight) {
		Bitmap resultBmp = null;
		if (bmp == null) {
			resultBmp = null;
		} else {
			resultBmp = bmp;
			int bmpw = bmp.getWidth();
			int bmph = bmp.getHeight();
			if (bmpw != 0 && bmph != 0) {
				float ratio = Math.max(bmpw * 1f / fitWidth, bmph * 1f / fitHeight);
				if (ratio > 1f) {
					bmpw = (int) (bmpw / ratio);
					bmph = (int) (bmph / ratio);
					resultBmp = scaleBitmapNotRecycle(bmp, bmpw, bmph);
				}
			}
		}
		return resultBmp;
	}

	public static Bitmap scaleBitmapCrop(Bitmap bmp, int cropWidth, int cropHeight) {
		return scaleBitmapCrop(bmp, cropWidth, cropHeight, 0);
	}

	/**
	 * Scales so the image covers the crop box (smaller ratio), then cuts the centre. Example:
	 * 4000x3000 cropped to 1000x1000 gives ratio min(4, 3) = 3, so 1333x1000, then startX = 166,
	 * startY = 0. A border widens the scaled image by that many pixels per side, and the crop
	 * origin shifts by it to skip them.
	 */
	public static Bitmap scaleBitmapCrop(Bitmap bmp, int cropWidth, int cropHeight, int border) {
		int bmpw = bmp.getWidth();
		int bmph = bmp.getHeight();
		float ratio = Math.min(bmpw * 1f / cropWidth, bmph * 1f / cropHeight);
		bmpw = (int) (bmpw / ratio);
		bmph = (int) (bmph / ratio);
		Bitmap resizedBitmap = scaleBitmap(bmp, bmpw + border + border, bmph + border + border);
		if (resizedBitmap != bmp) bmp.recycle();
		/* Pick the center portion of the image to a new bitmap */
		int startX = (bmpw - cropWidth) / 2;
		int startY = (bmph - cropHeight) / 2;
		// After truncation the scaled side can end up a pixel short of the crop size; clamping
		// keeps the crop inside the bitmap.
		if (cropWidth > bmpw) {
			cropWidth = bmpw;
			startX = 0;
		}
		if (cropHeight > bmph) {
			cropHeight = bmph;
			startY = 0;
		}
		Bitmap croppedBitmap = Bitmap.createBitmap(resizedBitmap, startX + border, startY + border, cropWidth, cropHeight);

		if (croppedBitmap != resizedBitmap) resizedBitmap.recycle();

		return croppedBitmap;
	}

	/**
	 * Keeps the aspect ratio for a given width. Example: 800x600 to width 400 gives ratio 0.75, so
	 * 400x300.
	 */
	public static Bitmap scaleBitmapFitWidth(Bitmap bmp, int newWidth) {
		int bmpw = bmp.getWidth();
		int bmph = bmp.getHeight();
		float ratio = (bmph * 1f) / bmpw;

		bmpw = newWidth;
		bmph = (int) (bmpw * ratio);
		Bitmap resultBmp = scaleBitmap(bmp, bmpw, bmph);
		if (resultBmp != bmp) bmp.recycle();
		return resultBmp;
	}

	/**
	 * Delegates unchanged to scaleBitmapToFit, so it shrinks only and recycles the input when it
	 * does.
	 */
	public static Bitmap scaleBitmapToFitBigger(Bitmap bmp, int fitWidth, int fitHeight) {
		return scaleBitmapToFit(bmp, fitWidth, fitHeight);
	}

	/**
	 * Returns null if the file is missing, cannot be decoded, or decoding runs out of memory.
	 * Otherwise returns the sampled bitmap rotated upright per its EXIF orientation.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		File file = new File(path);
		if (!file.exists()) return null;
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass only fills options.outWidth and outHeight without allocating pixels,
		// which calculateInSampleSize needs.
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap origBmp = null;
		try {
			origBmp = BitmapFactory.decodeFile(path, options);
			if (origBmp == null) {
				return origBmp;
			}
		} catch (OutOfMemoryError e1) {
			e1.printStackTrace();
			return null;
		}
		Bitmap resultBmp = null;
		int rotationInDegrees = readExif(path);
		if (rotationInDegrees == 0) {
			resultBmp = origBmp;
		} else {
			Matrix matrix = new Matrix();
			matrix.preRotate(rotationInDegrees);
			// A 90 or 270 degree rotation swaps width and height in the result.
			resultBmp = Bitmap.createBitmap(origBmp, 0, 0, origBmp.getWidth(), origBmp.getHeight(), matrix, false);
			if (resultBmp != origBmp) origBmp.recycle();
		}
		return resultBmp;
	}

	/**
	 * Copies the highest set bit of n-1 into every lower bit, then adds 1, giving the smallest
	 * power of two that is at least n. Example: 5 becomes 4, then 6, then 7, and 7 + 1 = 8; 4
	 * stays 4; 1 stays 1.
	 */
	private static int getNextHighestPO2(int n) {
		n -= 1;
		n = n | (n >> 1);
		n = n | (n >> 2);
		n = n | (n >> 4);
		n = n | (n >> 8);
		n = n | (n >> 16);
		n = n | (n >> 32);
		return n + 1;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		Log.e(LOG_TAG, "calculateInSampleSize width=" + width + " height=" + height);
		int inSampleSize = 1;
		// outWidth and outHeight are -1 when the bounds pass could not read the image, so a fixed
		// sample size of 8 is used.
		if (width == -1 || height == -1) {
			inSampleSize = 8;
		} else {
			if (height > reqHeight || width > reqWidth) {

				// Calculate ratios of height and width to requested height and width
				final int heightRatio = height / reqHeight;
				final int widthRatio = width / reqWidth;

				// Choose the larger ratio as inSampleSize value
				inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
			}
			inSampleSize = getNextHighestPO2(inSampleSize);
		}

		return inSampleSize;
	}

	/**
	 * Only the three pure rotations map to degrees; flipped, transposed or unknown orientations
	 * yield 0.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * An unreadable file or missing tag yields 0, so the bitmap is left unrotated.
	 */
	private static int readExif(String imagePath) {
		try {
			ExifInterface exif = new ExifInterface(imagePath);

			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			return exifToDegrees(rotation);
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
		return 0;
	}

	/**
	 * Finds the box around all pixels that are neither fully transparent (0) nor opaque white,
	 * scanning inward from the right, left, bottom and top. It ignores a band of width borders on
	 * each side, then adds that band back to the result. Example: in a 10x10 bitmap, borders 0,
	 * with one dark pixel at (3,4), the result is Rect(2,3,4,5). If every pixel is background, the
	 * result is the whole image, (0,0,w-1,h-1).
	 */
	public static Rect getCropRect(Bitmap bmp, int borders) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		if (w == 0 || h == 0) return new Rect(0, 0, 0, 0);
		int resultL = 0 + borders;
		int resultT = 0 + borders;
		int resultR = w - 1 - borders;
		int resultB = h - 1 - borders;

		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);

		// Transparent and white pixels are treated as background
		boolean breakouter = false;
		for (int i = resultR; i >= resultL; i--) {
			for (int j = resultT; j <= resultB; j++) {
				int p = pixels[w * j + i];
				if ((p == 0) || (p == 0xFFFFFFFF)) {

				} else {
					// The edge is pushed one pixel past the hit, clamped to the last column.
					resultR = i + 1;
					if (resultR >= w) resultR = w - 1;
					breakouter = true;
					break;
				}
			}
			if (breakouter) break;
		}
		breakouter = false;
		// Runs after the right scan, so it only searches up to the already narrowed right edge.
		for (int i = resultL; i <= resultR; i++) {
			for (int j = resultT; j <= resultB; j++) {
				int p = pixels[w * j + i];
				if ((p == 0) || (p == 0xFFFFFFFF)) {

				} else {
					resultL = i - 1;
					if (resultL < 0) resultL = 0;
					breakouter = true;
					break;
				}
			}
			if (breakouter) break;
		}
		breakouter = false;
		// Rows are scanned only between the narrowed left and right edges, so the index is row i
		// times width plus column j.
		for (int i = resultB; i >= resultT; i--) {
			for (int j = resultL; j <= resultR; j++) {
				int p = pixels[w * i + j];
				if ((p == 0) || (p == 0xFFFFFFFF)) {

				} else {
					resultB = i + 1;
					if (resultB >= h) resultB = h - 1;
					breakouter = true;
					break;
				}
			}
			if (breakouter) break;
		}
		breakouter = false;
		for (int i = resultT; i <= resultB; i++) {
			for (int j = resultL; j <= resultR; j++) {
				int p = pixels[w * i + j];
				if ((p == 0) || (p == 0xFFFFFFFF)) {

				} else {
					resultT = i - 1;
					if (resultT < 0) resultT = 0;
					breakouter = true;
					break;
				}
			}
			if (breakouter) break;
		}

		// Right and bottom remain inclusive pixel coordinates, not the exclusive edges Rect
		// usually expects.
		return new Rect(resultL - borders, resultT - borders, resultR + borders, resultB + borders);
	}

	/**
	 * Writes the bitmap as PNG, where Android ignores the quality value. It returns false for a
	 * null bitmap or any exception, and true otherwise.
	 */
	public static boolean BitmapToFile(Bitmap bmp, File imageFile) {
		boolean result = false;
		if (bmp != null) {
			try {
				FileOutputStream out = new FileOutputStream(imageFile);
				try {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * For example, if given colors are R.color.button_blue_normal and R.color.button_blue_pressed,
	 * resulting selector is -
	 * <selector 
	 * 	xmlns:android="http://schemas.android.com/apk/res/android">
	 *	
	 *	<item 
	 *	android:state_pressed="true"
	 *	android:color="@color/button_blue_pressed"></item>
	 *	<item 
	 *	android:state_focused="true"
	 *	android:color="@color/button_blue_pressed"></item>
	 *	<item 
	 *	android:state_activated="true"
	 *	android:color="@color/button_blue_pressed"></item>
	 *	<item android:color="@color/button_blue_normal"></item>
	 * 
	 *	</selector>
	 * You can use it with setTextColor(getPressedColorSelector(...)) 
	 * @param normalColor 
	 * @param pressedColor
	 */
	public static ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
	    // ColorStateList picks the first state set that matches. The empty set matches every
	    // state, so it must stay last or it would hide the pressed color.
	    return new ColorStateList(
	        new int[][]{
	            new int[]{android.R.attr.state_pressed},
	            new int[]{android.R.attr.state_focused},
	            new int[]{android.R.attr.state_activated},
	            new int[]{}
	        },
	        new int[]{
        		pressedColor, 
	        	pressedColor,
	        	pressedColor,
	        	
	        	normalColor
	        }
	    );
	}
	
	 /**
	  * One static Rect is overwritten by every drawTextCentred call.
	  */
	 private final static Rect textBounds = new Rect();

	public static void drawTextCentred(Canvas canvas, String text, float cx, float cy, Paint paint) {
	    paint.getTextBounds(text, 0, text.length(), textBounds);
	    // The bounds are measured from the baseline origin, so subtracting their exact centre puts
	    // the centre of the text's ink on (cx, cy).
	    canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
	}
}
