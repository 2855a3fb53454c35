package com.calrovio.epub.reader.curl;

/**
 * Told by a curl view when its size changes, before its pages are fetched again.
 */
public interface PageSizeListener {
	void onPageSizeChanged(int width, int height);
}
