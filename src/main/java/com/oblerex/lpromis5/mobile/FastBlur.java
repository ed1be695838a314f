package com.oblerex.lpromis5.mobile;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur of a bitmap, a horizontal pass then a vertical one, each averaging 2 * radius + 1
 * pixels (clamped at the edges) per colour channel. Alpha is kept.
 */
public class FastBlur {

	/**
	 * Returns the bitmap scaled by scale and blurred over radius pixels. The result is a new bitmap
	 * unless canReuseInBitmap is true and sentBitmap can be written as it is.
	 */
	public static Bitmap doBlur(Context context, Bitmap sentBitmap, float scale, int radius, boolean canReuseInBitmap) {
		int width = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
		Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, true);
		if (!bitmap.isMutable() || (bitmap == sentBitmap && !canReuseInBitmap)) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1) {
			return bitmap;
		}
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] blurred = new int[pixels.length];
		blurPass(pixels, blurred, width, height, 1, width, radius);
		blurPass(blurred, pixels, height, width, width, 1, radius);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * Averages each line of length pixels along step, for lines lines lineStep apart, with a
	 * sliding window of 2 * radius + 1.
	 */
	private static void blurPass(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, length) * step];
				r += (p >> 16) & 0xFF;
				g += (p >> 8) & 0xFF;
				b += p & 0xFF;
			}
			for (int i = 0; i < length; i++) {
				int index = start + i * step;
				out[index] = (in[index] & 0xFF000000) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
				int leaving = in[start + clamp(i - radius, length) * step];
				int entering = in[start + clamp(i + radius + 1, length) * step];
				r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
				g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
				b += (entering & 0xFF) - (leaving & 0xFF);
			}
		}
	}

	private static int clamp(int i, int length) {
		return Math.max(0, Math.min(length - 1, i));
	}
}
