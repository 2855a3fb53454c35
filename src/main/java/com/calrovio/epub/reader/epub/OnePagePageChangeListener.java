/*
 * Turns pager selections into showPageAt calls. A selection made while pendingPagerJump is set
 * only clears that flag. Otherwise zoomOwner 0 shows position 2 and zoomOwner 1 shows position 1.
 */
package com.calrovio.epub.reader.epub;

import android.support.v4.view.ViewPager;

class OnePagePageChangeListener implements ViewPager.OnPageChangeListener
{
	final FixedLayoutBookOnePage page;

	OnePagePageChangeListener(FixedLayoutBookOnePage page) 
	{
		this.page = page;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) 
	{
	}

	@Override				
    public void onPageScrollStateChanged(int state) 
	{
	}
	@Override
	public void onPageSelected(int position) 
	{
		if (page.pendingPagerJump) {
			page.pendingPagerJump = false;
		} else {
			if (page.zoomOwner == 0) {
				page.showPageAt(2);
			} else if (page.zoomOwner == 1) {
				page.showPageAt(1);
			}
		}
	}

}
