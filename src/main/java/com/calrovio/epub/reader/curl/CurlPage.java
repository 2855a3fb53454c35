package com.calrovio.epub.reader.curl;

import android.graphics.Bitmap;

/**
 * Bitmaps and blend colours of one curl sheet, filled by a CurlPageSource. Side 1 is the front,
 * 2 the back and 3 both. Sources hand the back bitmap in mirrored, as a sheet seen from behind.
 */
public class CurlPage {
	Bitmap frontBitmap = null;
	Bitmap backBitmap = null;
	// 0 leaves the side as its bitmap shows it
	int frontColor = 0;
	int backColor = 0;

	public void setBitmap(Bitmap bitmap, int side) {
		if (side == 1 || side == 3) {
			frontBitmap = bitmap;
		}
		if (side == 2 || side == 3) {
			backBitmap = bitmap;
		}
	}

	/**
	 * The colour is laid over the side when it is drawn, so its alpha sets how much it shows.
	 */
	public void setColor(int color, int side) {
		if (side == 1 || side == 3) {
			frontColor = color;
		}
		if (side == 2 || side == 3) {
			backColor = color;
		}
	}
}
