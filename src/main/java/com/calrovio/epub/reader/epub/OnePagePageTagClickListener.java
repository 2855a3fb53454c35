/*
 * Passes the clicked view's Integer tag to jumpToSmilPar with 1; a view without an Integer tag
 * makes the cast fail.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;

class OnePagePageTagClickListener implements View.OnClickListener
{
	final FixedLayoutBookOnePage page;

	OnePagePageTagClickListener(FixedLayoutBookOnePage page) 
	{
		this.page = page;
	}
	
	@Override
    public void onClick(final View v) 
	{
		final int current_page = (Integer)v.getTag();
	    page.jumpToSmilPar(current_page,1);
	}

}
