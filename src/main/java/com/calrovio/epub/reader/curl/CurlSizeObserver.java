package com.calrovio.epub.reader.curl;

/**
 * Size observer of the fixed-layout curl views: the readers show spreads, so the view stays in
 * two-page mode whatever size it gets.
 */
public class CurlSizeObserver implements PageSizeListener {
	public FixedLayout_CurlView curlView;

	@Override
	public void onPageSizeChanged(int width, int height) {
		curlView.setViewMode(2);
	}
}
