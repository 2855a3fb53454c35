package com.calrovio.epub.reader.epub;

class NextPageRunnable implements Runnable
{
	final FixedLayoutBookOnePage page;
	
	NextPageRunnable(FixedLayoutBookOnePage page)
	{
		this.page = page;
	}
	
	public void run()
	{
		// zoomOwner 0 makes the page change listener show position 2 when the new page is selected.
		page.zoomOwner = 0;
		if (page.usingViewPager) {
			page.pagerAdapter.notifyDataSetChanged();
			int current = page.getCurrentSpine();
			page.pager.setCurrentItem(current + 1, true);
		} else {
			page.showPageAt(2);
		}
	}

}
