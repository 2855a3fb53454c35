/*
 * Callback for a memo icon click, given two ints and an annotation id.
 */
package com.calrovio.epub.reader.highlight;

public interface MemoIconClickListener {
	public void onMemoIconClick(int x, int y, String annotationid);
}
