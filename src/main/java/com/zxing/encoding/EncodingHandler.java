/*
 * Renders ZXing bit matrices into Android bitmaps. createQRCode encodes the text as UTF-8 into a
 * square QR matrix and converts it with toBitmap; RotationBitmap and getScreenMeture are
 * independent helpers for drawing and sizing.
 */
package com.zxing.encoding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/** 条码与二维码图片 */
public class EncodingHandler {

	/** 屏幕宽高 (像素) */
	public static Point getScreenMeture(Activity activity) {
		Point point = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(point);
		return point;
	}

	/** 黑白位图, 一个点一个像素 */
	public static Bitmap toBitmap(BitMatrix matrix) {
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major index: with width 3, module (x=1, y=2) lands at 2*3+1 = 7; set modules
				// are black and the others white.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/** 边长 size 的二维码 */
	public static Bitmap createQRCode(String str, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// The UTF-8 hint lets non-ASCII text encode; encoding problems throw WriterException.
		return toBitmap(new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, size, size, hints));
	}

	/** 旋转 degrees 度 */
	public static Bitmap RotationBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For 90 or 270 degrees the result's width and height are swapped; filtering smooths the
		// edges at other angles.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
