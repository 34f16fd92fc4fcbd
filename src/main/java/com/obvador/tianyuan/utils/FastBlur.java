package com.obvador.tianyuan.utils;

import android.graphics.Bitmap;

/**
 * 纯Java模糊（两遍可分离均值模糊，近似高斯），代替需要native库的ImageBlur
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1)
			return bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		// Each pass blurs the rows and writes them transposed, so two passes blur both directions
		// and restore the orientation.
		for (int n = 0; n < 2; n++) {
			blurRows(pix, tmp, w, h, radius);
			blurRows(tmp, pix, h, w, radius);
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Box-blurs each row of in (w x h) with edge clamping and writes it transposed into out (h x w).
	private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
		int div = radius * 2 + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				sa += p >>> 24;
				sr += p >> 16 & 0xff;
				sg += p >> 8 & 0xff;
				sb += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = (sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | (sb / div);
				int p1 = in[row + Math.min(x + radius + 1, w - 1)];
				int p0 = in[row + Math.max(x - radius, 0)];
				sa += (p1 >>> 24) - (p0 >>> 24);
				sr += (p1 >> 16 & 0xff) - (p0 >> 16 & 0xff);
				sg += (p1 >> 8 & 0xff) - (p0 >> 8 & 0xff);
				sb += (p1 & 0xff) - (p0 & 0xff);
			}
		}
	}
}
