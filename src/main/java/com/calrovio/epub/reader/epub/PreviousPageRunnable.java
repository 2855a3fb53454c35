package com.calrovio.epub.reader.epub;

class PreviousPageRunnable implements Runnable
{
	final FixedLayoutBookOnePage page;
	
	PreviousPageRunnable(FixedLayoutBookOnePage page)
	{
		this.page = page;
	}
	
	public void run()
	{
		// zoomOwner 1 makes the page change listener show position 1 when the new page is selected.
		page.zoomOwner = 1;
		if (page.usingViewPager) {
			page.pagerAdapter.notifyDataSetChanged();
			int current = page.getCurrentSpine();
			page.pager.setCurrentItem(current - 1, true);
		} else {
			page.showPageAt(1);
		}
	}
}
