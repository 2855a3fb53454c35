package com.calrovio.epub.reader.entity;

import android.content.Context;

/**
 * Page padding reported by the page script, as left, right, top and bottom in pixels.
 */
public class PaddingInfo {

	public int paddingLeft = 0;
	public int paddingRight = 0;
	public int paddingTop = 0;
	public int paddingBottom = 0;

	/**
	 * Reads value like MarginInfo.parseValues does.
	 */
	public void parseValues(String value, Context context, float scale) {
		int[] px = MarginInfo.parseRect(value, context, scale);
		if (px == null) return;
		paddingLeft = px[0];
		paddingRight = px[1];
		paddingTop = px[2];
		paddingBottom = px[3];
	}

}
