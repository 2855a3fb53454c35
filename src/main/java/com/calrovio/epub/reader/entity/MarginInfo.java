package com.calrovio.epub.reader.entity;

import android.content.Context;

import com.calrovio.epub.reader.parser.DelimitedText;
import com.calrovio.epub.reader.util.DeviceUtil;

/**
 * One rect reported by the page script, as left, right, top and bottom in pixels.
 */
public class MarginInfo {

	public int marginLeft = 0;
	public int marginRight = 0;
	public int marginTop = 0;
	public int marginBottom = 0;

	/**
	 * Reads the first row of value ("left,right,top,bottom;", braces allowed) and converts each
	 * number from dp to pixels times scale. A missing or malformed row leaves the fields at 0.
	 */
	public void parseValues(String value, Context context, float scale) {
		int[] px = parseRect(value, context, scale);
		if (px == null) return;
		marginLeft = px[0];
		marginRight = px[1];
		marginTop = px[2];
		marginBottom = px[3];
	}

	/**
	 * Returns the four values of row 0 in pixels, or null when there is no such row.
	 */
	static int[] parseRect(String value, Context context, float scale) {
		if (value == null) return null;
		DelimitedText text = new DelimitedText(value);
		if (text.getRowCount() == 0) return null;
		String[] fields = text.getRow(0).getRawValue().split(",");
		if (fields.length < 4) return null;
		int[] px = new int[4];
		try {
			// with a leading type flag ("1, l,r,t,b") the last four fields are the rect
			int first = fields.length - 4;
			for (int i = 0; i < 4; i++) {
				px[i] = DeviceUtil.parseDimenToPx(fields[first + i].trim(), context, scale);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return px;
	}

}
