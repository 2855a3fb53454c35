/*
 * Shows the loaded left page in place of its preview image, makes the zoom view visible and
 * finishes page loading. The pager and curl view are changed to INVISIBLE only when they are not
 * already visible.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class OnePageClearPagesRunnable implements Runnable
{
	final FixedLayoutBookOnePage page;

	OnePageClearPagesRunnable(FixedLayoutBookOnePage page) 
	{
		this.page = page;
	}
	
	public void run()
    {
		page.leftWebView.show2();
		
		page.preloadImageLeft.setImageBitmap(null);
		
		if(page.pager.getVisibility() !=View.VISIBLE)
		{
			page.pager.setVisibility(View.INVISIBLE);
		}				    				    	
		if(page.curlView.getVisibility() !=View.VISIBLE)
		{
			page.curlView.setVisibility(View.INVISIBLE);
		}
		if(page.zoomView.getVisibility() !=View.VISIBLE)
		{
			page.zoomView.setVisibility(View.VISIBLE);
		}
		page.finishPageLoading();

    }

}
