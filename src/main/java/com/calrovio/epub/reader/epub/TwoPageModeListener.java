/*
 * On every page size change, it sets the curl view to view mode 2. If bookInfo.pageDirection is 1,
 * it uses two-pages-as-one mode 1 with the first offset at -1; any other direction uses mode 2
 * with the third offset at -1.
 */
package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.curl.PageSizeListener;

class TwoPageModeListener implements PageSizeListener {
	final ReflowBookOnePage page;
	
	TwoPageModeListener(ReflowBookOnePage page){
		this.page = page;
	}
	
	@Override
	public void onPageSizeChanged(int width, int height) {
		page.curlView.setViewMode(2);

		if(page.bookInfo.pageDirection == 1) {
			page.curlView.setTwoPagesAsOnePageMode(1);
			page.curlView.setPageOffsets(-1, 0, 0, 0);
		} else {
			page.curlView.setTwoPagesAsOnePageMode(2);
			page.curlView.setPageOffsets(0, 0, -1, 0);
		}
	}
}
