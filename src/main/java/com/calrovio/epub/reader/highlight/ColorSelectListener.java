/*
 * Callback that receives a highlight choice: 0 to 5 for the colors, or 100 for underline.
 */
package com.calrovio.epub.reader.highlight;

public interface ColorSelectListener {
	
	void onColorSelected(int index);
}
