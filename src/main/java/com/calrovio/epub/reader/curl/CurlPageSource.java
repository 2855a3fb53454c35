package com.calrovio.epub.reader.curl;

/**
 * Supplies the sheets of a curl view. Index 0 is the first sheet; width and height are the size of
 * one page on the view (half the view in two-page mode).
 */
public interface CurlPageSource {
	int getPageCount();

	void fillPage(CurlPage page, int width, int height, int index);
}
