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
		// zoomOwner 0 makes the page change listener show position 2 when the scroll settles.
		page.zoomOwner = 0;
		if (page.usingViewPager) {
			page.pagerAdapter.c();
			int current = page.getCurrentSpine();
			page.pager.a(current + 1, true);
		} else {
			page.showPageAt(2);
		}
	}

}
