package com.calrovio.epub.reader.entity;

import android.graphics.Bitmap;

/**
 * One rectangle of a highlight. PenLayer works with left/top/right/bottom, SelectionPenLayer with
 * the corner points x/y and endX/endY; width and height follow from either.
 */
public class HighlightRange {

	/** Id of the pen the rect belongs to. */
	public String id = "";

	public int left = 0;
	public int top = 0;
	public int right = 0;
	public int bottom = 0;

	public int x = 0;
	public int y = 0;
	public int endX = 0;
	public int endY = 0;

	public int width = 0;
	public int height = 0;
	public float centerY = 0;

	/** Pen color of a selection rect. */
	public String color = "";

	/** Set once the rect was merged into another one of the same line. */
	public boolean merged = false;

	/** Drawing of the rect kept by the overlay; null to repaint it. */
	public Bitmap cache = null;

	/**
	 * Recomputes width, height and centerY from left/top/right/bottom.
	 */
	public void updateDimensions() {
		width = right - left;
		height = bottom - top;
		centerY = top + height / 2f;
	}

	/**
	 * Orders the corner points so that x/y is the top-left one, then sets width and height.
	 */
	public void normalize() {
		if (endX < x) {
			int t = x;
			x = endX;
			endX = t;
		}
		if (endY < y) {
			int t = y;
			y = endY;
			endY = t;
		}
		width = endX - x;
		height = endY - y;
	}

}
