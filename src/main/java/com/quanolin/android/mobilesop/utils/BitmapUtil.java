package com.quanolin.android.mobilesop.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes photo files at the size they are shown in, and shrinks stored photos.
 */
public final class BitmapUtil {

	private BitmapUtil() {
	}

	/** Decodes the file to fit into width x height (a size of 0 or less does not limit); the fallback drawable when it can't be read. */
	public static Bitmap decodeBitmapForView(String path, int width, int height, Resources res, int fallbackResId) {
		Bitmap bitmap = decodeSampled(path, width, height);
		return bitmap != null ? bitmap : BitmapFactory.decodeResource(res, fallbackResId);
	}

	/** Decodes the file as a list thumbnail of exactly width x height. */
	public static Bitmap decodeBitmapForList(String path, int width, int height, Resources res, int fallbackResId) {
		Bitmap bitmap = decodeSampled(path, width, height);
		if (bitmap == null)
			return BitmapFactory.decodeResource(res, fallbackResId);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Shrinks the photo file in place so that its longer side is at most maxSize pixels. */
	public static void resizeBitmapFile(String path, int maxSize) throws IOException {
		Bitmap bitmap = decodeSampled(path, maxSize, maxSize);
		if (bitmap == null)
			throw new IOException("Can't decode " + path);
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > maxSize) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / longer,
					bitmap.getHeight() * maxSize / longer, true);
		}
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	private static Bitmap decodeSampled(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		while ((width > 0 || height > 0)
				&& (width <= 0 || options.outWidth / (sample * 2) >= width)
				&& (height <= 0 || options.outHeight / (sample * 2) >= height))
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
