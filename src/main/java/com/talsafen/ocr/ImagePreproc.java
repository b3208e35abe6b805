package com.talsafen.ocr;

import android.graphics.Bitmap;

/**
 * Preparation of the focused image before recognition. Both methods return a new bitmap and leave
 * their input as it is: TessAsyncEngine recycles the input right after each call.
 */
public class ImagePreproc {

	/**
	 * The image turned clockwise by degrees; a copy when there is nothing to turn.
	 */
	public static Bitmap rotate(Bitmap bmp, int degrees)
	{
		if (degrees % 360 == 0)
			return bmp.copy(Bitmap.Config.ARGB_8888, false);
		Bitmap res = Tools.rotateBitmap(bmp, degrees);
		return res != bmp ? res : bmp.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * Binarisation with a local threshold, which copes with the uneven light of a photo: each pixel
	 * is made grey, then white when it is brighter than the mean of the blockSize x blockSize square
	 * around it less c, else black (the mean adaptive threshold). blockSize should be odd.
	 */
	public static Bitmap process_o1(Bitmap bmp, int blockSize, double c)
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);

		// grey values (ITU-R BT.601 weights)
		int[] grey = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			grey[i] = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
		}

		// integral image: sum[(y + 1) * (w + 1) + x + 1] is the sum of grey over [0..x] x [0..y]
		long[] sum = new long[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++)
		{
			long row = 0;
			for (int x = 0; x < w; x++)
			{
				row += grey[y * w + x];
				sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
			}
		}

		int half = blockSize / 2;
		for (int y = 0; y < h; y++)
		{
			int y0 = Math.max(0, y - half), y1 = Math.min(h - 1, y + half);
			for (int x = 0; x < w; x++)
			{
				int x0 = Math.max(0, x - half), x1 = Math.min(w - 1, x + half);
				long s = sum[(y1 + 1) * (w + 1) + x1 + 1] - sum[y0 * (w + 1) + x1 + 1]
						- sum[(y1 + 1) * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
				double mean = (double) s / ((x1 - x0 + 1) * (y1 - y0 + 1));
				pixels[y * w + x] = grey[y * w + x] > mean - c ? 0xFFFFFFFF : 0xFF000000;
			}
		}

		Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		res.setPixels(pixels, 0, w, 0, 0, w, h);
		return res;
	}
}
